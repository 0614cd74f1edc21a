package com.ads.updates;

import androidx.core.content.FileProvider;

/**
 * Adds nothing, and every behavior comes from FileProvider.
 */
public final class UpdateFileProvider extends FileProvider {
}
