/*
 * Base for model runners: each instance loads its model on a background thread from construction,
 * and infer waits on interpreterFuture.
 */
package liveness.models

import app.logging.Logger
import com.zenmebex.liveness.sdk.core.NativeLibWrapper
import org.tensorflow.lite.Interpreter
import java.util.concurrent.Executors

internal abstract class ModelRunner<I, O> {

    protected abstract val modelName: String

    internal abstract fun infer(input: I): O?

    protected open fun onModelLoaded(interpreter: Interpreter) {}

    /**
     * Submitted while the base constructor runs, so modelName and onModelLoaded may be called
     * before subclass fields are initialized.
     */
    val interpreterFuture = Executors.newSingleThreadExecutor().submit<Interpreter> {
        loadInterpreter(this)
    }

    companion object {
        fun loadInterpreter(runner: ModelRunner<*, *>): Interpreter? {
            return runCatching {
                // Loads modelName plus .enc, e.g. steve_0006.tflite.enc; failures are logged and
                // give null.
                return@runCatching NativeLibWrapper.loadModel("${runner.modelName}.enc")
            }.onFailure {
                Logger.logMessage(
                    "OzLivenessSDK",
                    (it.message ?: "") + "\n" + it.stackTrace.joinToString("\n"),
                )
            }.onSuccess {
                runner.onModelLoaded(it)
            }.getOrNull()
        }
    }
}
