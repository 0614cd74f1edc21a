// Stand-in for the webview_flutter_android plugin's pigeon proxy registrar: its messenger, instance manager and codec
// (known instances go out as their ids, then io.flutter's JSONMessageCodec; a JSON array reply comes back as a List).
package webview;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.JSONMessageCodec;
import io.flutter.plugin.common.MessageCodec;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public final class ProxyRegistrar {
    public final BinaryMessenger messenger;
    public final InstanceManager instanceManager = new InstanceManager();

    public ProxyRegistrar(BinaryMessenger messenger) {
        this.messenger = messenger;
    }

    public MessageCodec<Object> codec() {
        // Pigeon's codecs extend StandardMessageCodec and write binary, whereas this one sends
        // JSON text and swaps only top-level list items for their ids.
        return new MessageCodec<Object>() {
            @Override
            public ByteBuffer encodeMessage(Object message) {
                if (message instanceof List) {
                    List<Object> out = new ArrayList<>();
                    for (Object item : (List<?>) message) {
                        Long id = item == null ? null : instanceManager.getIdentifierForStrongReference(item);
                        out.add(id != null ? id : item);
                    }
                    message = out;
                }
                return JSONMessageCodec.INSTANCE.encodeMessage(message);
            }

            @Override
            public Object decodeMessage(ByteBuffer message) {
                Object value = JSONMessageCodec.INSTANCE.decodeMessage(message);
                if (value instanceof JSONArray) {
                    JSONArray array = (JSONArray) value;
                    List<Object> list = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        list.add(array.isNull(i) ? null : array.opt(i));
                    }
                    return list;
                }
                return value;
            }
        };
    }
}
