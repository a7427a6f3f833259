package com.TelviMex;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens a track's location, an http(s) URL or a local file, and reports a TrackInfo or an error
 * to its listener. It blocks, so it is run on a worker thread.
 */
public class TrackInfoRequest {
    /** the location cannot be read; the message is the exception's */
    static final int ERROR_UNREADABLE = -1;
    /** the server answered an HTTP error status */
    static final int ERROR_HTTP_STATUS = -2;
    /** the content type says it is no audio */
    static final int ERROR_NOT_AUDIO = -3;

    interface Listener {
        void onTrackInfo(TrackInfo info);

        void onError(String message, int error_id);
    }

    private final String location;
    private final Listener listener;

    TrackInfoRequest(String location, Listener listener) {
        this.location = location;
        this.listener = listener;
    }

    /** Returns true when a TrackInfo was reported, false when an error was. */
    boolean execute() {
        if(location.startsWith("http://") || location.startsWith("https://")) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(location).openConnection();
                final int status = connection.getResponseCode();
                if(status >= 400) {
                    listener.onError(status + " " + connection.getResponseMessage(), ERROR_HTTP_STATUS);
                    return false;
                }
                final String type = connection.getContentType();
                // text/html and the like: an error page or a web page, no audio
                if((type != null) && type.startsWith("text/")) {
                    listener.onError(type, ERROR_NOT_AUDIO);
                    return false;
                }
                listener.onTrackInfo(new TrackInfo(connection.getURL().toString()));
                return true;
            }
            catch(IOException e) {
                listener.onError(e.getMessage(), ERROR_UNREADABLE);
                return false;
            }
            finally {
                if(connection != null) {
                    connection.disconnect();
                }
            }
        }
        else {
            try {
                new FileInputStream(location).close();
            }
            catch(IOException e) {
                listener.onError(e.getMessage(), ERROR_UNREADABLE);
                return false;
            }
            listener.onTrackInfo(new TrackInfo(location));
            return true;
        }
    }
}
