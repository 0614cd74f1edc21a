// Stand-in for the Flutter engine's io.flutter.embedding.engine.FlutterEngine: a messenger (DartExecutor), a
// platform view registry and the plugin registry with its activity attachment. No Dart code runs.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityControlSurface;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.platform.PlatformViewRegistryImpl;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PlatformViewRegistryImpl platformViewRegistry = new PlatformViewRegistryImpl();
    private final Plugins plugins;

    /**
     * Unlike Flutter's engine, which loads its native library and registers the generated plugins
     * by itself, this constructor starts with no plugins until add is called.
     */
    public FlutterEngine(Context context) {
        plugins = new Plugins(new FlutterPlugin.FlutterPluginBinding(this));
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PlatformViewRegistryImpl getPlatformViewRegistry() {
        return platformViewRegistry;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    public ActivityControlSurface getActivityControlSurface() {
        return plugins;
    }

    /**
     * Flutter's destroy also shuts down the Dart executor, the platform views and the native
     * engine; here only the plugins are detached and removed.
     */
    public void destroy() {
        plugins.detachFromActivity();
        plugins.removeAll();
    }

    private static final class Plugins implements PluginRegistry, ActivityControlSurface {
        private final Map<Class<? extends FlutterPlugin>, FlutterPlugin> registered = new LinkedHashMap<>();
        private final FlutterPlugin.FlutterPluginBinding binding;
        private ActivityPluginBinding activityBinding;
        private boolean changingConfigurations;

        Plugins(FlutterPlugin.FlutterPluginBinding binding) {
            this.binding = binding;
        }

        @Override
        public void add(FlutterPlugin plugin) {
            if (registered.containsKey(plugin.getClass())) {
                return;
            }
            registered.put(plugin.getClass(), plugin);
            plugin.onAttachedToEngine(binding);
            if (activityBinding != null && plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        }

        public void removeAll() {
            for (FlutterPlugin plugin : registered.values()) {
                plugin.onDetachedFromEngine(binding);
            }
            registered.clear();
        }

        @Override
        public void attachToActivity(Activity activity) {
            if (activityBinding != null) {
                detachFromActivity();
            }
            // This binding only hands back the activity; Flutter's binding also offers the
            // lifecycle and the result and permission listeners.
            activityBinding = () -> activity;
            for (FlutterPlugin plugin : registered.values()) {
                if (plugin instanceof ActivityAware) {
                    if (changingConfigurations) {
                        ((ActivityAware) plugin).onReattachedToActivityForConfigChanges(activityBinding);
                    } else {
                        ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
                    }
                }
            }
            changingConfigurations = false;
        }

        @Override
        public void detachFromActivityForConfigChanges() {
            if (activityBinding == null) {
                return;
            }
            changingConfigurations = true;
            for (FlutterPlugin plugin : registered.values()) {
                if (plugin instanceof ActivityAware) {
                    ((ActivityAware) plugin).onDetachedFromActivityForConfigChanges();
                }
            }
            activityBinding = null;
        }

        @Override
        public void detachFromActivity() {
            if (activityBinding == null) {
                return;
            }
            for (FlutterPlugin plugin : registered.values()) {
                if (plugin instanceof ActivityAware) {
                    ((ActivityAware) plugin).onDetachedFromActivity();
                }
            }
            activityBinding = null;
        }
    }
}
