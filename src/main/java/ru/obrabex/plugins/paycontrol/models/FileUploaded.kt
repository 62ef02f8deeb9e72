/*
 * Immutable pair of a Double progress value and a Long length.
 */
package ru.obrabex.plugins.paycontrol.models

data class FileUploaded(
    val progress: Double,
    val length: Long
)
