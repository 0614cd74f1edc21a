package com.sigmob.sdk.nova.server;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * The local HTTP endpoint that MessageManager runs on the loopback interface. Each known path is
 * handed to the listener as the broadcast action it stands for, with the request's parameters.
 */
public class MessageServer extends NanoHTTPD {

    private volatile RequestListener requestListener;

    public MessageServer(int port) {
        super("127.0.0.1", port);
    }

    public void setRequestListener(RequestListener requestListener) {
        this.requestListener = requestListener;
    }

    public boolean isStarted() {
        return wasStarted();
    }

    @Override
    public Response serve(IHTTPSession session) {
        // The volatile field is read once, so onMessage and onRequest go to the same listener even
        // if setRequestListener runs mid-request.
        RequestListener listener = requestListener;
        if (listener != null) {
            // Fires for every request, including paths that will get a 404.
            listener.onMessage(session.getUri());
        }
        String action = actionFor(session.getUri());
        Response response;
        if (action == null) {
            response = newFixedLengthResponse(Response.Status.NOT_FOUND, "application/json", "{\"code\":404}");
        } else {
            try {
                if (session.getMethod() == Method.POST) {
                    // Parsing the POST body merges its form fields into getParameters; the file
                    // map it fills is thrown away.
                    session.parseBody(new HashMap<>());
                }
                if (listener != null) {
                    listener.onRequest(action, session.getParameters());
                }
                response = newFixedLengthResponse(Response.Status.OK, "application/json", "{\"code\":0}");
            } catch (Exception e) {
                // Any exception, whether from body parsing or from the listener, becomes a 400
                // with code -1.
                response = newFixedLengthResponse(Response.Status.BAD_REQUEST, "application/json", "{\"code\":-1}");
            }
        }
        response.addHeader("Access-Control-Allow-Origin", "*");
        return response;
    }

    /**
     * Exact string match, so "/msg/" or any other variant gets no action.
     */
    private static String actionFor(String uri) {
        if ("/msg".equals(uri)) {
            return MessageManager.ACTION_MSG;
        } else if ("/page/msg".equals(uri)) {
            return MessageManager.ACTION_PAGE_MSG;
        } else if ("/install".equals(uri)) {
            return MessageManager.ACTION_INSTALL;
        }
        return null;
    }

    public interface RequestListener {
        void onMessage(String uri);

        void onRequest(String action, Map<String, List<String>> params);
    }
}
