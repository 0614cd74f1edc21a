// Stand-in for AndroidX's androidx.lifecycle.ViewModelStoreOwner (an AAR): whatever holds a ViewModelStore.
package androidx.lifecycle;

public interface ViewModelStoreOwner {
    ViewModelStore getViewModelStore();
}
