package com.zj.zjdsp.ad;

import androidx.core.content.FileProvider;

/**
 * Adds nothing, so all behaviour comes from FileProvider.
 */
public class JXAdProvider extends FileProvider {}
