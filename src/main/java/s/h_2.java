package s;

/**
 * Outlined string concatenation.
 */
public final class h_2 {
    private h_2() {
    }

    public static String a(String first, String second) {
        return first + second;
    }
}
