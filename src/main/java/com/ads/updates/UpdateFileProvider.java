package com.ads.updates;

import provider.SharedFileProvider;

/**
 * Adds nothing, and every behavior comes from SharedFileProvider.
 */
public final class UpdateFileProvider extends SharedFileProvider {
}
