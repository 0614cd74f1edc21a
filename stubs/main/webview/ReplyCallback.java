// Stand-in for the webview_flutter_android plugin's ignore-reply callback: whatever Dart answers, it returns Unit.
package webview;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ReplyCallback implements Function1<Object, Unit> {
    public ReplyCallback(int kind) {
    }

    @Override
    public Unit invoke(Object reply) {
        return Unit.INSTANCE;
    }
}
