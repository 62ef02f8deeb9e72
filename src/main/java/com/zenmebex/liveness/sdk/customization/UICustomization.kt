/*
 * Groups the appearance settings into one immutable value; every parameter has a default, so
 * callers pass only what they change.
 */
package com.zenmebex.liveness.sdk.customization

/**
 * Java callers can omit only trailing arguments, so setting logoCustomization from Java still
 * needs every earlier argument.
 */
data class UICustomization @JvmOverloads constructor(
    val toolbarCustomization: ToolbarCustomization = ToolbarCustomization(),
    val centerHintCustomization: CenterHintCustomization = CenterHintCustomization(),
    val hintAnimation: HintAnimation = HintAnimation(),
    val faceFrameCustomization: FaceFrameCustomization = FaceFrameCustomization(),
    val versionLabelCustomization: VersionLabelCustomization = VersionLabelCustomization(),
    val backgroundCustomization: BackgroundCustomization = BackgroundCustomization(),
    val hideStatusBar: Boolean = true,
    val dialogStyle: Int? = null,
    val antiScamCustomization: AntiScamCustomization? = null,
    val logoCustomization: LogoCustomization? = null,
)
