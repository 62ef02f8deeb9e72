package liveness.models

import android.content.Context
import android.graphics.Bitmap
import android.util.Size
import app.gesture.InferenceOutput
import app.gesture.OutputInfo
import app.podium.PodiumRules
import org.tensorflow.lite.DataType
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.support.image.ImageProcessor
import org.tensorflow.lite.support.image.TensorImage
import org.tensorflow.lite.support.image.ops.ResizeOp
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

/**
 * Object detector for the podium model
 *
 * Input: image resized to the model's input size, at float32
 *
 * Output: multiple configurations
 */
internal class PodiumDetector(
    private val context: Context,
) : ModelRunner<TensorImage, Map<String, InferenceOutput>>() {

    override val modelName: String
        get() = "podium.tflite"
    /**
     * The model's input shape as Size(width, height), set by onModelLoaded on the loader thread,
     * which may run before this class's own initializers; so it has no initializer to overwrite it,
     * and is read only once the model has loaded.
     */
    internal lateinit var inputSize: Size

    private val outputInfoFuture: Future<Map<String, OutputInfo>?> =
        Executors.newSingleThreadExecutor().submit<Map<String, OutputInfo>?> {
            loadOutputInfo(this)
        }

    fun detect(data: Bitmap): Map<String, InferenceOutput> {
        // Without a loaded model there is no input size, and infer would answer an empty map.
        runCatching { interpreterFuture.get(5, TimeUnit.SECONDS) }.getOrNull() ?: return emptyMap()
        // ResizeOp takes height first, then width.
        val imageProcessor = ImageProcessor.Builder().add(
            ResizeOp(
                inputSize.height,
                inputSize.width,
                ResizeOp.ResizeMethod.BILINEAR,
            )
        ).build()
        val image = TensorImage(DataType.FLOAT32)
        image.load(data)
        val resizedImage = imageProcessor.process(image)
        return infer(resizedImage)
    }

    override fun infer(input: TensorImage): Map<String, InferenceOutput> {
        val runtimeInfos = runCatching {
            // A non-local return inside runCatching exits infer directly with an empty map when
            // the output layout or model is missing. A timeout throws instead and is caught by the
            // fold below.
            val infoMap = outputInfoFuture.get(5, TimeUnit.SECONDS) ?: return emptyMap()
            val interpreter = interpreterFuture.get(5, TimeUnit.SECONDS) ?: return emptyMap()

            // One fresh buffer per output tensor index, so results from earlier calls are never
            // reused.
            val runtimeOutputs = infoMap.values.associate { it.index to it.createBuffer() }

            var image = input
            // Only the height is checked; an image with the right height but a different width is
            // passed on unchanged.
            if (image.height != inputSize.height) {
                val h = TensorImage.createFrom(image, image.getDataType())
                val ip = ImageProcessor.Builder().add(
                    ResizeOp(
                        inputSize.height,
                        inputSize.width,
                        ResizeOp.ResizeMethod.BILINEAR,
                    )
                ).build()
                image = ip.process(h)
            }

            val rightShape = image.tensorBuffer.buffer
            interpreter.runForMultipleInputsOutputs(arrayOf(rightShape), runtimeOutputs)

            infoMap.mapNotNull {
                // Every index in infoMap was given a buffer above, so this lookup cannot miss.
                val execution = runtimeOutputs[it.value.index]!!
                // Outputs whose parseValue returns null are dropped from the result rather than
                // failing the whole call.
                it.value.parseValue(execution)?.let { r -> it.key to r }
            }.toMap()
        }
        // Any exception, such as a timeout or an interpreter error, yields an empty map.
        return runtimeInfos.fold(
            onSuccess = { it },
            onFailure = { emptyMap() },
        )
    }

    override fun onModelLoaded(interpreter: Interpreter) {
        super.onModelLoaded(interpreter)
        val shape = interpreter.getInputTensor(0).shape()
        // Input tensor shape is [batch, height, width, channels], so index 2 is the width and
        // index 1 is the height.
        inputSize = Size(shape[2], shape[1])
    }

    companion object {
        private fun loadOutputInfo(detector: PodiumDetector): Map<String, OutputInfo>? {
            return PodiumRules.loadModelMap(detector.context)
        }
    }
}
