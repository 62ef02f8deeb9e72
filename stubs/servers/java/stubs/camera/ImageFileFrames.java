/*
 * Stand-in for the camera device's frames: Robolectric's Camera2 opens a camera and a capture session but delivers no
 * frames, so this reads an image file (PNG or JPEG, through javax.imageio) and hands it on as the YUV_420_888 Image
 * a camera's ImageReader gives (a full luma plane and two quarter-size chroma planes, BT.601).
 */
package stubs.camera;

import android.graphics.ImageFormat;
import android.media.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import javax.imageio.ImageIO;

public final class ImageFileFrames {
    private ImageFileFrames() {}

    /** The file's pixels as one camera frame taken at timestampNs. */
    public static Image frame(File file, long timestampNs) throws IOException {
        BufferedImage picture = ImageIO.read(file);
        int width = picture.getWidth() & ~1;
        int height = picture.getHeight() & ~1;
        ByteBuffer y = ByteBuffer.allocateDirect(width * height);
        ByteBuffer u = ByteBuffer.allocateDirect(width * height / 4);
        ByteBuffer v = ByteBuffer.allocateDirect(width * height / 4);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int rgb = picture.getRGB(col, row);
                int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
                y.put((byte) clamp((66 * r + 129 * g + 25 * b + 128 >> 8) + 16));
                if (row % 2 == 0 && col % 2 == 0) {
                    u.put((byte) clamp((-38 * r - 74 * g + 112 * b + 128 >> 8) + 128));
                    v.put((byte) clamp((112 * r - 94 * g - 18 * b + 128 >> 8) + 128));
                }
            }
        }
        Image.Plane[] planes = {plane(y, width), plane(u, width / 2), plane(v, width / 2)};
        return new Image() {
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return width; }
            @Override public int getHeight() { return height; }
            @Override public long getTimestamp() { return timestampNs; }
            @Override public Plane[] getPlanes() { return planes; }
            // After close, getPlanes still returns the planes here; a camera Image throws
            // IllegalStateException once closed.
            @Override public void close() { mIsImageValid = false; }
            public int getTransform() { return 0; }
            public int getScalingMode() { return 0; }
            { mIsImageValid = true; }
        };
    }

    private static Image.Plane plane(ByteBuffer bytes, int rowStride) {
        bytes.rewind();
        return new Image.Plane() {
            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return 1; }
            @Override public ByteBuffer getBuffer() { return bytes; }
        };
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
