package com.Valdedex.Sounds.Notification.Effects.Music.Ringtones;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's server status page ("7.html" beside the stream) off the main thread: the
 * listener counts, the stream status, the bitrate and the song now playing.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {

    private static final Pattern STATUS_BODY_PATTERN =
            Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private static final int TIMEOUT_MILLIS = 5000;

    private final StreamInfoListener listener;

    public ShoutcastInfoTask(StreamInfoListener listener) {
        this.listener = listener;
    }

    /**
     * The status page sits at the root of the stream's host and port, whatever the stream's own
     * path. Short timeouts, because the user waits behind a progress dialog. The server answers
     * only browsers, hence the Mozilla user agent. Any failure gives StreamInfo.empty().
     */
    @Override
    protected StreamInfo doInBackground(String... streamUrls) {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(streamUrls[0]);
            int port = (streamUrl.getPort() != -1) ? streamUrl.getPort() : streamUrl.getDefaultPort();
            URL statusUrl = new URL(streamUrl.getProtocol() + "://" + streamUrl.getHost() + ":" + port + "/7.html");

            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                page.write(buffer, 0, count);
            }
            in.close();
            return parseStatusPage(page.toString("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
            return StreamInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The body holds one line "currentlisteners,streamstatus,peaklisteners,maxlisteners,
     * uniquelisteners,bitrate,songtitle". The split stops at seven fields because the song title
     * may itself hold commas. A page without that line gives StreamInfo.empty().
     */
    static StreamInfo parseStatusPage(String page) {
        Matcher matcher = STATUS_BODY_PATTERN.matcher(page);
        if (!matcher.find()) {
            return StreamInfo.empty();
        }
        String[] fields = matcher.group(1).trim().split(",", 7);
        if (fields.length < 7) {
            return StreamInfo.empty();
        }
        try {
            StreamInfo info = new StreamInfo(fields[6].trim());
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.streamStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            return info;
        } catch (NumberFormatException e) {
            return StreamInfo.empty();
        }
    }

    /**
     * AsyncTask calls this only when the task was not cancelled.
     */
    @Override
    protected void onPostExecute(StreamInfo result) {
        if (listener != null) {
            listener.onStreamInfo(result);
        }
    }
}
