package com.zj.zjdsp.ad;

import delegate.AdActivityDelegate;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.webkit.CookieSyncManager;

import com.wellelor.lang.xqc.R;

import config.AdSettings;
import logging.AdLogger;

/**
 * Chooses its behaviour from the ACTIVITY_TYPE intent extra.
 */
public class AdActivity extends Activity {
    public AdActivityDelegate interstitialHelper;

    @Override
    public final void onBackPressed() {
        AdActivityDelegate helper = this.interstitialHelper;
        if (helper != null) {
            // super is not called, so back presses are swallowed.
            helper.getClass();
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        String stringExtra = getIntent().getStringExtra("ACTIVITY_TYPE");
        // A missing or empty type logs only when the string resource resolved. finish does not
        // return, so cookie sync below still runs.
        if (TextUtils.isEmpty(stringExtra)) {
            String str = null;
            try {
                Context context = (Context) AdLogger.contextRef.get();
                if (context != null) {
                    str = context.getString(R.string.adactivity_no_type);
                }
            } catch (Exception ignored) {
            }
            if (str != null) {
                AdLogger.log(5);
            }
            finish();
        } else if ("INTERSTITIAL".equals(stringExtra)) {
            // The delegate gets this activity as host, and the activity then finishes at once.
            this.interstitialHelper = new AdActivityDelegate(15, this);
            int flags = AdSettings.flags;
            finish();
        }
        // createInstance has to come before getInstance, or getInstance throws.
        CookieSyncManager.createInstance(this);
        CookieSyncManager cookieSyncManager = CookieSyncManager.getInstance();
        if (cookieSyncManager != null) {
            cookieSyncManager.startSync();
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public final void onDestroy() {
        AdActivityDelegate helper = this.interstitialHelper;
        if (helper != null) {
            ((AdActivity) helper.host).finish();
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
        // Sync is paused here and restarted in onResume.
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
