/*
 * Two-valued choice, Confirm or Decline.
 */
package ru.obrabex.plugins.paycontrol.models

enum class Action {
    Confirm,
    Decline
}
