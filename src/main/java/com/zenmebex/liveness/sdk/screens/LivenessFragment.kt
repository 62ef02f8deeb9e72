/*
 * Runs the same liveness capture as an embeddable Fragment and reports the outcome as a fragment
 * result. The ScanController follows the view lifecycle: onViewCreated builds it and sets actions,
 * onResume starts the preview, onPause stops capture and onDestroy releases it. create() is the
 * only way to build an instance and puts the action ordinals in the arguments. finish posts the
 * result and removes the fragment.
 */
package com.zenmebex.liveness.sdk.screens

import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.RectF
import android.os.Bundle
import android.util.Size
import android.view.View
import android.view.ViewPropertyAnimator
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.lifecycleScope
import app.json.withLocale
import app.liveness.LivenessCameraFactory
import app.liveness.ScanController
import app.logging.Logger
import com.zenmebex.liveness.sdk.R
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.core.model.OzAbstractMedia
import com.zenmebex.liveness.sdk.core.model.OzAction
import com.zenmebex.liveness.sdk.customization.Icon
import com.zenmebex.liveness.sdk.customization.UICustomization
import databinding.LivenessBinding

class LivenessFragment private constructor() : Fragment(R.layout.activity_action), LivenessView {

    override var binding: LivenessBinding? = null

    override var presenter: ScanController? = null

    /**
     * Null while the fragment is not attached to an activity.
     */
    override val activity: Activity? get() = super.getActivity()

    override val customization: UICustomization  = OzLivenessSDK.config.customization

    /**
     * Evaluated once on first read; if that read happens while detached, the cached value stays
     * null.
     */
    override val localeContext by lazy {
        context?.let { it.withLocale(OzLivenessSDK.config.locale) }
    }
    override val actions by lazy {
        // requireArguments throws if arguments are missing, which create() prevents by always
        // setting them.
        requireArguments().getIntArray("com.zenmebex.liveness.sdk.ACTIONS")?.map { OzAction.values()[it] } ?: emptyList()
    }

    override var scanAnimator: ViewPropertyAnimator? = null

    override var currentIcon: Icon? = null

    override val allowDebugVisualization: Boolean = OzLivenessSDK.config.allowDebugVisualization

    /**
     * Unlike the activity, a plain field, so it can be reset to false.
     */
    override var lowLightWasDetected = false

    override fun setFaceFitted(isFitted: Boolean) {
        val faceFrame = binding?.faceFrame
        if (faceFrame != null && faceFrame.faceFitted != isFitted) {
            faceFrame.faceFitted =isFitted
        }
    }

    fun initPreview(binding: LivenessBinding) {
        binding.initPresenter()
    }

    fun initView(binding: LivenessBinding) {
        binding.initViews()
    }

    fun updateBounds(parentSize: Size, faceBounds: RectF) {
        updateFaceRect(parentSize, faceBounds)
    }

    fun updateLogText(faceDetectorsLabelText: String) {
        postLog(faceDetectorsLabelText)
    }

    override fun startScan() {
        startScanAnimation()
    }

    override fun stopScan() {
        stopScanAnimation()
    }

    override fun showActionTimeoutDialog() {
        showFailDialog()
    }

    override fun getUiContext() = requireContext()

    override fun shutDown(resultCode: Int, media: List<OzAbstractMedia>?, errorMessage: String?) {
        finishOnUiThread(resultCode, errorMessage, media)
    }

    override fun finish(code: Int, errorMessage: String?, results: Array<OzAbstractMedia>?) {
        setFragmentResult(
            "com.zenmebex.liveness.sdk.REQUEST_CODE",
            bundleOf(
                "com.zenmebex.liveness.sdk.EXTRA_RESULT_CODE" to code,
                "com.zenmebex.liveness.sdk.ERROR_MESSAGE" to errorMessage,
                "com.zenmebex.liveness.sdk.MEDIA_RESULT" to results
            )
        )
        // commit is asynchronous, so the fragment stays attached until the manager runs the
        // transaction.
        parentFragmentManager.beginTransaction().remove(this).commit()
    }

    override fun updateFrameRelativeHeight(height: Float) {
        updateFrameWidth(height)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Tied to this fragment's lifecycle, so the callback goes away with it and back then
        // reverts to the host's handling.
        requireActivity().onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    shutDown(13, null, null)
                }
            }
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.release()
        presenter = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onPause() {
        super.onPause()
        Logger.logMessage("OzLivenessSDK", "Liveness fragment onPause")
        presenter?.stopCapture()
    }

    override fun onResume() {
        super.onResume()
        // The binding is null before onViewCreated and after onDestroyView, which makes this a
        // no-op then.
        binding?.let { initPreview(it) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A fragment instance can outlive its view, so any controller left from an earlier view is
        // released before a new one is bound to the new view's scope.
        presenter?.release()
        presenter = LivenessCameraFactory.createCameraController(this, viewLifecycleOwner.lifecycleScope, OpeningMethod.FRAGMENT)

        binding = LivenessBinding.bind(view).also { initView(it) }
        presenter?.setActions(requireContext(), actions)
    }

    override fun lowLightDetected(posVal: Float) {
        // Passes the reported value through unchanged, unlike the activity.
        handleLowLight(posVal)
    }

    companion object {

        /**
         * Create LivenessFragment instance to be added to your custom container.
         *
         * Camera permissions must be granted **before** calling this method.
         *
         * @throws IllegalStateException if camera permissions weren't granted before
         * @param actions list of [OzAction] to be performed
         * @return new [LivenessFragment] holding the actions in its arguments
         */
        @JvmStatic
        fun create(actions: List<OzAction>): LivenessFragment {
            // The license check runs before the permission check, so either can fail the call.
            OzLivenessSDK.licenseManager.ensureLicense()
            if (ContextCompat.checkSelfPermission(OzLivenessSDK.requireContext, "android.permission.CAMERA")
                != PackageManager.PERMISSION_GRANTED)
                throw IllegalStateException("Please ask camera permissions before launching LivenessFragment")

            return LivenessFragment().apply {
                arguments = bundleOf("com.zenmebex.liveness.sdk.ACTIONS" to actions.map { it.ordinal }.toIntArray())
            }
        }
    }
}
