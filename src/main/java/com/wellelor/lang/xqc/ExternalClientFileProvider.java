package com.wellelor.lang.xqc;

import provider.BaseFileProvider;

/**
 * Declares no members; all behaviour comes from BaseFileProvider.
 */
public final class ExternalClientFileProvider extends BaseFileProvider {
}
