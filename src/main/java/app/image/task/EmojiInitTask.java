package app.image.task;

import android.os.Trace;

import emoji.EmojiManager;

import java.lang.reflect.Method;

import trace.TraceSupport;

public final class EmojiInitTask implements Runnable {
    public final int kind;

    public EmojiInitTask(int kind) {
        this.kind = kind;
    }

    private final void noop() {}

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // kind 0 does nothing
                return;
            default:
                try {
                    Method withdeep = TraceSupport.tagMethod;
                    Trace.beginSection("EmojiCompat.EmojiCompatInitializer.run");
                    if ((EmojiManager.instance != null ? 1 : 0) != 0) {
                        EmojiManager.get().load();
                    }
                } finally {
                    Method withdeep2 = TraceSupport.tagMethod;
                    Trace.endSection();
                }
                return;
        }
    }
}
