// Stand-in for the webview_flutter_android plugin's WebViewClient host API: it holds the registrar.
package webview;

public final class WebViewClientApi {
    public final ProxyRegistrar registrar;

    public WebViewClientApi(ProxyRegistrar registrar) {
        this.registrar = registrar;
    }
}
