/*
 * Bridges the Activity Result API to the SDK: a list of actions becomes the SDK's start intent,
 * and the returned result code plus intent becomes a LivenessResult. Codes 13 and 12 get their own
 * objects, and every other non-OK code is kept as Error with the intent's error text.
 */
package com.zenmebex.liveness.sdk.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import com.zenmebex.liveness.sdk.core.model.OzAction

class LivenessResultContract : ActivityResultContract<List<OzAction>, LivenessResult>() {

    override fun createIntent(context: Context, actions: List<OzAction>): Intent {
        return OzLivenessSDK.createStartIntent(actions)
    }

    override fun parseResult(resultCode: Int, intent: Intent?): LivenessResult {
        return when (resultCode) {
            Activity.RESULT_OK -> {
                // An empty or missing media list is turned into null, so Success never carries an
                // empty list.
                LivenessResult.Success(OzLivenessSDK.getResultFromIntent(intent).takeIf { !it.isNullOrEmpty() })
            }
            OzLivenessResultCode.USER_CLOSED_LIVENESS -> LivenessResult.UserClosed
            OzLivenessResultCode.FACE_ALIGNMENT_TIMEOUT -> LivenessResult.Timeout
            else -> LivenessResult.Error(resultCode, OzLivenessSDK.getErrorFromIntent(intent))
        }
    }
}
