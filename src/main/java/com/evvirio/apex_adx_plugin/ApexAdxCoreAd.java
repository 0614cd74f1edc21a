/*
 * Builds and keeps the plugin's ad objects. createAdInstance reads the Dart-side parameters and
 * picks an SDK request type and a channel name from the AdType. It then instantiates the given ad
 * class, calls its setup with the new MethodChannel, request and activity, and stores it under the
 * caller's uniqId. Later calls look the ad up by that id, and releaseAll invokes each stored ad's
 * release method before emptying the registry.
 */
package com.evvirio.apex_adx_plugin;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.evvirio.adx.req.Apex;
import com.evvirio.adx.req.ApexAdxBannerRequest;
import com.evvirio.adx.req.ApexAdxInterstitialRequest;
import com.evvirio.adx.req.ApexAdxNativeRequest;
import com.evvirio.adx.req.ApexAdxRequest;
import com.evvirio.adx.req.ApexAdxRewardRequest;
import com.evvirio.adx.req.ApexAdxSplashRequest;
import com.evvirio.apex_adx_plugin.utils.ResourceUtil;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class ApexAdxCoreAd<T> {

   /**
    * Live ads keyed by uniqId; a second ad created with the same uniqId replaces the first entry.
    */
   private Map<String, ApexAdxBaseAd> map = new HashMap<>();

   public static enum AdType {
      Reward,
      Splash,
      Interstitial,
      Banner,
      Native,
      Content,
      Tube
   }

   public T createAdInstance(Class<? extends T> adClass, Map<String, Object> params, FlutterPlugin.FlutterPluginBinding binding, AdType adType, Activity activity) {
      try {
         HashMap<String, Object> options = new HashMap<>();
         ApexAdxRequest request = null;
         String adKey = null;

         // Any missing or wrongly typed value in params makes a cast or unboxing throw, which the
         // outer catch logs before returning null.
         String uniqId = (String) params.get("uniqId");
         Map requestMap = (Map) params.get("request");
         String pid = null;
         String userId = null;
         if (requestMap != null) {
            pid = (String) requestMap.get("pid");
            userId = (String) requestMap.get("userId");
            // An empty or missing userId falls back to the SDK's own user id from
            // Apex.getUserId().
            if (TextUtils.isEmpty(userId)) {
               userId = Apex.getUserId();
            }
            if (requestMap.get("options") != null) {
               Map map = (Map) requestMap.get("options");
               if (map != null) options.putAll(map);
            }
         }
         // Content and Tube have no case, so adKey stays null, no instance is created and the
         // method returns null.
         switch (adType) {
            case Reward:
               request = new ApexAdxRewardRequest(pid, userId, options);
               adKey = "com.apexadx/reward." + uniqId;
               break;
            case Interstitial:
               request = new ApexAdxInterstitialRequest(pid, userId, options);
               adKey = "com.apexadx/interstitial." + uniqId;
               break;
            case Splash:
               String title = (String) params.get("title");
               String desc = (String) params.get("desc");

               if (!TextUtils.isEmpty(title)) {
                  int width = ResourceUtil.Instance().getWidth();
                  // Height is screen height plus status bar minus 100 dp; if getHeight gives 2000,
                  // getStatusBarHeight 60 and dip2Px(100) 300, the splash gets 1760. Sizes are
                  // only set when a title is given.
                  int height = ResourceUtil.Instance().getHeight() + ResourceUtil.Instance().getStatusBarHeight() - ResourceUtil.Instance().dip2Px(100);
                  options.put("ad_key_width", width);
                  options.put("ad_key_height", height);
               }
               ApexAdxSplashRequest splashRequest = new ApexAdxSplashRequest(pid, userId, options);
               splashRequest.setAppTitle(title);
               splashRequest.setAppDesc(desc);
               request = splashRequest;
               adKey = "com.apexadx/splash." + uniqId;
               break;
            case Banner:
               adKey = "com.apexadx/banner." + uniqId;
               if (params.containsKey("width")) {
                  // Sizes arrive as Double from the Flutter codec and are truncated, so 320.7
                  // becomes 320; a width of 0 or less leaves both size options unset.
                  Double width = (Double) params.get("width");
                  if (width.intValue() > 0) {
                     options.put("ad_key_width", width.intValue());
                     if (params.containsKey("height")) {
                        Double height = (Double) params.get("height");
                        options.put("ad_key_height", height.intValue());
                     } else {
                        options.put("ad_key_height", 0);
                     }
                  }

               }

               request = new ApexAdxBannerRequest(pid, userId, options);
               break;
            case Native:

               // Unlike banners, width is required here: without it width is null and intValue
               // throws.
               Double width = (Double) params.get("width");
               options.put("ad_key_width", width.intValue());
               if (params.containsKey("height")) {
                  Double height = (Double) params.get("height");
                  options.put("ad_key_height", height.intValue());
               } else {
                  options.put("ad_key_height", 0);
               }
               request = new ApexAdxNativeRequest(pid, userId, 1, options);
               adKey = "com.apexadx/native." + uniqId;
               break;
         }
         if (!TextUtils.isEmpty(adKey)) {
            MethodChannel channel = new MethodChannel(binding.getBinaryMessenger(), adKey);
            // newInstance needs a public no-argument constructor, and the result must be an
            // ApexAdxBaseAd or the cast throws.
            T t = adClass.newInstance();
            ApexAdxBaseAd ad = ((ApexAdxBaseAd) t);
            ad.setup(channel, request, activity);
            map.put(uniqId, ad);
            return t;
         }
      } catch (Exception ex) {
         Log.e("ApexAdx-log", "-- createAdInstance error: " + ex.getMessage());
      }
      return null;
   }

   public ApexAdxBaseAd getAdInstance(String key) {
      if (map.containsKey(key)) {
         return map.get(key);
      }
      return null;
   }

   public void removeAdInstance(String key) {
      map.remove(key);
   }

   // Invokes each ad's declared "release" method reflectively, then forgets all ads.
   public void releaseAll(){
      for (ApexAdxBaseAd item: map.values()) {
         // Failures, including a class with no declared release method, are ignored so the
         // remaining ads are still released.
         try {
            MethodCall releaseCall = new MethodCall("release", null);
            Class objClass = item.getClass();
            Method declaredMethod = objClass.getDeclaredMethod("release", MethodCall.class);
            declaredMethod.setAccessible(true);
            declaredMethod.invoke(item, releaseCall);

         } catch (Exception e) {
         }
      }
      map.clear();
   }
}
