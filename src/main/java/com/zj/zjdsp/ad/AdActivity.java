/*
 * Handles launches selected by the "ACTIVITY_TYPE" intent extra: a missing type may log a warning
 * and finishes, while "INTERSTITIAL" creates an AdActivityDelegate bound to this activity and
 * finishes. Every onCreate starts CookieSyncManager syncing, onPause stops it and onResume
 * restarts it. onDestroy finishes the delegate's host and drops the delegate.
 */
package com.zj.zjdsp.ad;

import delegate.AdActivityDelegate;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.webkit.CookieSyncManager;

import com.wellelor.lang.xqc.R;

import logging.AdLogger;

public class AdActivity extends Activity {
    /**
     * Non-null only from an INTERSTITIAL launch until onDestroy.
     */
    public AdActivityDelegate interstitialHelper;

    /**
     * Not calling super means the back key does not close this activity.
     */
    @Override
    public final void onBackPressed() {
        AdActivityDelegate helper = this.interstitialHelper;
        if (helper != null) {
            helper.getClass();
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        String activityType = getIntent().getStringExtra("ACTIVITY_TYPE");
        // A missing or empty type logs only when the string resource resolved. finish() does not
        // end onCreate, so cookie sync below still runs.
        if (TextUtils.isEmpty(activityType)) {
            String noTypeMessage = null;
            try {
                Context context = AdLogger.contextRef.get();
                if (context != null) {
                    noTypeMessage = context.getString(R.string.adactivity_no_type);
                }
            } catch (Exception ignored) {
            }
            if (noTypeMessage != null) {
                AdLogger.log(Log.WARN);
            }
            finish();
        } else if ("INTERSTITIAL".equals(activityType)) {
            // Assigned before finish() so the field is set when onDestroy runs.
            this.interstitialHelper = new AdActivityDelegate(15, this);
            finish();
        }
        // createInstance must come before getInstance, which otherwise throws
        // IllegalStateException.
        CookieSyncManager.createInstance(this);
        CookieSyncManager cookieSyncManager = CookieSyncManager.getInstance();
        if (cookieSyncManager != null) {
            cookieSyncManager.startSync();
        }
    }

    /**
     * Returning false keeps any options menu from being shown.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public final void onDestroy() {
        AdActivityDelegate helper = this.interstitialHelper;
        if (helper != null) {
            helper.host.finish();
            // Cleared so the activity holds no reference to the delegate once destroyed.
            this.interstitialHelper = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        AdActivityDelegate helper = this.interstitialHelper;
        if (helper != null) {
            helper.getClass();
        }
        // Cookie syncing runs only while the activity is in the foreground, between onResume and
        // onPause.
        CookieSyncManager cookieSyncManager = CookieSyncManager.getInstance();
        if (cookieSyncManager != null) {
            cookieSyncManager.stopSync();
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        AdActivityDelegate helper = this.interstitialHelper;
        if (helper != null) {
            helper.getClass();
        }
        CookieSyncManager cookieSyncManager = CookieSyncManager.getInstance();
        if (cookieSyncManager != null) {
            cookieSyncManager.startSync();
        }
        super.onResume();
    }
}
