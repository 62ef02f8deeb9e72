package com.zenmebex.liveness.sdk.analysis.entity

import android.os.Parcelable
import com.zenmebex.liveness.sdk.core.model.OzAbstractMedia
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.RawValue

/**
 * Describes the analysis to be performed on the passed [mediaList].
 *
 * @param type Type of analysis to be performed on the passed media.
 * @param mode Where the analysis is done: with the server, locally on the device or in a hybrid way.
 * @param mediaList Media to be analyzed within a single run.
 * @param params map of user params.
 * @param strategy [SizeReductionStrategy] how to handle media after the analysis.
 */
@Parcelize
data class Analysis @JvmOverloads constructor(
    val type: Type,
    val mode: Mode,
    val mediaList: List<OzAbstractMedia>,
    val params: Map<String, @RawValue Any> = emptyMap(),
    val strategy: SizeReductionStrategy = SizeReductionStrategy.UPLOAD_COMPRESSED
) : Parcelable {

    /**
     * Type of analysis to be performed on the passed media.
     */
    enum class Type {
        BIOMETRY,
        QUALITY,
        DOCUMENTS
    }

    enum class Mode {
        ON_DEVICE,
        SERVER_BASED,
        HYBRID
    }

    /**
     * How to handle media after the analysis.
     * [UPLOAD_COMPRESSED] is the default.
     */
    enum class SizeReductionStrategy {
        UPLOAD_ORIGINAL,
        UPLOAD_COMPRESSED,
        UPLOAD_BEST_SHOT,
        UPLOAD_NOTHING
    }

    /**
     * Not written to the parcel, so an Analysis restored from a Parcel always starts with an empty
     * list. Because it is declared in the class body rather than the constructor, copy() does not
     * carry it over, and it is left out of equals, hashCode and toString. Set it again on every
     * new instance that needs it.
     */
    @IgnoredOnParcel
    internal var keepMedia: List<ResultMedia> = emptyList()
}
