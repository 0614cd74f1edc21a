// Stand-in for AndroidX's androidx.emoji2.text.EmojiCompat (an AAR): the configured instance and its load state;
// load() starts loading, the emoji font itself is not fetched.
package androidx.emoji2.text;

public class EmojiCompat {
    public static final int LOAD_STATE_LOADING = 0;
    public static final int LOAD_STATE_SUCCEEDED = 1;
    public static final int LOAD_STATE_DEFAULT = 3;
    private static volatile EmojiCompat instance;
    private int loadState = LOAD_STATE_DEFAULT;

    public static boolean isConfigured() {
        return instance != null;
    }

    public static EmojiCompat get() {
        EmojiCompat current = instance;
        if (current == null) {
            throw new IllegalStateException("EmojiCompat is not initialized.");
        }
        return current;
    }

    public static EmojiCompat reset(EmojiCompat emojiCompat) {
        instance = emojiCompat;
        return emojiCompat;
    }

    public void load() {
        if (loadState != LOAD_STATE_LOADING && loadState != LOAD_STATE_SUCCEEDED) {
            loadState = LOAD_STATE_LOADING;
        }
    }

    public int getLoadState() {
        return loadState;
    }
}
