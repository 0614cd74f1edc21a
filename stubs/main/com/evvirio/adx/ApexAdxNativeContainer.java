// Stand-in for the ad SDK's com.evvirio.adx.ApexAdxNativeContainer (the SDK can't be had here): the native ad's frame.
package com.evvirio.adx;

import android.content.Context;
import android.widget.FrameLayout;

public class ApexAdxNativeContainer extends FrameLayout {
    public ApexAdxNativeContainer(Context context) {
        super(context);
    }
}
