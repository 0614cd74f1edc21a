package com.obbezo.devicehelper.cnoaid;

/**
 * Listener passed to OaidProvider.initSdk.
 */
public interface InitCallback {
}
