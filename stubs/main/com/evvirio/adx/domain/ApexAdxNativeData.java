// Stand-in for the ad SDK's com.evvirio.adx.domain.ApexAdxNativeData (the SDK can't be had here): one native ad. Its
// app details come from the request options; its view reports clicks, and its "dislike" button the dislike choice.
package com.evvirio.adx.domain;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Map;

public class ApexAdxNativeData {
    public interface NativeAdInteractionListener {
        void onADExposed();

        void onADClicked();

        void onADError(ApexAdxError error);

        void onADRenderSuccess(View view, float width, float height);
    }

    public interface DislikeInteractionCallback {
        void onShow();

        void onSelected(int position, String value, boolean enforce);

        void onCancel();
    }

    public static class AppInfo {
        private final Map<String, Object> options;

        AppInfo(Map<String, Object> options) {
            this.options = options;
        }

        private String get(String key) {
            Object value = options.get(key);
            return value == null ? null : String.valueOf(value);
        }

        public String getAppName() {
            return get("appName");
        }

        public String getDeveloperName() {
            return get("developerName");
        }

        public String getAppVersion() {
            return get("appVersion");
        }

        public String getPrivacyUrl() {
            return get("privacyUrl");
        }

        public String getPermissionInfoUrl() {
            return get("permissionInfoUrl");
        }

        public String getPermissionInfo() {
            return get("permissionInfo");
        }

        public String getFunctionDescUrl() {
            return get("functionDescUrl");
        }
    }

    private static final String[] APP_KEYS = {"appName", "developerName", "appVersion", "privacyUrl",
            "permissionInfoUrl", "permissionInfo", "functionDescUrl"};
    private final Map<String, Object> options;
    private final FrameLayout expressAdView;
    private NativeAdInteractionListener interactionListener;
    private DislikeInteractionCallback dislikeCallback;

    public ApexAdxNativeData(Activity activity, Map<String, Object> options) {
        this.options = options;
        expressAdView = new FrameLayout(activity);
        expressAdView.setOnClickListener(v -> {
            if (interactionListener != null) {
                interactionListener.onADClicked();
            }
        });
        TextView dislike = new TextView(activity);
        dislike.setText("dislike");
        dislike.setTag("dislike");
        dislike.setOnClickListener(v -> {
            if (dislikeCallback != null) {
                dislikeCallback.onSelected(0, "not interested", false);
            }
        });
        Object height = options.get("ad_key_height");
        expressAdView.setMinimumHeight(height instanceof Integer && (Integer) height > 0 ? (Integer) height : 100);
        expressAdView.addView(dislike);
    }

    public AppInfo getAppInfo() {
        for (String key : APP_KEYS) {
            if (options.get(key) != null) {
                return new AppInfo(options);
            }
        }
        return null;
    }

    public void setInteractionListener(NativeAdInteractionListener listener) {
        interactionListener = listener;
    }

    public void setDislikeInteractionCallback(Activity activity, DislikeInteractionCallback callback) {
        dislikeCallback = callback;
    }

    public void render() {
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            if (interactionListener != null) {
                interactionListener.onADRenderSuccess(expressAdView, expressAdView.getWidth(), expressAdView.getHeight());
                interactionListener.onADExposed();
            }
        });
    }

    public View getExpressAdView() {
        return expressAdView;
    }
}
