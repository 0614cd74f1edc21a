/*
 * Meant to run off the main thread. It reads the picked document under the size cap and always
 * posts exactly one answer for the Flutter result to the main handler.
 */
package base;

import android.net.Uri;

import app.channel.FilePickerChannelHandler;
import app.util.RunnableDispatch;

import io.flutter.plugin.common.MethodChannel;

import java.util.Collections;
import java.util.Map;

/**
 * Reads the picked document off the main thread and answers the picker's call on the main thread.
 */
public final class UriReadTask implements Runnable {
    public final FilePickerChannelHandler handler;
    public final Uri uri;
    public final long maxBytes;
    public final MethodChannel.Result result;
    public final int kind;

    public UriReadTask(FilePickerChannelHandler handler, Uri uri, long maxBytes, MethodChannel.Result result, int kind) {
        this.handler = handler;
        this.uri = uri;
        this.maxBytes = maxBytes;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void run() {
        Map answer;
        try {
            answer = handler.readUriBytes(uri, maxBytes);
        } catch (Exception e) {
            // Any failure, whatever its type, becomes a map with error "read_failed", so the
            // caller always receives an answer.
            answer = Collections.singletonMap("error", "read_failed");
        }
        // The answer is posted rather than delivered here, because a Flutter method result is
        // answered on the platform's main thread.
        handler.mainHandler.post(new RunnableDispatch(result, 10, answer));
    }
}
