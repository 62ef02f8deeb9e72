/*
 * Lists the HTTP verbs that the plugin's request method can dispatch.
 */
package ru.obrabex.plugins.http

enum class RequestMethod {
    GET,
    POST,
    PUT,
    DELETE,
    PATCH,
    HEAD,
}
