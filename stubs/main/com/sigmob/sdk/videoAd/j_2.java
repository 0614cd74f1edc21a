// Stand-in for an obfuscated video-ad class of the bundled ad SDK; RunnableDispatch case 6 calls its static b0(), which does nothing here.
package com.sigmob.sdk.videoAd;

import android.graphics.Bitmap;

public class j_2 {
    public static void b0(j_2 target, Bitmap bitmap) {
    }
}
