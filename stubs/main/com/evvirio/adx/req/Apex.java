// Stand-in for the ad SDK's com.evvirio.adx.req.Apex (the SDK can't be had here): the SDK's user id, made once a process.
package com.evvirio.adx.req;

import java.util.UUID;

public final class Apex {
    private static final String USER_ID = UUID.randomUUID().toString();

    private Apex() {
    }

    public static String getUserId() {
        return USER_ID;
    }
}
