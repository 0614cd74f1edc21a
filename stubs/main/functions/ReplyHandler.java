// Stand-in for the webview_flutter_android plugin's pigeon reply adapter: turns Dart's reply into Unit or a ChannelError for the callback.
package functions;

import io.flutter.plugin.common.BasicMessageChannel;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import webview.ChannelError;

public final class ReplyHandler implements BasicMessageChannel.Reply<Object> {
    public final Function1 callback;

    public ReplyHandler(int kind, Function1 callback) {
        this.callback = callback;
    }

    @Override
    public void reply(Object reply) {
        if (reply instanceof List) {
            List<?> list = (List<?>) reply;
            if (list.size() >= 2) {
                callback.invoke(new ChannelError((String) list.get(0), (String) list.get(1), list.size() > 2 ? list.get(2) : null));
            } else {
                callback.invoke(Unit.INSTANCE);
            }
        } else if (reply == null) {
            callback.invoke(new ChannelError("channel-error", "Unable to establish connection on channel.", ""));
        }
    }
}
