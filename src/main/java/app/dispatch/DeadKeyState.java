/*
 * Holds at most one pending dead-key accent between key presses and folds it into the next
 * ordinary character, using Android's KeyCharacterMap combining rules.
 */
package app.dispatch;

import android.view.KeyCharacterMap;

public final class DeadKeyState {
    public int pendingDeadKey = 0;

    public DeadKeyState() {
    }

    public DeadKeyState(int pendingDeadKey) {
        this.pendingDeadKey = pendingDeadKey;
    }

    public Character combine(int ch) {
        int base = this.pendingDeadKey;
        // A set COMBINING_ACCENT bit marks a dead key: its accent is stored, or merged with one
        // already pending, and nothing is combined yet.
        boolean isDead = (ch & KeyCharacterMap.COMBINING_ACCENT) != 0;
        if (isDead) {
            int rawCharacter = ch & KeyCharacterMap.COMBINING_ACCENT_MASK;
            if (base != 0) {
                this.pendingDeadKey = KeyCharacterMap.getDeadChar(base, rawCharacter);
            } else {
                this.pendingDeadKey = rawCharacter;
            }
        } else if (base != 0) {
            // A zero result means no combined form exists, so the plain character is kept; the
            // pending accent is cleared either way.
            int combined = KeyCharacterMap.getDeadChar(base, ch);
            if (combined > 0) {
                ch = combined;
            }
            this.pendingDeadKey = 0;
        }
        return (char) ch;
    }
}
