// Stand-in for an obfuscated class of the bundled ad SDK; RunnableDispatch case 3 calls its static b(), which does nothing here.
package com.sigmob.sdk.base.utils;

import android.view.View;
import android.view.ViewGroup;

public class x_2 {
    public static void b(ViewGroup parent, View child) {
    }
}
