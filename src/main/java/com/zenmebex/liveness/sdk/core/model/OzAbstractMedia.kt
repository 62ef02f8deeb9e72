package com.zenmebex.liveness.sdk.core.model

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import auth.jwt.MediaFiles
import app.json.hash
import java.io.File
import kotlin.math.abs
import kotlin.random.Random

/**
 * A class representing a media object
 */
sealed class OzAbstractMedia: Parcelable {

    /**
     * Media tag describing the media purpose
     */
    open val tag: OzMediaTag? = null

    /**
     * Subclasses override these. The null and empty defaults apply only where a subclass does not
     * supply its own value.
     */
    open val additionalTags: List<String> = emptyList()
    open val hash: String? = null

    /**
     * A map representation of the media's meta data
     */
    open var metaData = mapOf<String, String>()

    /**
     * The name of media file: a type prefix followed by a random number
     */
    internal val mediaName: String by lazy {
        // The when has no else, so every subclass of the sealed class must get a prefix here. A
        // new subclass without one fails to compile.
        when (this) {
            is OzDocumentPhoto -> "photo_"
            is OzVideo -> "video_"
            is OzShotSet -> "shotset_"
        } + abs(Random.nextLong())
    }

    /**
     * Path to the best image that can be found in media
     */
    val imagePath: String?
        get() = when (this) {
            is OzVideo -> bestShotPath
            is OzDocumentPhoto -> photoPath
            is OzShotSet -> null
        }

    /**
     * Only OzVideo counts; document photos and shot sets are both false.
     */
    internal val isVideo: Boolean
        get() = this is OzVideo

    /**
     * The file holding the media content
     */
    internal val mediaFile: File
        get() = when (this) {
            is OzVideo -> File(preferredMediaPath ?: videoPath)
            is OzDocumentPhoto -> File(photoPath)
            is OzShotSet -> File(archivePath)
        }

    /**
     * Checks that the SHA-256 hash of the media file matches [hash], if one is set
     */
    fun validate(): Boolean {
        // With no hash set, validation always passes without reading the file. Otherwise the whole
        // file is digested and compared as a string, so a case or format difference in hash fails
        // the check.
        return hash == null || mediaFile.hash("SHA-256") == hash
    }

    /**
     * A video media class
     * @property videoPath A path to a video file
     * @property bestShotPath A path to an image file that represents the best shot from the video file. Null by default
     * @property preferredMediaPath A path to a file that is used as media content instead of the video file when set
     * @property hash A hash of the media, computed as a SHA-256 digest value of the media file
     * @property tag The [OzMediaTag] object that describes media purpose
     * @property additionalTags Additional tags describing media purpose
     * @property metaData A map of metadata of the media
     */
    data class OzVideo(
        override val tag: OzMediaTag,
        val videoPath: String,
        val bestShotPath: String? = null,
        val preferredMediaPath: String? = null,
        override val additionalTags: List<String> = emptyList(),
        override val hash: String? = null,
        override var metaData: Map<String, String> = emptyMap()
    ) : OzAbstractMedia() {
        /**
         * These overloads give Java callers fixed signatures, since default arguments are not
         * visible from Java. Each one leaves hash null.
         */
        constructor(tag: OzMediaTag, videoPath: String)
                : this(tag, videoPath, null, null, emptyList())

        constructor(tag: OzMediaTag, videoPath: String, bestShotPath: String?, preferredMediaPath: String?)
                : this(tag, videoPath, bestShotPath, preferredMediaPath, emptyList())

        constructor(tag: OzMediaTag, videoPath: String, additionalTags: List<String>, metaData: Map<String, String> = emptyMap())
                : this(
            tag = tag,
            videoPath = videoPath,
            bestShotPath = null,
            preferredMediaPath = null,
            additionalTags = additionalTags,
            metaData = metaData,
        )

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Wraps the best shot as a photo under the same tag. It is null when bestShotPath is null,
         * and the photo carries no additional tags or metadata from the video.
         */
        val bestShotMedia: OzDocumentPhoto?
            get() = bestShotPath?.let { OzDocumentPhoto(tag, it) }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(tag.name)
            parcel.writeString(videoPath)
            parcel.writeString(bestShotPath)
            parcel.writeString(preferredMediaPath)
            parcel.writeStringList(additionalTags)
            parcel.writeString(hash)
            // The count goes first so the reader knows how many key/value pairs follow. For a map
            // of 2 entries this writes 2, then k1, v1, k2, v2.
            parcel.writeInt(metaData.size)
            metaData.forEach { (key, value) ->
                parcel.writeString(key)
                parcel.writeString(value)
            }
        }

        /**
         * Read order must mirror writeToParcel exactly: tag name, videoPath, bestShotPath,
         * preferredMediaPath, tags, hash, then the metadata count and key/value pairs. Reordering
         * either side shifts every later field.
         */
        companion object CREATOR : Parcelable.Creator<OzVideo> {
            override fun createFromParcel(parcel: Parcel): OzVideo {
                // OzMediaTag.valueOf throws if the stored name no longer matches an enum constant,
                // and the !! throws if tag or videoPath was written as null.
                return OzVideo(
                    tag = OzMediaTag.valueOf(parcel.readString()!!),
                    videoPath = parcel.readString()!!,
                    bestShotPath = parcel.readString(),
                    preferredMediaPath = parcel.readString(),
                    additionalTags = parcel.createStringArrayList()!!,
                    hash = parcel.readString(),
                    metaData = parcel.readInt().let { size ->
                        buildMap<String?, String?>(size) {
                            repeat(size) {
                                // Keys and values are read as nullable and the map is cast
                                // afterwards, so a null written into the parcel ends up inside a
                                // Map<String, String> unchecked.
                                put(parcel.readString(), parcel.readString())
                            }
                        }
                    } as Map<String, String>,
                )
            }

            override fun newArray(size: Int): Array<OzVideo?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * A document photo class
     * @property photoPath A path to a photo file
     * @property tag The [OzMediaTag] object that describes media purpose
     * @property additionalTags Additional tags describing media purpose
     * @property metaData A map of metadata of the media
     */
    data class OzDocumentPhoto(
        override val tag: OzMediaTag,
        val photoPath: String,
        override val additionalTags: List<String> = emptyList(),
        override var metaData: Map<String, String> = emptyMap()
    ) : OzAbstractMedia() {

        constructor(tag: OzMediaTag, photoPath: String, metaData: Map<String, String> = emptyMap())
                : this(tag, photoPath, emptyList(), metaData)

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            with(parcel) {
                writeString(tag.name)
                writeString(photoPath)
                writeStringList(additionalTags)
                writeInt(metaData.size)
                metaData.forEach { (key, value) ->
                    writeString(key)
                    writeString(value)
                }
            }
        }

        /**
         * Mirrors OzDocumentPhoto.writeToParcel: tag name, photoPath, tags, then metadata. There
         * is no hash field here, so adding one means changing both sides together.
         */
        companion object CREATOR : Parcelable.Creator<OzDocumentPhoto> {
            override fun createFromParcel(parcel: Parcel): OzDocumentPhoto {
                return OzDocumentPhoto(
                    tag = OzMediaTag.valueOf(parcel.readString()!!),
                    photoPath = parcel.readString()!!,
                    additionalTags = parcel.createStringArrayList()!!,
                    metaData = parcel.readInt().let { size ->
                        buildMap<String?, String?>(size) {
                            repeat(size) {
                                put(parcel.readString(), parcel.readString())
                            }
                        }
                    } as Map<String, String>,
                )
            }

            override fun newArray(size: Int): Array<OzDocumentPhoto?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * A shot set class
     * @property archivePath A path to an archive file with a set of shots
     * @property hash A hash of the media, computed as a SHA-256 digest value of the archive file
     * @property tag The [OzMediaTag] object that describes media purpose
     * @property additionalTags Additional tags describing media purpose
     * @property metaData A map of metadata of the media
     */
    data class OzShotSet(
        override val tag: OzMediaTag,
        val archivePath: String,
        override val additionalTags: List<String> = emptyList(),
        override val hash: String?,
        override var metaData: Map<String, String> = emptyMap(),
    ) : OzAbstractMedia() {

        constructor(tag: OzMediaTag, archivePath: String)
                : this(tag, archivePath, emptyList())

        /**
         * hash is fixed to null here, so a shot set built through this overload is never checked
         * by validate().
         */
        constructor(tag: OzMediaTag, archivePath: String, additionalTags: List<String>, metaData: Map<String, String> = emptyMap())
                : this(
            tag = tag,
            archivePath = archivePath,
            additionalTags = additionalTags,
            hash = null,
            metaData = metaData,
        )

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            with(parcel) {
                writeString(tag.name)
                writeString(archivePath)
                writeStringList(additionalTags)
                writeString(hash)
                writeInt(metaData.size)
                metaData.forEach { (key, value) ->
                    writeString(key)
                    writeString(value)
                }
            }
        }

        /**
         * Mirrors OzShotSet.writeToParcel: tag name, archivePath, tags, hash, then metadata.
         * Unlike OzDocumentPhoto, hash sits between tags and metadata.
         */
        companion object CREATOR : Parcelable.Creator<OzShotSet> {
            override fun createFromParcel(parcel: Parcel): OzShotSet {
                return OzShotSet(
                    tag = OzMediaTag.valueOf(parcel.readString()!!),
                    archivePath = parcel.readString()!!,
                    additionalTags = parcel.createStringArrayList()!!,
                    hash = parcel.readString(),
                    metaData = parcel.readInt().let { size ->
                        buildMap<String?, String?>(size) {
                            repeat(size) {
                                put(parcel.readString(), parcel.readString())
                            }
                        }
                    } as Map<String, String>,
                )
            }

            override fun newArray(size: Int): Array<OzShotSet?> {
                return arrayOfNulls(size)
            }
        }
    }

    companion object {
        /**
         * Packs the given bitmaps into an archive and wraps it as a shot set, or returns null if packing failed
         */
        @JvmStatic
        fun packShotSet(tag: OzMediaTag, bitmaps: List<Bitmap>): OzShotSet? {
            // Returns null when zipBitmaps gives no file, so callers must handle a failed pack.
            // The OzShotSet built here always has a null hash, so validate() passes for it without
            // digesting.
            return MediaFiles.zipBitmaps(OzLivenessSDK.requireContext, bitmaps)?.absolutePath?.let {
                OzShotSet(tag = tag, archivePath = it)
            }
        }
    }
}
