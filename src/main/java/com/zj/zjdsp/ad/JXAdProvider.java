package com.zj.zjdsp.ad;

import provider.BaseAdProvider;

/**
 * Adds nothing, so all behaviour comes from BaseAdProvider.
 */
public class JXAdProvider extends BaseAdProvider {}
