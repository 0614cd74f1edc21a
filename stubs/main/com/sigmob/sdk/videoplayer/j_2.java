// Stand-in for an obfuscated video-player class of the bundled ad SDK; RunnableDispatch case 7 calls its static t(), which does nothing here.
package com.sigmob.sdk.videoplayer;

import android.media.MediaPlayer;

public class j_2 {
    public static void t(j_2 target, MediaPlayer player) {
    }
}
