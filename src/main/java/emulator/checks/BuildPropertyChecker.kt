/*
 * Flags the device as an emulator when string tests on android.os.Build fields match, and returns
 * the raw field values as details. The when tries each test in order and stops at the first hit,
 * so later tests only run when earlier ones fail. The last branch merges the manufacturer and
 * product tests. Every marker list is matched by substring, not equality.
 */
package emulator.checks

import android.hardware.camera2.CameraCharacteristics
import android.os.Build
import androidx.camera.camera2.interop.Camera2CameraInfo

/**
 * Checks values of the [Build] object for markers typical of emulators.
 */
class BuildPropertyChecker : EmulatorCheck {
    companion object {
        private val hardwareMarkers = listOf<String>(
            "goldfish",
            "ranchu",
        )
        private val modelMarkers = listOf<String>(
            "google_sdk",
            "Emulator",
            "Android SDK built for x86",
        )
        /**
         * Substring matching makes short entries broad: "sdk" matches any product name containing
         * it, such as "sdk_x86".
         */
        private val productMarkers = listOf<String>(
            "sdk_google",
            "google_sdk",
            "sdk",
            "sdk_x86",
            "sdk_gphone64_arm64",
            "vbox86p",
            "emulator",
            "simulator",
        )
    }

    override fun check(
        characteristics: CameraCharacteristics?,
        info: Camera2CameraInfo?,
    ): Pair<Boolean, Map<String, String>> {
        val brand = Build.BRAND
        val device = Build.DEVICE
        val fingerprint = Build.FINGERPRINT
        val hardware = Build.HARDWARE
        val model = Build.MODEL
        val manufacture = Build.MANUFACTURER
        val product = Build.PRODUCT

        // Example: a FINGERPRINT of "generic/x/y" hits the second branch and returns true, even
        // when BRAND and DEVICE are not generic.
        val result = when {
            (brand.startsWith("generic") && device.startsWith("generic")) -> {
                true
            }

            (fingerprint.startsWith("generic")) -> {
                true
            }

            (fingerprint.startsWith("unknown")) -> {
                true
            }

            (hardwareMarkers.any { hardware.contains(it) }) -> {
                true
            }


            (fingerprint.endsWith("/dev-keys")) -> {
                true
            }

            (modelMarkers.any { model.contains(it) }) -> {
                true
            }

            else -> {
                (manufacture.contains("Genymotion")
                        || productMarkers.any { product.contains(it) })
            }
        }

        // -----------------------------------
        // Return results to the main checker
        return Pair(
            result,
            mapOf(
                "brand" to brand,
                "device" to device,
                "fingerprint" to fingerprint,
                "hardware" to hardware,
                "model" to model,
                "manufacture" to manufacture,
                "product" to product,
            ),
        )
    }
}
