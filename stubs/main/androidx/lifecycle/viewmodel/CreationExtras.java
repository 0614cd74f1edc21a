// Stand-in for AndroidX's androidx.lifecycle.viewmodel.CreationExtras (an AAR): extra arguments for a view-model
// factory; Empty holds none.
package androidx.lifecycle.viewmodel;

public abstract class CreationExtras {
    public static final class Empty extends CreationExtras {
        public static final Empty INSTANCE = new Empty();

        private Empty() {
        }
    }
}
