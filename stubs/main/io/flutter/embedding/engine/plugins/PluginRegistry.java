// Stand-in for the Flutter engine's io.flutter.embedding.engine.plugins.PluginRegistry (the engine can't be had here).
package io.flutter.embedding.engine.plugins;

public interface PluginRegistry {
    void add(FlutterPlugin plugin);
}
