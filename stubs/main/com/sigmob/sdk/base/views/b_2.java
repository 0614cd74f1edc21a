// Stand-in for an obfuscated view class of the bundled ad SDK; RunnableDispatch case 4 calls its static a(), which does nothing here.
package com.sigmob.sdk.base.views;

public class b_2 {
    public static void a(b_2 target, String value) {
    }
}
