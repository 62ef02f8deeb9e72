/*
 * Holds the outcome of one analysis: its resolution, type, mode, per-media results, optional
 * score, error and raw server response. It is flattened to an Android Parcel by hand. The two
 * secondary constructors build it from an Analysis, either from a success flag with per-media
 * scores or from a thrown exception, and map each media of the analysis to a ResultMedia.
 * writeToParcel and CREATOR.createFromParcel must keep the same field order. Enums go in as names,
 * lists and maps are preceded by a count, and each nullable non-string field is preceded by an int
 * 0/1 presence flag. AnalysisError follows the same pattern.
 */
package com.zenmebex.liveness.sdk.analysis.entity

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.parcelableCreator

import com.zenmebex.liveness.sdk.core.model.OzAbstractMedia
import com.zenmebex.liveness.sdk.exceptions.OzException

/**
 * Primary constructor, used by createFromParcel with all ten fields; analysisId and
 * serverRawResponse can only be set here, since neither secondary constructor passes them.
 */
data class AnalysisResult(
    val resolution: Resolution,
    val type: Analysis.Type,
    val mode: Analysis.Mode,
    val resultMedia: List<ResultMedia>,
    val confidenceScore: Float? = null,
    val analysis: Analysis? = null,
    val analysisId: String? = null,
    val params: Map<String, Any>? = null,
    val error: AnalysisError? = null,
    /** @suppress */
    val serverRawResponse: String? = null,
) : Parcelable {
    /** @suppress */
    constructor(isSuccess: Boolean, analysis: Analysis, totalScore: Float?, scores: Map<OzAbstractMedia, Pair<Boolean, Float>>?) : this(
        resolution = if (isSuccess) Resolution.SUCCESS else Resolution.DECLINED,
        type = analysis.type,
        mode = analysis.mode,
        resultMedia = analysis.mediaList.map { media ->
            val script = scores?.get(media) ?: Pair(isSuccess, null)
            // A media's verdict comes from scores when that media has an entry, otherwise it falls
            // back to isSuccess with a null score; e.g. isSuccess=false and scores=null makes
            // every media DECLINED with no score.
            ResultMedia(
                if (script.first) Resolution.SUCCESS else Resolution.DECLINED,
                analysis.type,
                true,
                SourceMedia(media),
                script.second)
        },
        confidenceScore = totalScore,
        analysis = analysis,
        params = analysis.params,
    )

    /** @suppress */
    constructor(throwable: Throwable, analysis: Analysis) : this(
        resolution = Resolution.FAILED,
        type = analysis.type,
        mode = analysis.mode,
        resultMedia = analysis.mediaList.map { media ->
            ResultMedia(
                Resolution.FAILED,
                analysis.type,
                true,
                SourceMedia(media))
        },
        analysis = analysis,
        params = analysis.params,
        error = AnalysisError(
            throwable.message,
            (throwable as? OzException)?.apiErrorCode
        )
    )

    /** @suppress */
    override fun describeContents(): Int {
        // No file descriptors are written, so no content flags are reported.
        return 0
    }

    /** @suppress */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Enums are stored by name and read back with valueOf, which throws if the name is not a
        // constant of the enum.
        parcel.writeString(resolution.name)
        parcel.writeString(type.name)
        parcel.writeString(mode.name)
        // The count comes first so the reader knows how many ResultMedia records follow; an empty
        // list writes 0.
        parcel.writeInt(resultMedia.size)
        resultMedia.forEach { it.writeToParcel(parcel, flags) }
        confidenceScore.let {
            if (it == null) {
                // Float has no null encoding, so a 0/1 flag marks absence; the reader only calls
                // readFloat after seeing 1.
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeFloat(it)
            }
        }
        analysis.let {
            if (it == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                it.writeToParcel(parcel, flags)
            }
        }
        // writeString accepts null directly, so strings need no presence flag.
        parcel.writeString(analysisId)
        params.let {
            if (it == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                // The map is written as its size followed by key/value pairs; writeValue records
                // each value's runtime type, so values must be types Parcel.writeValue supports.
                parcel.writeInt(it.size)
                it.forEach { param ->
                    parcel.writeString(param.key)
                    parcel.writeValue(param.value)
                }
            }
        }
        error.let {
            if (it == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                it.writeToParcel(parcel, flags)
            }
        }
        // Last field written; it must stay last to match the final readString in createFromParcel.
        parcel.writeString(serverRawResponse)
    }

    /** @suppress */
    companion object CREATOR : Parcelable.Creator<AnalysisResult> {
        /** @suppress */
        override fun createFromParcel(parcel: Parcel): AnalysisResult {
            // Every read must mirror writeToParcel in order, because one misplaced read shifts all
            // later fields.
            val resolution = Resolution.valueOf(parcel.readString()!!)
            val type = Analysis.Type.valueOf(parcel.readString()!!)
            val mode = Analysis.Mode.valueOf(parcel.readString()!!)
            val resultMediaSize = parcel.readInt()
            val resultMedia = mutableListOf<ResultMedia>()
            for (i in 0 until resultMediaSize) {
                resultMedia += ResultMedia.CREATOR.createFromParcel(parcel)
            }
            val hasConfidenceScore = parcel.readInt()
            val confidenceScore =
                if (hasConfidenceScore == 0) null
                else parcel.readFloat()
            val hasAnalysis = parcel.readInt()
            val analysis = if (hasAnalysis == 0) null
            else parcelableCreator<Analysis>().createFromParcel(parcel)
            val analysisId = parcel.readString()
            val hasParams = parcel.readInt()
            val params = if (hasParams == 0) null
            else {
                val paramsSize = parcel.readInt()
                mutableMapOf<String, Any>().also { params ->
                    repeat(paramsSize) {
                        // The class loader lets readValue rebuild values of app types; the !!
                        // throws if a stored value reads back as null.
                        params[parcel.readString()!!] = parcel.readValue(AnalysisResult::class.java.classLoader)!!
                    }
                }
            }
            val hasError = parcel.readInt()
            val error = if (hasError == 0) null
            else AnalysisError.CREATOR.createFromParcel(parcel)
            val serverRawResponse = parcel.readString()
            // Positional arguments must follow the primary constructor's parameter order.
            return AnalysisResult(
                resolution,
                type,
                mode,
                resultMedia,
                confidenceScore,
                analysis,
                analysisId,
                params,
                error,
                serverRawResponse,
            )
        }

        /** @suppress */
        override fun newArray(size: Int): Array<AnalysisResult?> {
            return arrayOfNulls(size)
        }
    }

    data class AnalysisError @JvmOverloads constructor(
        val message: String? = null,
        val apiErrorCode: Int? = null
    ) : Parcelable {
        /** @suppress */
        override fun describeContents(): Int {
            return 0
        }

        /** @suppress */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(message)
            // A 0/1 flag precedes the code because writeInt cannot represent null;
            // createFromParcel reads the flag before the value.
            apiErrorCode.let {
                if (it == null) {
                    parcel.writeInt(0)
                } else {
                    parcel.writeInt(1)
                    parcel.writeInt(it)
                }
            }
        }

        /** @suppress */
        companion object CREATOR : Parcelable.Creator<AnalysisError> {
            /** @suppress */
            override fun createFromParcel(parcel: Parcel) = AnalysisError(
                message = parcel.readString(),
                apiErrorCode = if (parcel.readInt() == 0) null else parcel.readInt()
            )

            /** @suppress */
            override fun newArray(size: Int) = arrayOfNulls<AnalysisError>(size)
        }
    }
}
