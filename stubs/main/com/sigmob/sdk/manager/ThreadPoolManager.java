// Stand-in for the ad SDK's ThreadPoolManager (the SDK can't be had): one shared cached pool of daemon threads.
package com.sigmob.sdk.manager;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class ThreadPoolManager {
    private static final Executor EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "sigmob-pool");
        t.setDaemon(true);
        return t;
    });

    private ThreadPoolManager() {
    }

    public static Executor getExecutor() {
        return EXECUTOR;
    }
}
