/*
 * Hosts a liveness capture session as a standalone screen and returns its outcome to the caller as
 * an activity result. Actions travel as enum ordinals: createIntent packs them and actionsLazy
 * unpacks them. onCreate builds the ScanController, inflates the layout and asks for camera
 * permission; a grant starts the presenter, a denial closes the screen. Every exit goes through
 * finish(code, errorMessage, results), which sets the result extras before closing, and onStop
 * ends the session whenever the screen leaves the foreground.
 */
package com.zenmebex.liveness.sdk.screens

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewPropertyAnimator
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import app.json.withLocale
import app.liveness.LivenessCameraFactory
import app.liveness.ScanController
import app.logging.Logger
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.core.model.OzAbstractMedia
import com.zenmebex.liveness.sdk.core.model.OzAction
import com.zenmebex.liveness.sdk.customization.Icon
import com.zenmebex.liveness.sdk.customization.UICustomization
import databinding.LivenessBinding

class LivenessActivity : AppCompatActivity(), LivenessView {
    /**
     * Created in onCreate, and released and cleared in onDestroy, so it is null outside that
     * window.
     */
    override var presenter: ScanController? = null

    private val actionsLazy = lazy {
        // Each int is used as an index into OzAction.values(), so [0, 2] from createIntent decodes
        // back to the first and third constants. A missing extra gives an empty list, and an
        // out-of-range int throws.
        intent.getIntArrayExtra("com.zenmebex.liveness.sdk.ACTIONS")?.map { OzAction.values()[it] } ?: emptyList()
    }
    override val actions by actionsLazy

    override var binding: LivenessBinding? = null

    override val customization: UICustomization = OzLivenessSDK.config.customization

    override var scanAnimator: ViewPropertyAnimator? = null

    override var currentIcon: Icon? = null

    override val allowDebugVisualization: Boolean = OzLivenessSDK.config.allowDebugVisualization

    // once set, the flag stays on whatever value is passed
    override var lowLightWasDetected = false
        set(value) {
            field = true
        }

    override var localeContext: Context? = null

    /**
     * Registered while the activity is being constructed, as registerForActivityResult requires.
     * Actions are handed to the presenter only after permission is granted, so the camera is never
     * started without it.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted) {
            binding?.initPresenter()
            presenter?.setActions(this, actions)
        } else {
            finish()
        }
    }

    override fun setFaceFitted(isFitted: Boolean) {
        val faceFrame = binding?.faceFrame
        // Assigns only when the value changes, so the faceFrame setter runs only on a real
        // transition.
        if (faceFrame != null && faceFrame.faceFitted != isFitted) {
            faceFrame.faceFitted = isFitted
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        presenter = LivenessCameraFactory.createCameraController(this, lifecycleScope, OpeningMethod.ACTIVITY)

        Logger.logMessage("OzLivenessSDK", "Liveness activity onCreate")

        // Keeps the display awake during capture, when the user may not touch the screen for a
        // while.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val binding = LivenessBinding.inflate(layoutInflater)
        setContentView(binding.root)

        if (customization.hideStatusBar) {
            hideStatusBar(binding)
        }

        binding.initViews()
        this.binding = binding

        // Permission is requested only on a fresh launch; a restored instance skips the request
        // and the presenter setup that follows it.
        if (bundle == null) {
            permissionLauncher.launch("android.permission.CAMERA")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.release()
        presenter = null
        binding = null
    }

    override fun onStop() {
        Logger.logMessage("OzLivenessSDK", "Liveness activity onStop")
        presenter?.stopCapture()
        super.onStop()
        // Finishing here means the session cannot be resumed after going to the background. The
        // result is whatever finish(code, ...) set earlier, or the activity default if nothing was
        // set.
        finish()
    }

    /**
     * Draw activity content under the system bars and hide them.
     * statusBar is updated to insets.top height, the root view gets insets.bottom as bottom margin.
     */
    fun hideStatusBar(binding: LivenessBinding) {
        // draw activity content under the system bars
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // hide them
        WindowInsetsControllerCompat(window, binding.root).hide(WindowInsetsCompat.Type.systemBars())
        // adjust UI elements that may overlap with the status bar
        // and the bottom navigation pane
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { view, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            // A zero top inset leaves the statusBar view at its layout height.
            if (insets.top != 0)
                (binding.statusBar.layoutParams as RelativeLayout.LayoutParams).apply { height = insets.top }
                    .let { binding.statusBar.layoutParams = it }

            (view.layoutParams as FrameLayout.LayoutParams).apply {
                // Assumes the root's parent lays it out with FrameLayout params; the bottom margin
                // keeps content above the navigation bar.
                bottomMargin = insets.bottom
            }
                .let { view.layoutParams = it }


            // Returning CONSUMED stops these insets from being passed on to child views.
            return@setOnApplyWindowInsetsListener WindowInsetsCompat.CONSUMED
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
        // attachBaseContext runs before onCreate, so the localized context exists before any view
        // reads it.
        localeContext = newBase.withLocale(OzLivenessSDK.config.locale)
    }

    override fun startScan() {
        startScanAnimation()
    }

    override fun stopScan() {
        stopScanAnimation()
    }

    override fun onBackPressed() {
        Logger.logMessage("OzLivenessSDK", "back or close pressed")
        // Back takes the same exit path as other shutdowns, with code 13 and no media or message.
        shutDown(13, null, null)
    }

    override fun lowLightDetected(posVal: Float) {
        // the activity always reports the maximum value
        handleLowLight(1.0f)
    }

    override fun finish(code: Int, errorMessage: String?, results: Array<OzAbstractMedia>?) {
        Intent().apply {
            // Each extra is added only when non-null, so the caller must treat a missing key as
            // absent data.
            errorMessage?.let { putExtra("com.zenmebex.liveness.sdk.ERROR_MESSAGE", it) }
            results?.let { putExtra("com.zenmebex.liveness.sdk.MEDIA_RESULT", it) }
        }.let { setResult(code, it) }

        // setResult has to come before finish() for the caller to receive the code.
        finish()
    }

    override fun getUiContext() = this

    override val activity get() = this

    override fun showActionTimeoutDialog() {
        showFailDialog()
    }

    override fun shutDown(resultCode: Int, media: List<OzAbstractMedia>?, errorMessage: String?) {
        // finishOnUiThread takes the message before the media, unlike this method's parameter
        // order.
        finishOnUiThread(resultCode, errorMessage, media)
    }

    override fun updateFrameRelativeHeight(height: Float) {
        updateFrameWidth(height)
    }

    override fun updateHint(hintTextId: Int, icon: Icon?) {
        super.updateHint(hintTextId, icon)
    }

    companion object {
        fun createIntent(context: Context, actions: List<OzAction>) =
            Intent(context, LivenessActivity::class.java)
                .apply {
                    putExtra("com.zenmebex.liveness.sdk.ACTIONS", actions.map { it.ordinal }.toIntArray())
                }
    }
}
