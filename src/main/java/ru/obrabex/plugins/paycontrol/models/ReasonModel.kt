/*
 * Holds a reason as an optional numeric code and a required description.
 */
package ru.obrabex.plugins.paycontrol.models

data class ReasonModel(val code: Int?, val description: String)
