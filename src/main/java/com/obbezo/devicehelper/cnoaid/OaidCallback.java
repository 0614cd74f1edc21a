/*
 * OaidProvider.requestOaid always reports through onError, never onSuccess.
 */
package com.obbezo.devicehelper.cnoaid;

/**
 * Result of an OAID request.
 */
public interface OaidCallback {
    void onSuccess(String oaid);

    void onError(Exception e);
}
