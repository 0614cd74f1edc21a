// Stand-in for the webview_flutter_android plugin's instance manager: identity map from host objects to pigeon ids (from 65536).
package webview;

import java.util.IdentityHashMap;
import java.util.Map;

public final class InstanceManager {
    private final Map<Object, Long> ids = new IdentityHashMap<>();
    private long nextId = 65536;

    public synchronized long addHostCreatedInstance(Object instance) {
        Long id = ids.get(instance);
        if (id == null) {
            id = nextId++;
            ids.put(instance, id);
        }
        return id;
    }

    public synchronized boolean containsInstance(Object instance) {
        return ids.containsKey(instance);
    }

    public synchronized Long getIdentifierForStrongReference(Object instance) {
        return ids.get(instance);
    }
}
