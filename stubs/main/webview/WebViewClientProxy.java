// Stand-in for the webview_flutter_android plugin's WebViewClient implementation: it holds its host API.
package webview;

import android.webkit.WebViewClient;

public class WebViewClientProxy extends WebViewClient {
    public final WebViewClientApi api;

    public WebViewClientProxy(WebViewClientApi api) {
        this.api = api;
    }
}
