/*
 * Stand-in for TensorFlow Lite's Interpreter (org.tensorflow:tensorflow-lite), whose runtime ships native code for
 * Android only, running the liveness SDK's three models, whose weights (encrypted assets) can't be had either.
 * No model runs here: for each frame it reports outputs computed plainly from that frame's pixels, in the shapes the
 * SDK reads. The model is named by the buffer it is built from (stubs/native/oz_native.c decryptAsset passes the
 * asset's name). The "face" is the frame's bright region: the pixels whose luminance is over 128.
 * - podium.tflite, input [1, 320, 240, 3] float RGB 0..255 (assets/podium.tflite.json names the outputs):
 *   0 face box [1, 4] int (left, top, right, bottom; all 0 without a face), 1 six landmarks [1, 6, 2] int (eyes, nose,
 *   mouth corners, chin at fixed places in the box), 2 face confidence [1] float (1 with a face, else 0),
 *   3 brightness [1] float (the frame's mean luminance, 0..1), 4 smile [1] float (the share of bright pixels in the
 *   box's lower third, whose width a wide mouth fills), 5 eyes open [1] float (the same in the box's upper half).
 * - alita (liveness score), input [1, 240, 320, 3] bytes: output [4] float, the first the spoofing score, 1 minus the
 *   frame's luminance spread (a flat frame scores 1).
 * - steve (face match), input [2, 112, 112, 3] float: output [1] float, 1 minus the mean absolute difference of the
 *   two faces' pixels over 255.
 */
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class Interpreter {
    private final String model;

    /**
     * The buffer's bytes are read as the model's name, where TensorFlow Lite parses them as a
     * model; the buffer's position is kept.
     */
    public Interpreter(ByteBuffer modelBuffer) {
        byte[] name = new byte[modelBuffer.remaining()];
        modelBuffer.duplicate().get(name);
        model = new String(name, StandardCharsets.UTF_8);
    }

    public Tensor getInputTensor(int index) {
        int[] shape = model.startsWith("podium") ? new int[] {1, 320, 240, 3}
                : model.startsWith("steve") ? new int[] {2, 112, 112, 3} : new int[] {1, 240, 320, 3};
        return new Tensor() {
            @Override public DataType dataType() { return model.startsWith("alita") ? DataType.UINT8 : DataType.FLOAT32; }
            @Override public int numDimensions() { return shape.length; }
            @Override public int numBytes() { return numElements() * dataType().byteSize(); }
            @Override public int numElements() { return shape[0] * shape[1] * shape[2] * shape[3]; }
            @Override public int[] shape() { return shape.clone(); }
            @Override public int[] shapeSignature() { return shape.clone(); }
            @Override public int index() { return index; }
            @Override public String name() { return "input"; }
            @Override public QuantizationParams quantizationParams() { return new QuantizationParams(0f, 0); }
            // Empty here; TensorFlow Lite gives a read-only view of the tensor's data.
            @Override public ByteBuffer asReadOnlyBuffer() { return ByteBuffer.allocate(0).asReadOnlyBuffer(); }
        };
    }

    /**
     * Fills only the first output element from the pixels; TensorFlow Lite runs the model and
     * fills the whole output.
     */
    public void run(Object input, Object output) {
        if (model.startsWith("steve")) {
            float[][][][] faces = (float[][][][]) input;
            double diff = 0;
            int n = 0;
            for (int y = 0; y < faces[0].length; y++) {
                for (int x = 0; x < faces[0][y].length; x++) {
                    for (int c = 0; c < 3; c++, n++) diff += Math.abs(faces[0][y][x][c] - faces[1][y][x][c]);
                }
            }
            ((float[]) output)[0] = (float) (1 - diff / n / 255);
        } else {
            byte[][][] frame = ((byte[][][][]) input)[0];
            double sum = 0;
            double squares = 0;
            int n = 0;
            for (byte[][] row : frame) {
                for (byte[] p : row) {
                    double l = luminance(p[0] & 0xff, p[1] & 0xff, p[2] & 0xff) / 255;
                    sum += l;
                    squares += l * l;
                    n++;
                }
            }
            double mean = sum / n;
            float spread = (float) Math.min(1, 2 * Math.sqrt(Math.max(0, squares / n - mean * mean)));
            ((FloatBuffer) output).put(0, 1 - spread);
        }
    }

    /** The podium model: inputs[0] is the frame as a float32 buffer; outputs are filled by index. */
    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        FloatBuffer frame = ((ByteBuffer) inputs[0]).duplicate().order(ByteOrder.nativeOrder()).rewind().asFloatBuffer();
        int height = 320;
        int width = 240;
        boolean[][] bright = new boolean[height][width];
        int left = width, top = height, right = -1, bottom = -1;
        double sum = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = (y * width + x) * 3;
                double l = luminance(frame.get(i), frame.get(i + 1), frame.get(i + 2));
                sum += l / 255;
                if (l > 128) {
                    bright[y][x] = true;
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        boolean face = right >= 0;
        int w = face ? right - left : 0;
        int h = face ? bottom - top : 0;
        int[] box = face ? new int[] {left, top, right, bottom} : new int[4];
        float[][] places = {{.3f, .35f}, {.7f, .35f}, {.5f, .55f}, {.35f, .75f}, {.65f, .75f}, {.5f, 1f}};
        int[][] landmarks = new int[6][2];
        for (int k = 0; k < 6; k++) {
            landmarks[k][0] = face ? left + Math.round(places[k][0] * w) : 0;
            landmarks[k][1] = face ? top + Math.round(places[k][1] * h) : 0;
        }
        float[] values = {face ? 1 : 0, (float) (sum / (width * height)),
                share(bright, face, left, right, top + 2 * h / 3, bottom), share(bright, face, left, right, top, top + h / 2)};
        outputs.forEach((index, buffer) -> {
            if (index == 0) System.arraycopy(box, 0, ((int[][]) buffer)[0], 0, 4);
            else if (index == 1) ((int[][][]) buffer)[0] = landmarks;
            else if (index - 2 < values.length) ((float[]) buffer)[0] = values[index - 2];
        });
    }

    private static float share(boolean[][] bright, boolean face, int left, int right, int from, int to) {
        if (!face) return 0;
        int count = 0;
        for (int y = from; y <= to; y++) {
            for (int x = left; x <= right; x++) if (bright[y][x]) count++;
        }
        return (float) count / ((right - left + 1) * (to - from + 1));
    }

    private static double luminance(double r, double g, double b) {
        return 0.299 * r + 0.587 * g + 0.114 * b;
    }
}
