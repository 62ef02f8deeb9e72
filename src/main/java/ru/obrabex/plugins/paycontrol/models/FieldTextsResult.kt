/*
 * Declares eight nullable, mutable text properties that any implementing class must hold. Any of
 * them may be absent.
 */
package ru.obrabex.plugins.paycontrol.models

interface FieldTextsResult {
    var name: String?
    var number: String?
    var issuecode: String?
    var dateofbirth: String?
    var sex: String?
    var dateofissue: String?
    var placeofissue: String?
    var address: String?
}
