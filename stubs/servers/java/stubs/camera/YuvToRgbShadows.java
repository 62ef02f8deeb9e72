/*
 * Stand-in for the device's RenderScript YUV-to-RGB intrinsic: Robolectric creates RenderScript objects but runs no
 * script, so these shadows keep an Allocation's bytes and convert the NV21 input to ARGB pixels (BT.601), which
 * copyTo writes into the bitmap.
 */
package stubs.camera;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

public final class YuvToRgbShadows {
    private YuvToRgbShadows() {}

    @Implements(Allocation.class)
    public static class ShadowAllocation {
        byte[] bytes;
        int[] pixels;

        @Implementation
        protected void copyFrom(byte[] data) {
            bytes = data.clone();
        }

        @Implementation
        protected void copyTo(Bitmap bitmap) {
            // Until forEach has run, copyTo leaves the bitmap unchanged, where a real Allocation
            // copies its contents into it.
            if (pixels != null) {
                bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            }
        }
    }

    @Implements(ScriptIntrinsicYuvToRGB.class)
    public static class ShadowScriptIntrinsicYuvToRGB {
        private Allocation input;

        @Implementation
        protected void setInput(Allocation allocation) {
            input = allocation;
        }

        @Implementation
        protected void forEach(Allocation output) {
            byte[] nv21 = ((ShadowAllocation) Shadow.extract(input)).bytes;
            int width = output.getType().getX();
            int height = output.getType().getY();
            int[] pixels = new int[width * height];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int chroma = width * height + (row / 2) * width + (col & ~1);
                    int y = (nv21[row * width + col] & 0xff) - 16;
                    int v = (nv21[chroma] & 0xff) - 128;
                    int u = (nv21[chroma + 1] & 0xff) - 128;
                    int r = clamp((298 * y + 409 * v + 128) >> 8);
                    int g = clamp((298 * y - 100 * u - 208 * v + 128) >> 8);
                    int b = clamp((298 * y + 516 * u + 128) >> 8);
                    pixels[row * width + col] = 0xff000000 | r << 16 | g << 8 | b;
                }
            }
            ((ShadowAllocation) Shadow.extract(output)).pixels = pixels;
        }
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
