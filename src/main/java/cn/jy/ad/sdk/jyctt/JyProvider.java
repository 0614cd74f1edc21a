package cn.jy.ad.sdk.jyctt;

import androidx.core.content.FileProvider;

/**
 * All behavior is inherited from FileProvider, and this class adds nothing.
 */
public class JyProvider extends FileProvider {
}
