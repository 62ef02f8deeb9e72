/*
 * Runs a CameraX preview and still capture bound to this activity's lifecycle. bindCamera rebinds
 * whenever the lens, HDR, quality or ratio setting changes, while a flash change goes straight to
 * the bound capture. photoFile and showPhoto switch the screen between the camera controls and a
 * review of the last photo; declining deletes the file and returns to the camera. The camera
 * provider arrives asynchronously, so bindCamera does nothing until it is set, and takePhoto
 * writes a generated picture whenever no capture is bound.
 */
package ru.obrabex.plugins.paycontrol

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.hardware.camera2.CaptureRequest
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.doOnLayout
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileOutputStream
import ru.obrabex.plugins.paycontrol.databinding.ActivityCameraBinding
import ru.obrabex.plugins.paycontrol.databinding.SettingsMenuBinding

/**
 * Photo screen that PaycontrolPlugin starts for getPhoto, and with the extra withFrame for KYC document photos,
 * which draws the document frame over the viewfinder. The user takes a photo, sees it, and approves it or takes
 * another. Approving returns RESULT_OK with result "success" and filePath, a JPEG under getDir("image"); a failed
 * capture returns RESULT_OK with result "failed", errorDetails and errorCode; cancel_button and Back return
 * RESULT_CANCELED.
 */
class CameraActivity : AppCompatActivity() {

    private lateinit var binding: ActivityCameraBinding
    private lateinit var settings: SettingsMenuBinding

    /**
     * cameraProvider stays null until the provider future completes, and for good if it failed.
     * imageCapture is null whenever binding failed.
     */
    private var cameraProvider: ProcessCameraProvider? = null
    private var imageCapture: ImageCapture? = null
    /**
     * This is the photo under review, which the approve button returns.
     */
    private var photoFile: File? = null

    /**
     * The defaults are the back lens, flash off, no HDR, maximum quality and 4:3; the default
     * settings button restores the last three.
     */
    private var lensFacing = CameraSelector.LENS_FACING_BACK
    private var flashMode = ImageCapture.FLASH_MODE_OFF
    private var hdr = false
    private var bestQuality = true
    private var wideRatio = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCameraBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The settings menu is added into the root, constrained above the action view, and hidden
        // until the settings button toggles it.
        settings = SettingsMenuBinding.inflate(layoutInflater, binding.root, true)
        (settings.root.layoutParams as ConstraintLayout.LayoutParams).bottomToTop = binding.actionView.id
        settings.root.visibility = View.GONE

        if (intent.getBooleanExtra("withFrame", false)) {
            // A passport page (125 x 88 mm) across nine tenths of the viewfinder's width, centred.
            binding.framePassport.doOnLayout { view ->
                val width = view.width * 9 / 10
                // For example, a 1000x1600 view gives width 900, height 900 * 88 / 125 = 633 after
                // integer division, left 50 and top 483. doOnLayout defers the calculation until
                // the view has a size.
                val height = width * 88 / 125
                val left = (view.width - width) / 2
                val top = (view.height - height) / 2
                (view as OverlayView).setTargets(listOf(Rect(left, top, left + width, top + height)))
            }
        } else {
            binding.framePassport.visibility = View.GONE
            binding.frameText.visibility = View.GONE
        }

        binding.cameraCaptureButton.setOnClickListener { takePhoto() }
        binding.cancelButton.setOnClickListener { finish() }
        binding.approvePhotoPreview.setOnClickListener {
            // photoFile is assigned before every showPhoto(true), and that call is what makes this
            // button visible.
            setResult(RESULT_OK, Intent().putExtra("result", "success").putExtra("filePath", photoFile!!.absolutePath))
            finish()
        }
        binding.declinePhotoPreview.setOnClickListener {
            photoFile?.delete()
            photoFile = null
            showPhoto(false)
        }
        binding.cameraFlashButton.setOnClickListener {
            // The flash mode cycles OFF, then AUTO, then ON, then back to OFF. The bound capture
            // takes the new mode without a rebind, and later binds read it from flashMode.
            flashMode = when (flashMode) {
                ImageCapture.FLASH_MODE_OFF -> ImageCapture.FLASH_MODE_AUTO
                ImageCapture.FLASH_MODE_AUTO -> ImageCapture.FLASH_MODE_ON
                else -> ImageCapture.FLASH_MODE_OFF
            }
            imageCapture?.flashMode = flashMode
            showSettings()
        }
        binding.cameraReverseButton.setOnClickListener {
            // Switching lenses rebinds; if the device lacks that lens, the bind fails and
            // imageCapture becomes null.
            lensFacing = if (lensFacing == CameraSelector.LENS_FACING_BACK) CameraSelector.LENS_FACING_FRONT
            else CameraSelector.LENS_FACING_BACK
            bindCamera()
        }
        binding.cameraSettingsButton.setOnClickListener {
            settings.root.visibility = if (settings.root.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        settings.hdrButton.setOnClickListener { hdr = !hdr; changeSettings() }
        settings.qualityButton.setOnClickListener { bestQuality = !bestQuality; changeSettings() }
        settings.ratioButton.setOnClickListener { wideRatio = !wideRatio; changeSettings() }
        settings.defaultSettingsButton.setOnClickListener {
            hdr = false
            bestQuality = true
            wideRatio = false
            changeSettings()
        }
        showSettings()

        try {
            // The provider future's listener runs on the main thread. A failed future is logged
            // and leaves the provider null; an exception from getInstance itself is caught below.
            val future = ProcessCameraProvider.getInstance(this)
            future.addListener({
                cameraProvider = runCatching { future.get() }.onFailure { Log.w(TAG, "CameraX unavailable", it) }.getOrNull()
                bindCamera()
            }, ContextCompat.getMainExecutor(this))
        } catch (e: Exception) {
            Log.w(TAG, "CameraX unavailable", e)
        }
    }

    private fun changeSettings() {
        showSettings()
        bindCamera()
    }

    private fun showSettings() {
        val flash = when (flashMode) {
            ImageCapture.FLASH_MODE_OFF -> R.string.paycontrol_value_off
            ImageCapture.FLASH_MODE_AUTO -> R.string.paycontrol_value_auto
            else -> R.string.paycontrol_value_on
        }
        binding.cameraFlashButton.text = getString(R.string.paycontrol_camera_flash, getString(flash))
        settings.hdrButtonValue.setText(if (hdr) R.string.paycontrol_value_on else R.string.paycontrol_value_off)
        settings.qualityButtonValue.setText(
            if (bestQuality) R.string.paycontrol_value_quality_max else R.string.paycontrol_value_quality_fast
        )
        settings.ratioButtonValue.setText(
            if (wideRatio) R.string.paycontrol_value_ratio_16_9 else R.string.paycontrol_value_ratio_4_3
        )
    }

    private fun bindCamera() {
        val provider = cameraProvider ?: return
        // All use cases are unbound first, so each call replaces both the preview and the capture
        // instead of adding to them.
        provider.unbindAll()
        // Preview and capture share one aspect ratio strategy, so the photo has the framing that
        // the viewfinder showed; each strategy falls back to another ratio when the camera lacks
        // the preferred one.
        val ratio = ResolutionSelector.Builder().setAspectRatioStrategy(
            if (wideRatio) AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY
            else AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY
        ).build()
        val preview = Preview.Builder().setResolutionSelector(ratio).build()
        preview.setSurfaceProvider(binding.viewFinder.surfaceProvider)
        val builder = ImageCapture.Builder().setResolutionSelector(ratio).setFlashMode(flashMode).setCaptureMode(
            if (bestQuality) ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY else ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY
        )
        if (hdr) {
            // HDR goes through Camera2 interop. The HDR scene mode only takes effect with the
            // control mode set to USE_SCENE_MODE, so both options are set.
            Camera2Interop.Extender(builder)
                .setCaptureRequestOption(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_USE_SCENE_MODE)
                .setCaptureRequestOption(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_HDR)
        }
        val capture = builder.build()
        // A bind failure leaves imageCapture null, which sends takePhoto to the generated picture.
        imageCapture = try {
            provider.bindToLifecycle(this, CameraSelector.Builder().requireLensFacing(lensFacing).build(), preview, capture)
            capture
        } catch (e: Exception) {
            Log.w(TAG, "No camera to bind", e)
            null
        }
    }

    private fun takePhoto() {
        // The timestamped name keeps each photo a new file in the app's private image directory.
        val file = File(getDir("image", Context.MODE_PRIVATE), "photo_${System.currentTimeMillis()}.jpg")
        val capture = imageCapture
        if (capture == null) {
            // No camera could be bound (the device has none, or this is Robolectric, which gives CameraX no camera
            // and no frames): a plain generated picture stands in for the photo.
            val bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            photoFile = file
            showPhoto(true)
            return
        }
        // Callbacks run on the main executor because they update views and finish the activity.
        capture.takePicture(
            ImageCapture.OutputFileOptions.Builder(file).build(),
            ContextCompat.getMainExecutor(this),
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                    photoFile = file
                    showPhoto(true)
                }

                override fun onError(exception: ImageCaptureException) {
                    // A failed capture ends the activity with RESULT_OK and result "failed", and
                    // the capture error code is sent as a string.
                    setResult(
                        RESULT_OK, Intent().putExtra("result", "failed")
                            .putExtra("errorDetails", exception.message)
                            .putExtra("errorCode", exception.imageCaptureError.toString())
                    )
                    finish()
                }
            })
    }

    /** Shows the taken photo with the approve and decline controls, or the camera with its own. */
    private fun showPhoto(shown: Boolean) {
        val photo = if (shown) View.VISIBLE else View.GONE
        val camera = if (shown) View.GONE else View.VISIBLE
        // For example, with inSampleSize 4 a 4000x3000 JPEG decodes as 1000x750.
        photoFile?.let {
            // A quarter of the photo's width and height is enough for the screen; turned as its EXIF says.
            binding.photoPreview.setImageBitmap(
                BitmapFactory.decodeFile(it.path, BitmapFactory.Options().apply { inSampleSize = 4 })
            )
            // The EXIF rotation turns the ImageView instead of the bitmap, so the pixels are never
            // rotated.
            binding.photoPreview.rotation = ExifInterface(it).rotationDegrees.toFloat()
        }
        binding.photoPreview.visibility = photo
        binding.approvePhotoPreview.visibility = photo
        binding.declinePhotoPreview.visibility = photo
        listOf(binding.cameraCaptureButton, binding.cameraFlashButton, binding.cameraReverseButton,
            binding.cameraSettingsButton).forEach { it.visibility = camera }
        // The settings menu is hidden in both states, so it never stays open over the review or on
        // return to the camera.
        settings.root.visibility = View.GONE
    }

    companion object {
        private const val TAG = "CameraActivity"
    }
}
