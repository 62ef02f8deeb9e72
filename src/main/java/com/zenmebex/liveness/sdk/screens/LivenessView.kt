/*
 * Provides default behaviour for the liveness capture screen as an interface that a screen class
 * implements. It styles the binding's views from UICustomization and license flags, wires the
 * close, version and log controls, and reacts to scan progress by moving the hint, the frame, the
 * icons and the anti-scam banner. Setup runs through initViews and initPresenter on the binding.
 * After that, updateHint, updateFrameWidth, updateFaceRect, handleLowLight and the scan animation
 * calls update views as analysis proceeds. State that carries across calls is held in the
 * implementer's properties scanAnimator, currentIcon and lowLightWasDetected. finishOnUiThread is
 * the exit path: it turns a numeric result code into a localized message and a log event, then
 * calls finish.
 */
package com.zenmebex.liveness.sdk.screens

import android.animation.ValueAnimator
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.ColorFilter
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.util.TypedValue
import android.view.View
import android.view.ViewPropertyAnimator
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.updateLayoutParams
import androidx.core.widget.TextViewCompat
import com.airbnb.lottie.LottieDrawable
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.SimpleColorFilter
import com.airbnb.lottie.model.KeyPath
import com.airbnb.lottie.value.LottieValueCallback
import com.zenmebex.liveness.sdk.R
import com.zenmebex.liveness.sdk.core.OzLivenessResultCode
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.core.model.OzAbstractMedia
import com.zenmebex.liveness.sdk.core.model.OzAction
import com.zenmebex.liveness.sdk.customization.Icon
import com.zenmebex.liveness.sdk.customization.Image
import com.zenmebex.liveness.sdk.customization.Orientation
import com.zenmebex.liveness.sdk.customization.UICustomization
import databinding.LivenessBinding
import app.logging.LogEvent
import app.logging.LogEvent.EventType
import app.logging.Logger
import app.liveness.ScanController
import app.liveness.ScanView
import app.json.dpToPx
import app.json.dpToPxFloat
import app.json.mirrorRectAround
import app.json.scaleRectToBounds

/**
 * The implementing screen supplies the abstract properties. Because activity, binding and
 * presenter are nullable, most methods here quietly return or skip a step when one of them is
 * absent.
 */
interface LivenessView : ScanView {
    val activity: Activity?
    val localeContext: Context?
    val presenter: ScanController?
    val binding: LivenessBinding?
    val customization: UICustomization
    /**
     * Gates the tap on the version label that toggles the face frame's debug overlay in
     * initViewLog.
     */
    val allowDebugVisualization: Boolean
    val actions: List<OzAction>

    /**
     * Holds the running hint sweep so stopScanAnimation can cancel it. It is set back to null when
     * the upward sweep ends.
     */
    var scanAnimator: ViewPropertyAnimator?
    var currentIcon: Icon?
    var lowLightWasDetected: Boolean

    /**
     * Receives the message already localized by finishOnUiThread and the medias converted from a
     * list to an array (null stays null).
     */
    fun finish(resultCode: Int, message: String?, medias: Array<OzAbstractMedia>?)

    /**
     * Styles the toolbar first, then the center hint, logo and version label. It ends by wiring
     * the debug controls and the optional anti-scam banner.
     */
    fun LivenessBinding.initViews() {
        setupToolbar()

        val centerHintCustomization = customization.centerHintCustomization
        TextViewCompat.setTextAppearance(centerHint, centerHintCustomization.textStyle)
        centerHint.addTextChangedListener(CenterHintVisibilityWatcher(this))
        centerHint.setTextColor(centerHintCustomization.textColor.getColor(root.context, centerHintCustomization.textAlpha))
        // Corner radius is configured in dp and converted to px; the fill colour combines the
        // configured colour with its opacity.
        centerHint.background = GradientDrawable().apply {
            setCornerRadius(centerHintCustomization.backgroundCornerRadius.dpToPxFloat(root.context))
            setColor(
                ColorStateList.valueOf(
                    centerHintCustomization.backgroundColor.getColor(
                        root.context,
                        centerHintCustomization.backgroundOpacity
                    )
                )
            )
        }
        centerHintCustomization.textFont?.let { centerHint.typeface = ResourcesCompat.getFont(root.context, it) }
        centerHintCustomization.textSize?.let { centerHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, it.toFloat()) }
        // Without a configured position the hint sits at 45 percent of the screen height.
        setCenterHintPosition(centerHintCustomization.verticalPosition ?: 45)

        val logoCustomization = customization.logoCustomization
        // With a watermark license, the custom logo is used only when the license allows it and a
        // logo customization exists; otherwise the bundled default logo is shown. Without a
        // watermark the logo is hidden entirely.
        if (OzLivenessSDK.licenseManager.hasWatermark) {
            if (OzLivenessSDK.licenseManager.hasCustomLogo && logoCustomization != null) {
                logo.visibility = View.VISIBLE
                val size = logoCustomization.size
                val context = root.context
                logo.updateLayoutParams {
                    height = size.height.dpToPx(context)
                    width = size.width.dpToPx(context)
                }
                when (logoCustomization.image) {
                    is Image.Drawable -> logo.setImageResource(
                        (logoCustomization.image as Image.Drawable).resource
                    )

                    is Image.Bitmap -> logo.setImageBitmap(
                        (logoCustomization.image as Image.Bitmap).bitmap
                    )
                }
            } else {
                logo.visibility = View.VISIBLE
                logo.setImageResource(R.drawable.oz_default_logo)
            }
        } else logo.visibility = View.GONE

        val versionLabelCustomization = customization.versionLabelCustomization
        TextViewCompat.setTextAppearance(tvVersion, versionLabelCustomization.textStyle)
        // The version label is visible only when the license enables the version number.
        tvVersion.visibility =
            (if (OzLivenessSDK.licenseManager.showVersionNumber) View.VISIBLE else View.GONE)
        tvVersion.text = "8.7.3"
        tvVersion.setTextColor(
            versionLabelCustomization.textColor.getColor(
                root.context,
                versionLabelCustomization.textAlpha
            )
        )
        versionLabelCustomization.textFont?.let {
            tvVersion.setTypeface(
                ResourcesCompat.getFont(
                    root.context,
                    it
                )
            )
        }
        versionLabelCustomization.textSize?.let {
            tvVersion.setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                it.toFloat()
            )
        }

        initViewLog()
        initAntiScam()
    }

    fun LivenessBinding.setupToolbar() {
        val toolbarCustomization = customization.toolbarCustomization
        // Code 13 is logged as "The check was interrupted by user". Closing goes through
        // finishOnUiThread, so it only has an effect while the presenter reports not ready.
        btnClose.setOnClickListener { finishOnUiThread(13) }
        toolbarCustomization.closeButtonIcon?.let { btnClose.setImageResource(it) }
        btnClose.imageTintList = ColorStateList.valueOf(toolbarCustomization.closeButtonColor.getColor(root.context))

        toolbarCustomization.titleSize?.let { tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, it.toFloat()) }
        toolbarCustomization.titleFont?.let {
            tvTitle.typeface =
                ResourcesCompat.getFont(root.context, it)
        }
        tvTitle.setTextColor(toolbarCustomization.titleColor.getColor(root.context, toolbarCustomization.titleAlpha))
        tvTitle.text = toolbarCustomization.titleText
        // Dropping CENTER_IN_PARENT leaves the title placed by the layout's remaining rules.
        if (!toolbarCustomization.isTitleCentered) {
            tvTitle.updateLayoutParams<RelativeLayout.LayoutParams> {
                removeRule(RelativeLayout.CENTER_IN_PARENT)
            }
        }

        // The toolbar and status bar share one colour so they read as a single band.
        val backgroundColor = toolbarCustomization.backgroundColor.getColor(root.context, toolbarCustomization.backgroundAlpha)
        toolbar.setBackgroundColor(backgroundColor)
        statusBar.setBackgroundColor(backgroundColor)
    }

    fun LivenessBinding.initViewLog() {
        btnLogs.setOnClickListener {
            activity?.startActivity(Intent(activity, LogActivity::class.java))
        }
        tvVersion.setOnClickListener {
            // The overlay, the log text and the log button all follow the same flag, so one tap
            // shows or hides all three. A toast and a log line report the new state.
            if (allowDebugVisualization) {
                faceFrame.debugVisualization = !faceFrame.debugVisualization
                tvLog.visibility =
                    if (faceFrame.debugVisualization) View.VISIBLE else View.GONE
                btnLogs.visibility =
                    if (faceFrame.debugVisualization) View.VISIBLE else View.GONE
                Toast.makeText(
                    getUiContext(),
                    "Debug Visualization ${faceFrame.debugVisualization}",
                    Toast.LENGTH_SHORT
                ).show()
                Logger.logMessage("OzLivenessSDK", "Debug Visualization ${faceFrame.debugVisualization}")
            }
        }
    }

    fun LivenessBinding.initAntiScam() {
        // Without anti-scam customization nothing here is styled, and updateFrameWidth checks the
        // same null, so the banner is never shown.
        val antiScamCustomization = customization.antiScamCustomization ?: return

        antiScamCustomization.textStyle?.let { TextViewCompat.setTextAppearance(tvAntiscam, it) }
        tvAntiscam.setText(antiScamCustomization.textMessage)
        tvAntiscam.setTextColor(
            antiScamCustomization.textColor.getColor(
                root.context,
                antiScamCustomization.textAlpha
            )
        )
        antiScamCustomization.textFont?.let {
            tvAntiscam.typeface =
                ResourcesCompat.getFont(root.context, it)
        }
        antiScamCustomization.textSize?.let {
            tvAntiscam.setTextSize(TypedValue.COMPLEX_UNIT_SP, it.toFloat())
        }

        llAntiscam.background = GradientDrawable().apply {
            setCornerRadius(
                antiScamCustomization.cornerRadius.dpToPxFloat(
                    root.context
                )
            )
            setColor(
                ColorStateList.valueOf(
                    antiScamCustomization.backgroundColor.getColor(
                        root.context,
                        antiScamCustomization.backgroundOpacity
                    )
                )
            )
        }

        // The "**" key path matches every layer, tinting the whole animation with the flash
        // colour. runCatching swallows any failure so styling cannot break setup.
        runCatching {
            lottieAntiscam.addValueCallback(
                KeyPath("**"),
                LottieProperty.COLOR_FILTER,
                LottieValueCallback<ColorFilter>(
                    SimpleColorFilter(
                        antiScamCustomization.flashColor.getColor(
                            root.context
                        )
                    )
                )
            )
        }
    }

    fun LivenessBinding.initPresenter() {
        // Inside this extension, this is the binding, so the controller is attached to the binding
        // together with its context.
        presenter?.attach(this, this.root.context)
    }

    // Positions the center hint at the given percentage of the screen height
    fun LivenessBinding.setCenterHintPosition(position: Int) {
        // Posting waits for layout so root.height is measured. If it is still 0, the decor view
        // height is used, and failing that 0, which pins the hint to the top.
        root.post {
            val parentHeight = root.height.takeIf { it > 0 }
                ?: activity?.window?.decorView?.height ?: 0
            // Example: position 45 on a 2000 px tall root gives y = 0.45 × 2000 = 900 px.
            centerHint.y = position / 100f * parentHeight
        }
    }

    /**
     * Sweeps the hint down to the bottom over 1 s, flashes the face frame, sweeps it back to the
     * top over 2 s, then after 200 ms restores its configured position and sets the intermediate
     * OK text.
     */
    fun startScanAnimation() {
        val binding = binding ?: return
        binding.root.post {
            val bottom = binding.root.height.toFloat()
            // Subtracting the measured height makes the hint's bottom edge stop at the root's
            // bottom.
            val hintHeight = binding.centerHint.measuredHeight.toFloat()

            scanAnimator = binding.centerHint.animate()
                .y(bottom - hintHeight)
                .setDuration(1000)
                .setInterpolator(AccelerateDecelerateInterpolator())
                .withEndAction {
                    // Flash
                    binding.faceFrame.flash()
                    // Reuses the same ViewPropertyAnimator, so the new target, duration and end
                    // action replace the finished ones. The result is stored again so cancel still
                    // reaches it.
                    scanAnimator = scanAnimator
                        ?.y(0f)
                        ?.setDuration(2000)
                        ?.withEndAction {
                            // Cleared before the delayed reset, so a later stopScanAnimation has
                            // nothing left to cancel.
                            scanAnimator = null
                            // The reset is posted on the main looper after 200 ms, so it runs even
                            // when this is reached off the main thread.
                            Handler(Looper.getMainLooper()).postDelayed({
                                binding.setCenterHintPosition(
                                    customization.centerHintCustomization.verticalPosition ?: 45
                                )
                                binding.centerHint.text = getLocalizedString(R.string.action_hint_OK_intermediate)
                            }, 200)
                        }
                    scanAnimator?.start()
                }
            scanAnimator?.start()
        }
    }

    fun stopScanAnimation() {
        // A cancelled ViewPropertyAnimator does not run its withEndAction runnables, so cancelling
        // here also skips the flash and the delayed text change.
        scanAnimator?.cancel()
        binding?.setCenterHintPosition(customization.centerHintCustomization.verticalPosition ?: 45)
    }

    fun updateFrameWidth(widthRatio: Float) {
        val binding = binding ?: return
        binding.root.post {
            // The frame takes three quarters of the given ratio; for example, 0.8 gives a relative
            // width of 0.6.
            binding.faceFrame.relativeWidth = widthRatio * 3 / 4
            // With the front camera, the hint is kept no wider than the face frame minus its own
            // horizontal padding.
            if (!OzLivenessSDK.config.useMainCamera) {
                binding.centerHint.maxWidth =
                    (binding.faceFrame.frameRect.width() - binding.centerHint.run { paddingLeft + paddingRight }).toInt()
            }
            if (customization.antiScamCustomization != null) {
                // The visibility check means the banner is positioned and its animation started
                // only once, on the first call after layout.
                if (binding.llAntiscam.visibility != View.VISIBLE) {
                    // Places the banner 24 dp above the frame. Example: frame top 400 px, 24 dp =
                    // 66 px at density 2.75, and a banner height of 150 px give y = 184.
                    binding.llAntiscam.y = binding.faceFrame.frameRect.top -
                        24.dpToPx(binding.root.context) - binding.llAntiscam.height
                    binding.llAntiscam.visibility = View.VISIBLE
                    binding.lottieAntiscam.playAnimation()
                }
            }
        }
    }

    /**
     * The dark-face hint and the light-on icon are shown on every call; the restyle, brightness
     * change and event log happen only on the first detection while the front camera is in use.
     */
    fun handleLowLight(brightness: Float) {
        updateHint(
            R.string.action_hint_no_face_and_dark,
            customization.faceFrameCustomization.visualization.icons.lightOn
        )
        if (!lowLightWasDetected && !OzLivenessSDK.config.useMainCamera) {
            // Unless night mode is forced off, colours are resolved through a context whose
            // configuration says night mode is off. The default UICustomization's colours are
            // used, not the configured ones, so the screen turns light.
            if (AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_NO) {
                val uiContext = getUiContext()
                val defaultCustomization = UICustomization()
                val lightModeContext =
                    uiContext.applicationContext.createConfigurationContext(
                        Configuration(uiContext.resources.configuration).apply {
                            uiMode = Configuration.UI_MODE_NIGHT_NO
                        }
                    )
                binding?.faceFrame?.forceLightMode(lightModeContext)
                binding?.tvTitle?.setTextColor(
                    defaultCustomization.toolbarCustomization.titleColor.getColor(
                        lightModeContext
                    )
                )
                binding?.btnClose?.imageTintList = ColorStateList.valueOf(
                    defaultCustomization.toolbarCustomization.closeButtonColor.getColor(
                        lightModeContext
                    )
                )
                binding?.tvVersion?.setTextColor(
                    defaultCustomization.versionLabelCustomization.textColor.getColor(
                        lightModeContext
                    )
                )
                binding?.statusBar?.setBackgroundColor(
                    uiContext.resources.getColor(R.color.white)
                )
                binding?.toolbar?.setBackgroundColor(
                    uiContext.resources.getColor(R.color.white)
                )
            }
            // Raise the screen brightness to the maximum
            activity?.let { activity ->
                ValueAnimator.ofFloat(activity.window.attributes.screenBrightness, 1f).let { brightnessAnimator ->
                    brightnessAnimator.addUpdateListener { animator ->
                        activity.runOnUiThread {
                            activity.window.attributes = activity.window.attributes
                                .apply { screenBrightness = animator.animatedValue as Float }
                        }
                    }
                    brightnessAnimator.duration = 250
                    brightnessAnimator.interpolator = DecelerateInterpolator()
                    brightnessAnimator.start()
                }
            }

            // The event records the brightness that triggered the change before the flag blocks
            // later calls.
            Logger.recordEvent(EventType.BRIGHTNESS_CHANGED, LogEvent.Context(brightness = brightness))
            lowLightWasDetected = true
        }
    }

    /**
     * If localeContext is null, the hint text is cleared.
     */
    override fun updateHint(@StringRes textRes: Int, icon: Icon?) {
        binding?.centerHint?.text = localeContext?.getText(textRes)
        val animatedIcon = icon as? Icon.AnimatedIcon
        // Any non-animated icon, a null icon, or hidden hint animations fall through to the else
        // branch, which hides and stops the Lottie view.
        if (animatedIcon != null && !customization.hintAnimation.hideAnimation) {
            val ctx = getUiContext()
            // Re-sending the same icon leaves the running animation untouched.
            if (animatedIcon != currentIcon) {
                binding?.faceFrame?.setGradientOrientation(animatedIcon.orientation)
                binding?.lottieHint?.visibility = View.VISIBLE
                // The icon size is configured in dp and multiplied by the display density to get
                // pixels for both sides.
                val density = ctx.resources.displayMetrics.density
                binding?.lottieHint?.layoutParams?.height =
                    (customization.hintAnimation.animationIconSize * density).toInt()
                binding?.lottieHint?.layoutParams?.width =
                    (customization.hintAnimation.animationIconSize * density).toInt()
                binding?.lottieHint?.let { lottieHint ->
                    val rect = binding?.faceFrame?.frameRect
                    // With no frame rect, the view is made visible but not placed or started, and
                    // currentIcon stays unchanged, so the next call tries again.
                    if (rect != null) {
                        val iconLayoutParams = lottieHint.layoutParams as RelativeLayout.LayoutParams
                        // Each case puts the icon against one inner edge of the face frame,
                        // centered along that edge. Example: LEFT with rect.left 100, centerY 900
                        // and an icon height of 200 gives margins (100, 800).
                        val (marginStart, marginTop) = when (animatedIcon._orientation) {
                            Orientation.LEFT -> Pair(
                                rect.left,
                                rect.centerY() - iconLayoutParams.height / 2f
                            )

                            Orientation.RIGHT -> Pair(
                                rect.right - iconLayoutParams.width,
                                rect.centerY() - iconLayoutParams.height / 2f
                            )

                            Orientation.TOP -> Pair(
                                rect.centerX() - iconLayoutParams.width / 2f,
                                rect.top
                            )

                            Orientation.BOTTOM -> Pair(
                                rect.centerX() - iconLayoutParams.width / 2f,
                                rect.bottom - iconLayoutParams.height
                            )
                        }
                        iconLayoutParams.marginStart = marginStart.toInt()
                        iconLayoutParams.topMargin = marginTop.toInt()
                        lottieHint.layoutParams = iconLayoutParams
                        lottieHint.setAnimation(animatedIcon.animationRes)
                        lottieHint.repeatMode = LottieDrawable.RESTART
                        lottieHint.playAnimation()
                        // Recorded only after the animation starts, matching the comparison above.
                        currentIcon = animatedIcon
                    }
                }
            }
        } else {
            currentIcon = null
            binding?.faceFrame?.setGradientOrientation(null)
            binding?.lottieHint?.visibility = View.GONE
            binding?.lottieHint?.cancelAnimation()
        }
    }

    fun getLocalizedString(@StringRes stringRes: Int): String {
        // Falls back to the UI context when no locale context is set.
        return localeContext?.getString(stringRes) ?: getUiContext().getString(stringRes)
    }

    /**
     * Runs only when a presenter exists and reports not ready; it then resets the presenter and
     * finishes on the UI thread. With a null presenter, nothing happens.
     */
    fun finishOnUiThread(resultCode: Int, message: String? = null, medias: List<OzAbstractMedia>? = null) {
        if (presenter?.isReady() == false) {
            presenter?.reset()
            activity?.runOnUiThread {
                // Codes 3 and 5 include the caller's message (3 falls back to a generic error).
                // Other listed codes use fixed strings. Unlisted codes pass the message through
                // only for online license codes, otherwise null.
                val localizedMessage = when (resultCode) {
                    3 -> message ?: getLocalizedString(R.string.unknown_error)

                    4 -> getLocalizedString(R.string.number_of_attempts_exhausted)

                    5 -> "${getLocalizedString(R.string.camera_error)} $message"

                    8 -> getLocalizedString(R.string.no_front_camera_error)

                    9 -> getLocalizedString(R.string.no_main_camera_error)

                    10 -> getLocalizedString(R.string.camera_configuration_not_supported)

                    else -> if (OzLivenessResultCode.isOnlineLicenseResultCode(resultCode)) message else null
                }

                // This label for the log event is separate from the localized message: it uses
                // fixed English text for known codes and otherwise the raw message or an empty
                // string.
                Logger.recordEvent(
                    EventType.CHECK_FINISH,
                    LogEvent.Context(
                        actions.map { it.name },
                        message = when (resultCode) {
                            -1 -> "Success"
                            4 -> "Attempts exhausted"
                            7 -> "Force closed from application"
                            12 -> "Face align timeout"
                            13 -> "The check was interrupted by user"
                            else -> message ?: ""
                        }
                    )
                )

                // Only non-null messages are written to the log.
                if (localizedMessage != null) {
                    Logger.logMessage("OzLivenessSDK", localizedMessage)
                }

                finish(resultCode, localizedMessage, medias?.toTypedArray())
            }
        }
    }

    /**
     * The OK button has no handler of its own, so capture restarts through the dismiss listener,
     * whichever way the dialog is closed.
     */
    fun showFailDialog() {
        AlertDialog.Builder(getUiContext())
            .setTitle(getLocalizedString(R.string.alert_dialog_fail_action_title))
            .setMessage(getLocalizedString(R.string.action_repeat))
            .setPositiveButton(android.R.string.ok, null)
            .setOnDismissListener {
                presenter?.startCapture()
            }
            .show()
    }

    /**
     * Maps the face box from analyzed-frame coordinates onto the root view, assuming the frame is
     * scaled to fill the root's height and centered horizontally.
     */
    fun updateFaceRect(analyzedSize: Size, boundingBox: RectF) {
        val binding = binding ?: return
        val wrapRect = Rect().apply {
            // Example: a 1080×2340 root and a 480×640 frame give aspect 3.65625 and a scaled width
            // of 1755, so left = (1080 − 1755) / 2 = −337 and right = 1418. Both sides overflow
            // and are cropped.
            val aspect = binding.root.height.toFloat() / analyzedSize.height
            left =
                (binding.root.width - (analyzedSize.width * aspect).toInt()) / 2
            right = left + (analyzedSize.width * aspect).toInt()
            bottom = binding.root.height
        }

        // The scaled rect is then passed to mirrorRectAround with the root's horizontal center
        // (540 in the example above) before the frame draws it.
        binding.faceFrame.faceRect = boundingBox.scaleRectToBounds(analyzedSize, wrapRect).mirrorRectAround(
            binding.root.width / 2
        )
    }

    /**
     * Only has a visible effect while debug visualization has made tvLog visible.
     */
    fun postLog(log: String) {
        binding?.tvLog?.text = log
    }
}
