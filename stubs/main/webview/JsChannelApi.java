// Stand-in for the webview_flutter_android plugin's JavaScriptChannel host API: it holds the registrar.
package webview;

public final class JsChannelApi {
    public final ProxyRegistrar registrar;

    public JsChannelApi(ProxyRegistrar registrar) {
        this.registrar = registrar;
    }
}
