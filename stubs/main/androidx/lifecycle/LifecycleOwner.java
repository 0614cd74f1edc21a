// Stand-in for AndroidX's androidx.lifecycle.LifecycleOwner (not on Maven Central): the host type that a loader
// manager keeps. Its callers use only its class and identity.
package androidx.lifecycle;

public interface LifecycleOwner {
}
