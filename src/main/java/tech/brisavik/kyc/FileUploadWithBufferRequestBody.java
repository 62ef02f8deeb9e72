/*
 * Request body that streams an in-memory byte array into an OkHttp sink in reads of up to 512
 * bytes. It flushes after each read and reports the running byte total to a progress listener. The
 * media type is guessed from the file name's extension, and the declared length is the array
 * length.
 */
package tech.brisavik.kyc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLConnection;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

class FileUploadWithBufferRequestBody extends RequestBody {
    /**
     * This is the upper bound per read, so a 1300-byte array takes at least three reads, with the
     * listener seeing a growing total that ends at 1300.
     */
    private static final int SEGMENT_SIZE = 512;
    private final String contentType;
    private final ProgressListener listener;
    private final byte[] data;

    public FileUploadWithBufferRequestBody(byte[] data, String fileName, ProgressListener listener) {
        this.data = data;
        // This is null when the name's extension is not recognized.
        contentType = URLConnection.guessContentTypeFromName(fileName);
        this.listener = listener;
    }

    @Override
    public long contentLength() {
        return data.length;
    }

    @Override
    public MediaType contentType() {
        // A null content type makes contentType() return null, so the part is sent
        // without a media type.
        return contentType == null ? null : MediaType.parse(contentType);
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        ByteArrayInputStream in = null;
        Source source = null;
        try {
            in = new ByteArrayInputStream(data);
            source = Okio.source(in);
            long total = 0;
            long read;
            // read returns -1 once the array is exhausted. Flushing each chunk means the reported
            // total counts bytes passed on from the sink's buffer, not just buffered.
            while ((read = source.read(sink.buffer(), SEGMENT_SIZE)) != -1) {
                total += read;
                sink.flush();
                listener.transferred(total);
            }
        } finally {
            Util.closeQuietly(source);
            if (source != null) {
                Util.closeQuietly(source);
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger.e("FileUploadWithBufferRequestBody", "Failed to close input stream", e);
                }
            }
        }
    }

    /**
     * The method has an empty default, so implementers override it only when they want progress.
     */
    public interface ProgressListener {
        default void transferred(long num) {
        }
    }
}
