// Stand-in for AndroidX's androidx.collection.SparseArrayCompat: the real one (androidx.collection 1.1.0, on the
// class path) keeps these fields private, so this class exposes the fields and reads that its callers use. Nothing
// here deletes, so no slot is ever marked dirty for compaction.
package containers;

public class SparseStore {
    public int[] keys = new int[10];
    public Object[] values = new Object[10];
    public int count;
    public boolean dirty;

    /**
     * Unlike SparseArrayCompat, this never compacts first when dirty is set.
     */
    public int size() {
        return count;
    }

    public Object valueAt(int index) {
        return values[index];
    }
}
