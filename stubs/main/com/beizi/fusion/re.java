// Stand-in for an obfuscated class of the bundled ad SDK (com.beizi.fusion); RunnableDispatch case 1 names its nested type.
package com.beizi.fusion;

public class re {
    public static class a_2 {
    }
}
