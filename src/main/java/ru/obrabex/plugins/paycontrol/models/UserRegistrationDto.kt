/*
 * A mutable holder of optional strings for user key registration, all defaulting to null.
 */
package ru.obrabex.plugins.paycontrol.models

class UserRegistrationDto(
    var userKeyJson: String? = null,
    var keyPassword: String? = null,
    var toStoreFriendlyKeyName: String? = null,
    var storeKeyPassword: String? = null,
)
