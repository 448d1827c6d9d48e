package com.evrazo.babk.music;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page /7.html of a live stream's server. Its body is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 * inside HTML tags; the title may hold commas. No answer or another page gives
 * StreamMetadata.empty().
 */
public class StreamInfoTask extends MetadataTask<String, StreamMetadata> {

    public interface Listener {
        void onStreamInfo(StreamMetadata metadata);
    }

    private static final int TIMEOUT_MILLIS = 10000;
    // the page is one short line; a server answering with audio is not read on and on
    private static final int MAX_PAGE_CHARS = 8192;

    private final Listener listener;

    public StreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            final URL stream = new URL(params[0]);
            // Same protocol, host and port as the stream, with only the path replaced; a URL with
            // no port passes -1, which keeps the protocol's default port.
            final URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // the server sends the page to browsers and the stream to other clients
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Read as UTF-8 whatever charset the server declares.
            return parse(read(new InputStreamReader(connection.getInputStream(), "UTF-8")));
        } catch (IOException | RuntimeException e) {
            return StreamMetadata.empty();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        listener.onStreamInfo(metadata);
    }

    private static String read(Reader reader) throws IOException {
        StringBuilder page = new StringBuilder();
        char[] buffer = new char[1024];
        int count;
        // The limit is checked before each read, so the page can pass it by up to one buffer: 8191
        // chars plus one more read of 1024 gives 9215.
        while (page.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1)
            page.append(buffer, 0, count);
        reader.close();
        return page.toString();
    }

    // a value that is not a number throws NumberFormatException, which ends as empty()
    private static StreamMetadata parse(String page) {
        // Limit 7 keeps commas of the title in the last value: "<body>3,1,10,100,5,128,Artist,
        // Song</body>" gives the title "Artist, Song".
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven values means some other page.
        if (values.length < 7)
            return StreamMetadata.empty();

        StreamMetadata metadata = new StreamMetadata(values[6].trim());
        metadata.currentListeners = Integer.parseInt(values[0].trim());
        // STREAMSTATUS, the second value, kept as the number read.
        metadata.online = Integer.parseInt(values[1].trim());
        metadata.peakListeners = Integer.parseInt(values[2].trim());
        metadata.maxListeners = Integer.parseInt(values[3].trim());
        metadata.uniqueListeners = Integer.parseInt(values[4].trim());
        metadata.bitrate = Integer.parseInt(values[5].trim());
        return metadata;
    }
}
