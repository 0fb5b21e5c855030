package com.norridex.de.passaros.offline.bara;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a station's status page (/7.html on the stream's server: current listeners, status, peak,
 * maximum, unique listeners, bitrate and song, comma separated) and hands the TrackResult to the
 * callback. A page that can't be had or read is reported to onError with the stream's address,
 * then onResult gets null.
 */
final class HtmlTask extends TrackInfoTask<String, TrackResult> {

    /** The status page could not be fetched. */
    static final int ERROR_FETCH = -1;
    /** The status page is not in the expected form. */
    static final int ERROR_PAGE = -3;

    /** Receives, on the main thread, what a HtmlTask found. */
    interface ItemCallback {

        /** The station's status, or null when it could not be read (after onError). */
        void onResult(TrackResult result);

        /** The status page of the stream at url could not be used: ERROR_FETCH or ERROR_PAGE. */
        void onError(String url, int code);
    }

    private final ItemCallback callback;
    private String url;
    private int error;

    HtmlTask(ItemCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackResult doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // Stations answer a browser with the page and anyone else with the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_FETCH;
                    return null;
                }
                page = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = ERROR_FETCH;
            return null;
        }
        TrackResult result = parse(page);
        if (result == null) {
            error = ERROR_PAGE;
        }
        return result;
    }

    @Override
    protected void onPostExecute(TrackResult result) {
        if (result == null) {
            callback.onError(url, error);
        }
        callback.onResult(result);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /** The status in the page's body; the song may hold commas itself. Null if malformed. */
    private static TrackResult parse(String page) {
        String body = page.replaceAll("(?is).*<body[^>]*>|</body>.*", "").trim();
        String[] values = body.split(",", 7);
        if (values.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(values[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new TrackResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], Html.fromHtml(values[6]).toString().trim());
    }
}
