// Stand-in for the webview_flutter_android plugin's pigeon FlutterError (only its message is kept).
package webview;

public final class ChannelError extends RuntimeException {
    public ChannelError(String code, String message, Object details) {
        super(message);
    }
}
