// Stand-in for androidx.core's AccessibilityViewCommand (androidx.core is an AAR that Maven can't put on a class path).
package androidx.core.view.accessibility;

import android.view.View;

public interface AccessibilityViewCommand {
    boolean perform(View view, CommandArguments arguments);

    abstract class CommandArguments {
    }
}
