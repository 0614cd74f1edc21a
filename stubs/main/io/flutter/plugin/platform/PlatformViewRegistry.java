// Stand-in for the Flutter engine's io.flutter.plugin.platform.PlatformViewRegistry (the engine can't be had here).
package io.flutter.plugin.platform;

public interface PlatformViewRegistry {
    boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory);
}
