/*
 * Holds an error's text, an optional code and optional exception text. The one-argument
 * constructor sets the code to 0 and the exception to an empty string.
 */
package ru.obrabex.plugins.paycontrol.common.operationresult

class ErrorModel {
    var errorText: String
    var errorCode: Int?
    var exception: String?

    constructor(errorText: String) {
        this.errorText = errorText
        this.errorCode = 0
        this.exception = ""
    }

    constructor(errorText: String, errorCode: Int?, exception: String?) {
        this.errorText = errorText
        this.errorCode = errorCode
        this.exception = exception
    }
}
