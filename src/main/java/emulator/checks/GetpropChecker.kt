package emulator.checks

import android.hardware.camera2.CameraCharacteristics
import androidx.camera.camera2.interop.Camera2CameraInfo
import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * 1. The presence of qemu.sf.fake_camera or ro.kernel.qemu.avd_name is taken as a sign of an emulator.
 *
 * 2. There are checks for runtime parameters having emulator values for the following:
 * ro.debuggable, ro.secure, ro.build.characteristics,
 * ro.product.build.tags, ro.build.type, ro.build.user
 *
 * 3. Call Runtime.getRuntime().exec("getprop") and parse characteristics and values
 */
class GetpropChecker : EmulatorCheck {
    /**
     * Keys and values keep getprop's bracketed form, e.g. a line "[ro.secure]: [0]" gives key
     * "[ro.secure]" and value " [0]".
     */
    companion object {
        private val emulatorProps: Set<String> = setOf(
            "[qemu.sf.fake_camera]",
            "[ro.kernel.qemu.avd_name]",
        )
        /**
         * A single key whose trimmed value matches is enough to flag an emulator.
         */
        private val expectedProps: HashMap<String, String> = hashMapOf(
            "[ro.debuggable]" to "[1]",
            "[ro.secure]" to "[0]",
            "[ro.build.characteristics]" to "[emulator]",
            "[ro.product.build.tags]" to "[dev-keys]",
            "[ro.build.type]" to "[userdebug]",
            "[ro.build.user]" to "[android-build]",
        )
    }

    override fun check(
        characteristics: CameraCharacteristics?,
        info: Camera2CameraInfo?,
    ): Pair<Boolean, Map<String, String>> {
        // -----------------------------------
        // Execute the getprop command
        BufferedReader(
            InputStreamReader(
                Runtime.getRuntime().exec("getprop").inputStream,
                Charsets.UTF_8,
            )
        ).use { reader ->
            // -----------------------------------
            // Read the output of the command
            val lines = reader.readLines()

            // -----------------------------------
            // Parse out interesting lines of data
            val fields = lines.mapNotNull { line ->
                val segments = line.split(":")
                // Lines without a colon, such as continuation lines of multi-line values, are
                // dropped.
                if (segments.size > 1) {
                    val key = segments[0]
                    val value = segments[1]
                    if (emulatorProps.contains(key) || expectedProps.keys.contains(
                            key
                        )) {
                        Pair(key, value)
                    } else {
                        null
                    }
                } else {
                    null
                }
            }.toMap()

            // -----------------------------------
            // Detect whether we think we have an emulator
            val result = fields.any { (key, value) ->
                emulatorProps.contains(key) || (expectedProps[key] == value.trim())
            }

            // -----------------------------------
            // Return results to the main checker
            return Pair(
                result,
                fields,
            )
        }
    }
}
