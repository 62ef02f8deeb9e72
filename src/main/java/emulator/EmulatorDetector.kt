package emulator

import android.hardware.camera2.CameraCharacteristics
import androidx.camera.camera2.interop.Camera2CameraInfo
import app.logging.Logger
import emulator.checks.BuildPropertyChecker
import emulator.checks.CharacteristicsKeyChecker
import emulator.checks.EmulatorCheck
import emulator.checks.EmulatorFileChecker
import emulator.checks.GetpropChecker
import emulator.checks.OrientationChecker

/**
 * Runs every registered check and combines only two of them into the final verdict; the others are
 * reported as data.
 */
class EmulatorDetector : Detector {
    companion object {
        // -----------------------------------
        // Create a map of emulator checks to execute
        private val checkers: Map<String, EmulatorCheck> by lazy {
            // Keys here become keys of the result map, each paired with a "<key>_log" entry, so
            // renaming one changes the reported output.
            mapOf(
                "build_settings" to BuildPropertyChecker(),
                "missing_orientation" to OrientationChecker(),
                "missing_characteristics" to CharacteristicsKeyChecker(),
                "runtime_parameters" to GetpropChecker(),
                "emulator_files" to EmulatorFileChecker(),
            )
        }
    }

    /**
     * Checks executed and keys for whether device is an emulator.
     *      [build_settings] -> Checked values in BUILD object against values typical of emulators
     *      [missing_orientation] -> Checks if orientation value is missing from characteristic or camera info.
     *      [missing_characteristics] -> Checks if any of the selected CameraCharacteristics are missing.
     *      [runtime_parameters] -> Checks information from the getprop command.
     *      [emulator_files] -> Checks if certain files associated with emulators exist in the file system.
     *      [result] -> The result of whether we think the device is an emulator or not
     * @param characteristics [CameraCharacteristics] for the camera.
     * @param info [Camera2CameraInfo] for the camera.
     * @return [Pair]
     *      [0] Whether both the build settings and runtime parameter checks indicate we have an emulator
     *      [1] [Map] data and values relating to the different emulator checks
     */
    override fun detect(
        characteristics: CameraCharacteristics?,
        info: Camera2CameraInfo?,
        logger: Logger?,
    ): Pair<Boolean, Map<String, Any>> {
        // -----------------------------------
        // Iterate over emulator checks
        val dataResults = checkers.flatMap { (key, checker) ->
            val results = try {
                // A checker that throws contributes no entries at all, so its key is absent from
                // the result rather than false.
                val results = checker.check(
                    characteristics = characteristics,
                    info = info
                )
                listOf(
                    key to results.first,
                    "${key}_log" to results.second,
                )
            } catch (err: Throwable) {
                // Failures are logged and swallowed so one broken check never stops the remaining
                // checks or the verdict.
                logger?.logMessage(
                    "OzLivenessSDK",
                    "Emulator checker $key: thrown error ${err.message}"
                )
                emptyList()
            }
            results
        }.toMap()

        // -----------------------------------
        // We only want to say we have an emulator if both build settings and runtime parameters indicate so
        val isEmulator =
            (dataResults["build_settings"] as? Boolean ?: false)
                    && (dataResults["runtime_parameters"] as? Boolean
                ?: false)

        // "result" is added last; a checker registered under the key "result" would be overwritten
        // by it.
        return Pair(
            isEmulator,
            dataResults + mapOf(
                "result" to isEmulator,
            ),
        )
    }
}
