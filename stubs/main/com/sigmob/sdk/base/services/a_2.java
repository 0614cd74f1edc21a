// Stand-in for an obfuscated class of the bundled ad SDK; RunnableDispatch case 2 calls its static b(), which does nothing here.
package com.sigmob.sdk.base.services;

import android.content.Context;

import com.sigmob.sdk.base.p_2;

public class a_2 {
    public static void b(p_2 target, Context context) {
    }
}
