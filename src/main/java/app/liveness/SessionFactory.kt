/*
 * Constructs a new LivenessSession from a context, configuration and action, exposing the
 * constructor as a three-argument function object.
 */
package app.liveness

import android.content.Context
import analysis.flow.LivenessSession
import com.zenmebex.liveness.sdk.core.model.OzAction
import com.zenmebex.liveness.sdk.customization.OzConfig

internal object SessionFactory : (Context, OzConfig, OzAction) -> LivenessSession {
    override fun invoke(context: Context, config: OzConfig, action: OzAction): LivenessSession =
        LivenessSession(context, config, action)
}
