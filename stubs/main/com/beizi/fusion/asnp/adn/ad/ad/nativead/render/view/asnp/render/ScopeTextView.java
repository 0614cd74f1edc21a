// Stand-in for the bundled ad SDK's ScopeTextView; RunnableDispatch case 1 calls its static b(), which does nothing here.
package com.beizi.fusion.asnp.adn.ad.ad.nativead.render.view.asnp.render;

import com.beizi.fusion.re;

public class ScopeTextView {
    public static void b(ScopeTextView view, re.a_2 value) {
    }
}
