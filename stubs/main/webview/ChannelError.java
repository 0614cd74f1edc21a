// Stand-in for the webview_flutter_android plugin's pigeon FlutterError (code, message, details).
package webview;

public final class ChannelError extends RuntimeException {
    public final String code;
    public final Object details;

    public ChannelError(String code, String message, Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }
}
