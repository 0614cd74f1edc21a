/*
 * Runnable whose kind picks its behaviour: kind 0 is an empty task, and any other value loads
 * EmojiCompat inside a trace section when an instance is configured.
 */
package app.image.task;

import android.os.Trace;

import androidx.emoji2.text.EmojiCompat;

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
                    Trace.beginSection("EmojiCompat.EmojiCompatInitializer.run");
                    // Without this check EmojiCompat.get throws when no instance has been
                    // configured.
                    if (EmojiCompat.isConfigured()) {
                        EmojiCompat.get().load();
                    }
                } finally {
                    Trace.endSection();
                }
                return;
        }
    }
}
