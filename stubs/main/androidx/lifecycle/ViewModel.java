// Stand-in for AndroidX's androidx.lifecycle.ViewModel (an AAR): a model that its store clears once.
package androidx.lifecycle;

public abstract class ViewModel {
    protected void onCleared() {
    }

    final void clear() {
        onCleared();
    }
}
