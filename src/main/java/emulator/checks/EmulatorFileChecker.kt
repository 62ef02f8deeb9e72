package emulator.checks

import android.hardware.camera2.CameraCharacteristics
import androidx.camera.camera2.interop.Camera2CameraInfo
import java.io.File
import java.io.FileInputStream

/**
 * Reports each file check by name; its own verdict is fixed at true, so it never affects the
 * combined result.
 */
class EmulatorFileChecker : EmulatorCheck {
    companion object {
        private val cpuMarkers = arrayOf(
            "goldfish",
        )
        private val pipePaths = arrayOf(
            "/dev/socket/qemud",
            "/dev/qemu_pipe",
        )
        private val x86Files = arrayOf(
            "ueventd.android_x86.rc",
            "x86.prop",
            "ueventd.ttVM_x86.rc",
            "init.ttVM_x86.rc",
            "fstab.ttVM_x86",
            "fstab.vbox86",
            "init.vbox86.rc",
            "ueventd.vbox86.rc",
        )
        private val andyFiles = arrayOf(
            "fstab.andy",
            "ueventd.andy.rc",
        )
        private val noxFiles = arrayOf(
            "fstab.nox",
            "init.nox.rc",
            "ueventd.nox.rc",
        )
        /**
         * Each entry is a lambda so the file system is probed at check time, not when the
         * companion is initialised.
         */
        private val checks: Map<String, () -> Boolean> = mapOf(
            "ANDY_FILES" to {
                anyFileExists(andyFiles)
            },
            "NOX_FILES" to {
                anyFileExists(noxFiles)
            },
            "QEMU_FILES" to {
                procFileHasMarker()
            },
            "PIPES" to {
                anyFileExists(pipePaths)
            },
            "X86_FILES" to {
                anyFileExists(x86Files)
            },
        )

        /**
         * Whether any of the given paths exists.
         */
        private fun anyFileExists(files: Array<String>) = files.any { filename ->
            File(filename).exists()
        }

        /**
         * Checks two locations that check if device tty drivers or cpu information on whether
         * QEMU is running the device.
         */
        private fun procFileHasMarker(): Boolean {
            // Both procfs files are scanned; the first one containing a marker ends the search.
            val pipes = arrayOf("/proc/tty/drivers", "/proc/cpuinfo")
            for (i in pipes) {
                val filename = i
                val file = File(filename)
                // Missing or unreadable files are skipped rather than treated as failures.
                if (!file.exists() || !file.canRead()) {
                    continue
                }

                try {
                    // Only the first read of up to 1024 bytes is examined, so a marker later in
                    // the file is not seen; unfilled bytes stay zero.
                    val buffer = ByteArray(1024)
                    FileInputStream(file).use { inputStream ->
                        inputStream.read(buffer)
                    }
                    val output = String(buffer)
                    if (cpuMarkers.any { output.contains(it) }) {
                        return true
                    }
                } catch (ignore: Throwable) {
                }
            }
            return false
        }
    }

    /**
     * Checks if certain well-known file locations existing, helping indicate we are not running on real hardware.
     * @param characteristics [CameraCharacteristics] not used
     * @param info [Camera2CameraInfo] not used
     * @return [Pair]
     *      [0] [Boolean] always true
     *      [1] [Map] [String] -> [Boolean] keys and values for if each of the file checks succeed
     */
    override fun check(
        characteristics: CameraCharacteristics?,
        info: Camera2CameraInfo?,
    ): Pair<Boolean, Map<String, Boolean>> = true to (checks.mapValues { (_, check) ->
        check()
    })
}
