// Stand-in for the webview_flutter_android plugin's JavaScriptChannel: it holds its host API.
package webview;

public final class JsMessageChannel {
    public final JsChannelApi api;

    public JsMessageChannel(JsChannelApi api) {
        this.api = api;
    }
}
