// Stand-in for an obfuscated class of the bundled ad SDK (com.sigmob.sdk.base); RunnableDispatch case 2 passes it.
package com.sigmob.sdk.base;

public class p_2 {
}
