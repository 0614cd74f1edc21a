package cn.jy.ad.sdk.jyctt;

import provider.SharedFileProvider;

/**
 * All behavior is inherited from SharedFileProvider, and this class adds nothing.
 */
public class JyProvider extends SharedFileProvider {
}
