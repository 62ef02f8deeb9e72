/*
 * Stand-in for the platform's PDF renderer: Robolectric has no PDF engine, and PdfRenderer's own code reaches
 * Android's libcore through the descriptor, which a JVM lacks. These shadows read the file through its descriptor,
 * count its page objects (/Type /Page, in file order), take each page's size from its /MediaBox (or the document's
 * first one, which the page tree hands down) and render a page plain white.
 */
package stubs.pdf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class PdfRendererShadows {
    private PdfRendererShadows() {}

    private static final Pattern OBJECT = Pattern.compile("\\d+\\s+\\d+\\s+obj\\b(.*?)\\bendobj", Pattern.DOTALL);
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s*\\]");

    @Implements(PdfRenderer.class)
    public static class ShadowPdfRenderer {
        @RealObject private PdfRenderer realRenderer;
        private ParcelFileDescriptor input;
        private final List<int[]> pageSizes = new ArrayList<>();

        @Implementation
        protected void __constructor__(ParcelFileDescriptor input) throws IOException {
            byte[] bytes = new FileInputStream(input.getFileDescriptor()).readAllBytes();
            String text = new String(bytes, StandardCharsets.ISO_8859_1);
            if (!text.startsWith("%PDF")) throw new IOException("file not in PDF format or corrupted");
            Matcher documentBox = MEDIA_BOX.matcher(text);
            int[] inherited = documentBox.find() ? size(documentBox) : null;
            for (Matcher object = OBJECT.matcher(text); object.find(); ) {
                if (!PAGE.matcher(object.group(1)).find()) continue;
                Matcher box = MEDIA_BOX.matcher(object.group(1));
                int[] size = box.find() ? size(box) : inherited;
                if (size == null) throw new IOException("page without /MediaBox");
                pageSizes.add(size);
            }
            this.input = input;
        }

        private static int[] size(Matcher box) {
            double width = Double.parseDouble(box.group(3)) - Double.parseDouble(box.group(1));
            double height = Double.parseDouble(box.group(4)) - Double.parseDouble(box.group(2));
            return new int[] {(int) Math.abs(width), (int) Math.abs(height)};
        }

        @Implementation
        protected int getPageCount() {
            return pageSizes.size();
        }

        @Implementation
        protected PdfRenderer.Page openPage(int index) {
            // Another open page is not refused here; the platform throws IllegalStateException
            // until that page is closed.
            if (index < 0 || index >= pageSizes.size()) throw new IllegalArgumentException("Invalid page index");
            return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                    ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
        }

        @Implementation
        protected void close() {
            try {
                input.close();
            } catch (IOException ignored) {
                // the platform closes its input quietly too
            }
        }
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private int width;
        private int height;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            int[] size = ((ShadowPdfRenderer) Shadow.extract(renderer)).pageSizes.get(index);
            width = size[0];
            height = size[1];
        }

        @Implementation
        protected int getWidth() {
            return width;
        }

        @Implementation
        protected int getHeight() {
            return height;
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            // Paints the whole bitmap white, ignoring the clip, transform and mode; the platform
            // draws the page's content inside the clip.
            destination.eraseColor(Color.WHITE);
        }

        @Implementation
        protected void close() {
        }
    }
}
