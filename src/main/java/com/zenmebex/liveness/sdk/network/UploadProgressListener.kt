/*
 * Turns a single progress value into a two-argument callback, passing the current value of the
 * shared media upload counter first.
 */
package com.zenmebex.liveness.sdk.network

import kotlin.jvm.internal.Ref

internal class UploadProgressListener(
    private val uploadListener: ((Int, Int) -> Unit)?,
    private val mediaUploadCount : Ref.IntRef
): (Int) -> Unit{
    override fun invoke(progress: Int) {
        uploadListener?.invoke(mediaUploadCount.element, progress)
    }
}
