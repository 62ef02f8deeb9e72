// Stand-in for the video compressor com.iceteck.silicompressorr.SiliCompressor, which no reachable registry serves.
// Only the member that PaycontrolPlugin calls; the work is handed on to media3's Transformer.
package com.iceteck.silicompressorr;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import androidx.media3.common.MediaItem;
import androidx.media3.effect.Presentation;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.DefaultEncoderFactory;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.Transformer;
import androidx.media3.transformer.VideoEncoderSettings;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

public final class SiliCompressor {
    private final Context context;

    private SiliCompressor(Context context) {
        this.context = context.getApplicationContext();
    }

    public static SiliCompressor with(Context context) {
        return new SiliCompressor(context);
    }

    /**
     * Re-encodes the video at videoFilePath into a new MP4 in destinationDir and returns its path. It blocks until
     * done, so it is called off the main thread. The picture keeps its aspect ratio, its short side scaled to the
     * short side of outWidth x outHeight; a bitrate of 0 leaves the bitrate to the encoder.
     */
    public String compressVideo(String videoFilePath, String destinationDir, int outWidth, int outHeight, int bitrate)
            throws IOException {
        File out = new File(destinationDir, "VIDEO_" + System.currentTimeMillis() + ".mp4");
        VideoEncoderSettings.Builder settings = new VideoEncoderSettings.Builder();
        if (bitrate > 0) settings.setBitrate(bitrate);
        EditedMediaItem item = new EditedMediaItem.Builder(MediaItem.fromUri(Uri.fromFile(new File(videoFilePath))))
            .setEffects(new Effects(Collections.emptyList(),
                Collections.singletonList(Presentation.createForShortSide(Math.min(outWidth, outHeight)))))
            .build();
        CountDownLatch done = new CountDownLatch(1);
        ExportException[] failure = new ExportException[1];
        // Transformer is driven from a thread with a Looper; this one lives for the one export.
        HandlerThread thread = new HandlerThread("SiliCompressor");
        thread.start();
        try {
            new Handler(thread.getLooper()).post(() -> new Transformer.Builder(context)
                .setLooper(thread.getLooper())
                .setEncoderFactory(new DefaultEncoderFactory.Builder(context)
                    .setRequestedVideoEncoderSettings(settings.build()).build())
                .addListener(new Transformer.Listener() {
                    @Override
                    public void onCompleted(Composition composition, ExportResult result) {
                        done.countDown();
                    }

                    @Override
                    public void onError(Composition composition, ExportResult result, ExportException e) {
                        failure[0] = e;
                        done.countDown();
                    }
                })
                .build()
                .start(item, out.getAbsolutePath()));
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        } finally {
            thread.quitSafely();
        }
        if (failure[0] != null) throw new IOException("Video compression failed", failure[0]);
        return out.getAbsolutePath();
    }
}
