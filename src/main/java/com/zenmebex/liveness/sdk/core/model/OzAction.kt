/*
 * Lists the liveness actions a user can be asked to perform, each with a rules file name, an
 * on-screen hint and the media tag its recording is stored under. Converting back from a tag, or
 * from a tag's string value, goes through fromOzMediaTag. The enum is Parcelable by writing its
 * constant name and reading it back with valueOf.
 */
package com.zenmebex.liveness.sdk.core.model

import android.os.Parcel
import android.os.Parcelable
import app.gesture.CaptureResult
import com.zenmebex.liveness.sdk.R
import com.zenmebex.liveness.sdk.core.OzLivenessSDK

/**
 * Constant names are what travel in a Parcel, so renaming one changes which strings
 * createFromParcel accepts.
 */
enum class OzAction constructor(internal val rulesFileName: String) : Parcelable {
    Blank("rules_blank"),
    OneShot("rules_one_shot"),
    HeadDown("rules_down"),
    EyeBlink("rules_eyes"),
    HeadLeft("rules_left"),
    HeadRight("rules_right"),
    HeadUp("rules_up"),
    Scan("rules_scan"),
    Smile("rules_smile");

    /**
     * Recomputed on every read from the global SDK config, so icon changes made there show on the
     * next access. Blank and OneShot share the look_at_screen text, and Blank, Scan and OneShot
     * carry no icon.
     */
    internal val hint: CaptureResult.HintState
        get() {
            val icons =
                OzLivenessSDK.config.customization.faceFrameCustomization.visualization.icons
            return when (this) {
                Blank -> CaptureResult.HintState(R.string.look_at_screen)
                Scan -> CaptureResult.HintState(R.string.action_scan_go)
                HeadDown -> CaptureResult.HintState(R.string.action_head_down_go, icons.arrowDown)
                EyeBlink -> CaptureResult.HintState(R.string.action_blink_go, icons.closeEye)
                HeadLeft -> CaptureResult.HintState(R.string.action_head_left_go, icons.arrowLeft)
                HeadRight -> CaptureResult.HintState(R.string.action_head_right_go, icons.arrowRight)
                HeadUp -> CaptureResult.HintState(R.string.action_head_up_go, icons.arrowUp)
                Smile -> CaptureResult.HintState(R.string.action_smile_go, icons.toSmile)
                OneShot -> CaptureResult.HintState(R.string.look_at_screen)
            }
        }

    internal val ozMediaTag: OzMediaTag
        get() = when (this) {
            Blank -> OzMediaTag.Blank
            OneShot -> OzMediaTag.VideoSelfieOneShot
            HeadDown -> OzMediaTag.VideoSelfieDown
            EyeBlink -> OzMediaTag.VideoSelfieEyes
            HeadLeft -> OzMediaTag.VideoSelfieLeft
            HeadRight -> OzMediaTag.VideoSelfieRight
            HeadUp -> OzMediaTag.VideoSelfieHigh
            Scan -> OzMediaTag.VideoSelfieScan
            Smile -> OzMediaTag.VideoSelfieSmile
        }

    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
    }

    companion object {
        /**
         * Tags with no action, such as VideoSelfieZoomIn or PhotoSelfie, give null.
         * VideoSelfieOneShot also gives null, so OneShot.ozMediaTag does not map back to OneShot,
         * while the other eight actions do.
         */
        fun fromOzMediaTag(tag: OzMediaTag): OzAction? {
            return when (tag) {
                OzMediaTag.VideoSelfieLeft -> HeadLeft
                OzMediaTag.VideoSelfieRight -> HeadRight
                OzMediaTag.VideoSelfieDown -> HeadDown
                OzMediaTag.VideoSelfieHigh -> HeadUp
                OzMediaTag.VideoSelfieSmile -> Smile
                OzMediaTag.VideoSelfieEyes -> EyeBlink
                OzMediaTag.VideoSelfieScan -> Scan
                OzMediaTag.Blank -> Blank
                else -> null
            }
        }

        /**
         * Finds the tag whose value equals the string exactly and returns null early if none does;
         * for example "video_selfie_left" gives HeadLeft, while "VIDEO_SELFIE_LEFT" or
         * "photo_selfie" give null.
         */
        fun fromOzMediaTagString(tag: String): OzAction? {
            return fromOzMediaTag(OzMediaTag.values().firstOrNull { it.value == tag } ?: return null)
        }

        @JvmField
        val CREATOR: Parcelable.Creator<OzAction> = object : Parcelable.Creator<OzAction> {
            override fun createFromParcel(source: Parcel): OzAction {
                // Reads the name written by writeToParcel; a null string fails the !! check and an
                // unknown name makes valueOf throw IllegalArgumentException.
                return OzAction.valueOf(source.readString()!!)
            }

            override fun newArray(size: Int): Array<OzAction?> {
                return arrayOfNulls(size)
            }
        }
    }
}
