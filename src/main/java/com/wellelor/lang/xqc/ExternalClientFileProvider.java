package com.wellelor.lang.xqc;

import androidx.core.content.FileProvider;

/**
 * Declares no members; all behaviour comes from FileProvider.
 */
public final class ExternalClientFileProvider extends FileProvider {
}
