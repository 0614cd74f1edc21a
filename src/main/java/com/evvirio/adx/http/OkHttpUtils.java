/*
 * Wraps one shared OkHttp client that has 10-second connect, read and write timeouts, and offers
 * asynchronous GET and JSON POST calls. Callers reach it through getInstance. Each request is
 * enqueued rather than executed, so results arrive on the client's callback thread through the
 * nested Callback. That Callback turns transport failures and non-2xx statuses into onError, and
 * turns 2xx responses into onSuccess with the body text.
 */
package com.evvirio.adx.http;

import com.evvirio.adx.utils.ApexAdxLog;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kotlin.text.Charsets;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;

import com.google.gson.Gson;

public class OkHttpUtils {

    private static final String TAG = "OkHttpUtils";
    private static OkHttpUtils mInstance;
    private OkHttpClient mOkHttpClient;

    private OkHttpUtils() {
        final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(10, TimeUnit.SECONDS);
        builder.readTimeout(10, TimeUnit.SECONDS);
        builder.writeTimeout(10, TimeUnit.SECONDS);
        mOkHttpClient = builder.build();
    }

    /**
     * Lazily creates the single instance; the null check is repeated inside the lock so two
     * threads that both pass the first check do not each construct one.
     */
    public static OkHttpUtils getInstance() {
        if (mInstance == null) {
            synchronized (OkHttpUtils.class) {
                if (mInstance == null) {
                    mInstance = new OkHttpUtils();
                }
            }
        }
        return mInstance;
    }

    // GET请求
    public void get(String actionUrl, Map<String, String> paramsMap, Callback callback) {
        // Builds the query string by appending key=value& for each entry, in map iteration order,
        // with keys and values appended as given. For example, {a=1, b=2} gives url?a=1&b=2 once
        // the trailing ampersand is removed.
        StringBuilder tempParams = new StringBuilder(actionUrl);
        if (paramsMap != null && !paramsMap.isEmpty()) {
            tempParams.append("?");
            for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
                tempParams.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
            }
            tempParams.deleteCharAt(tempParams.length() - 1);
        }
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.method("GET", null);
        requestBuilder.url(tempParams.toString());
        mOkHttpClient.newCall(requestBuilder.build()).enqueue(callback);
    }

    // POST请求
    public void post(String actionUrl, Map<String, Object> paramsMap, Callback callback) {
        Gson gson = new Gson();
        MediaType withCharset = null;
        MediaType contentType = null;
        try {
            // The literal declares charset=utf-8, so the declared-charset branch below runs and
            // the body is encoded as UTF-8; only a type without a charset would take the branch
            // that appends utf-8.
            contentType = MediaType.get("application/json; charset=utf-8");
        } catch (IllegalArgumentException ignored) {
        }
        String json = gson.toJson(paramsMap);
        Charset charset = Charsets.UTF_8;
        if (contentType != null) {
            Charset declared = contentType.charset(null);
            if (declared == null) {
                // No charset declared: append utf-8 to the media type
                String typeWithCharset = contentType + "; charset=utf-8";
                try {
                    withCharset = MediaType.get(typeWithCharset);
                } catch (IllegalArgumentException ignored) {
                }
                contentType = withCharset;
            } else {
                charset = declared;
            }
        }
        byte[] bytes = json.getBytes(charset);
        int length = bytes.length;
        // An offset of 0 and a count equal to the array length always pass this bounds check.
        Util.checkOffsetAndCount(bytes.length, 0, length);
        RequestBody body = RequestBody.create(bytes, contentType, 0, length);
        final Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.method("POST", body);
        requestBuilder.header("Content-Type", "application/json");
        requestBuilder.url(actionUrl);
        mOkHttpClient.newCall(requestBuilder.build()).enqueue(callback);
    }

    public static abstract class Callback<T> implements okhttp3.Callback {

        private static final String TAG = "Callback";

        public Callback() {
        }

        public abstract void onError(Call call, int errorCode, String errorMsg);

        public abstract void onSuccess(Call call, String jsonData);

        @Override
        public void onFailure(Call call, IOException e) {
            ApexAdxLog.d("Callback onFailure");
            onError(call, -1, e.getMessage());
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            int stateCode = response.code();
            // Any 2xx status counts as success; other statuses pass the status code and the raw
            // body text to onError. The body is read fully as a string before the response is
            // closed.
            final boolean success = 200 <= stateCode && stateCode < 300;
            ResponseBody body = response.body();
            if (success) {
                String string = body.string();
                onSuccess(call, string);
            } else {
                String string = body.string();
                onError(call, stateCode, string);
            }
            response.close();
        }
    }
}
