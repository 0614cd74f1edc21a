// Stand-in for an obfuscated MRAID class of the bundled ad SDK; RunnableDispatch case 5 calls its static j(), which does nothing here.
package com.sigmob.sdk.mraid;

import android.content.Context;

public class h_2 {
    public static void j(h_2 target, Context context) {
    }
}
