// Stand-in for an AndroidX fragment-manager class (androidx.fragment is an AAR): only MainActivity's field type.
package androidx.fragment.app;

public class p0_2 {
}
