/*
 * Plays a video through Android's MediaPlayer until it ends, an error is reported or execution is
 * stopped, and reports the playback position as progress. execute resolves the configured address
 * first. A YouTube watch URL or bare video id is turned into a direct stream URL by scraping the
 * watch page in getYoutubeFileUrl. When that gives null, execute falls back to the feed lookup in
 * getYoutubeRtsUrl, and any other string is passed to the player as is. Errors arrive through
 * onError, which stores them in playbackException; the polling loop notices them, and execute
 * rethrows them after the player is released.
 */
package com.ericsson.uecontrol.core.behaviour;

import android.media.MediaPlayer;

import com.ericsson.uecontrol.core.UeBehaviour;
import com.ericsson.uecontrol.core.util.Configurator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class UeBehaviourVideoStreaming extends UeBehaviour implements MediaPlayer.OnErrorListener {

    private static final Logger log = Logger.getLogger(UeBehaviourVideoStreaming.class);

    @Configurator.Configurable("Streaming URL")
    private String url = "I9L79_xEQ-U";

    /**
     * Set by onError during playback and read by the loop in execute; reset at the start of each
     * run so an error from an earlier run is not rethrown.
     */
    private transient Exception playbackException;

    @Override
    protected void execute() throws Exception {

        MediaPlayer mp = new MediaPlayer();

        playbackException = null;

        mp.setOnErrorListener(this);

        try {
            String videoUrl = url.trim();

            // Anything isYouTubeUrl accepts, including a plain token such as abc_123, goes through
            // the YouTube lookup instead of being handed to the player directly.
            if (isYouTubeUrl(videoUrl)) {
                log.debug("Detected youtube video url: " + videoUrl);

                String videoId = getYoutubeVideoId(videoUrl);

                videoUrl = getYoutubeFileUrl(videoId);
                // Null means the watch page gave no usable mp4 stream, including when a stream in
                // the map is scrambled.
                if (videoUrl == null) {
                    log.warn("Unable to parse Youtube URL, using fallback rts url");
                    videoUrl = getYoutubeRtsUrl(videoId);
                }

            } else {
                log.debug("Video url: " + videoUrl);
            }

            mp.setDataSource(videoUrl);
            // prepare() blocks until the source is ready or throws, and a throw goes straight to
            // the finally block.
            mp.prepare();
            mp.start();

            // The first isPlaying() check comes 100 ms after start(), and the loop then polls
            // every 100 ms.
            Thread.sleep(100);
            while (mp.isPlaying() && playbackException == null) {
                // Progress is position over duration in milliseconds, e.g. 30000 of 120000 gives
                // 0.25; the float cast keeps the int division from truncating.
                super.setProgress((float) mp.getCurrentPosition() / mp.getDuration());

                if (super.isExecutionStopped())
                    break;

                Thread.sleep(100);
            }

        } finally {
            // The player is stopped and released on every path, including a failed prepare. There,
            // or after an error, stop() is not allowed, but reset() and release() still are.
            log.debug("Stopping playback");
            try {
                mp.stop();
            } catch (IllegalStateException e) {
                log.trace(null, e);
            }
            mp.reset();
            mp.release();
        }

        // Thrown only after the finally block has stopped and released the player.
        if (playbackException != null)
            throw playbackException;
    }

    protected static final String YOUTUBE_FEED_URL = "http://gdata.youtube.com/feeds/api/videos/";
    protected static final String YOUTUBE_VIDEO_URL = "https://www.youtube.com/watch?v=";

    protected static final Pattern YOUTUBE_VIDEOURL_PATTERN = Pattern.compile(".*youtube.*[&\\?]v=([\\w_-]*)[&#]?");
    /**
     * Accepts strings made only of letters, digits, underscores and hyphens, which the code treats
     * as a bare video id.
     */
    protected static final Pattern YOUTUBE_VIDEOID_PATTERN = Pattern.compile("^[\\w_-]*$");

    protected static boolean isYouTubeUrl(String url) {
        return YOUTUBE_VIDEOURL_PATTERN.matcher(url).matches() || YOUTUBE_VIDEOID_PATTERN.matcher(url).matches();
    }

    /**
     * A bare id comes back unchanged; otherwise find() pulls the id out of the URL, and the result
     * is null when nothing matches.
     */
    protected static String getYoutubeVideoId(String url) {
        if (!YOUTUBE_VIDEOID_PATTERN.matcher(url).matches()) {
            Matcher match = YOUTUBE_VIDEOURL_PATTERN.matcher(url);
            if (match.find())
                url = match.group(1);
            else
                url = null;
        }

        return url;
    }

    /**
     * Returns the url of the first mp4 stream in the page's stream map. It returns null when a
     * scrambled stream comes before such a stream, or when no line yields a match.
     */
    public static String getYoutubeFileUrl(String videoId) throws IOException {

        URL url = new URL(YOUTUBE_VIDEO_URL + videoId);
        URLConnection conn = url.openConnection();
        conn.addRequestProperty("User-Agent",
                "Mozilla/5.0 (Windows NT 6.1;) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/39.0.2171.95 Safari/537.36");
        conn.connect();

        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            String line;
            while ((line = in.readLine()) != null) {

                // the player config line holds the stream map
                if (line.contains("ytplayer.config")) {

                    Matcher matchUrlMap = Pattern.compile("\"url_encoded_fmt_stream_map\": \"(.*?)\"").matcher(line);

                    if (matchUrlMap.find()) {

                        String urlMap = matchUrlMap.group(1);
                        log.debug("url_map: " + urlMap);

                        // The map is a comma-separated list with one entry per stream; each entry
                        // is URL-decoded as UTF-8 before it is split into fields.
                        Matcher matchStream = Pattern.compile("[^,]+").matcher(urlMap);
                        while (matchStream.find()) {
                            String stream = URLDecoder.decode(matchStream.group(), "UTF-8");
                            log.debug("stream: " + stream);

                            HashMap<String, String> values = new HashMap<String, String>();

                            // The regex matches the six literal characters backslash-u0026 left in
                            // the page's script text, which separate one stream's key=value pairs.
                            // The split limit of 2 keeps any = inside a value, such as the url,
                            // intact.
                            for (String tag : stream.split("\\\\u0026")) {
                                final String[] key = tag.split("=", 2);
                                if (key.length > 1) {
                                    log.debug("    tag: " + key[0] + "=" + key[1]);
                                    values.put(key[0], key[1]);
                                }
                            }

                            // Streams are checked in map order, and the first one carrying a sig
                            // or s key ends the search with null, even when a later mp4 stream
                            // exists.
                            if (values.containsKey("sig") || values.containsKey("s")) {
                                log.warn("Scrambled Youtube URL not supported");
                                return null;

                            } else if (values.get("type").contains("video/mp4")) {
                                return values.get("url");
                            }
                        }
                    }
                }
            }

            return null;

        } finally {
            // Close errors are swallowed so they cannot replace the return value or an exception
            // already in flight.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Reads the XML feed for the video id and returns the url attribute of the media:content
     * element whose yt:format is 6, or null when the feed has none.
     */
    public static String getYoutubeRtsUrl(String videoId) throws DocumentException, MalformedURLException {

        URL feedUrl = new URL(YOUTUBE_FEED_URL + videoId);

        SAXReader reader = new SAXReader();
        try {
            // the feed needs no DTD; refusing one keeps external entities out
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (SAXException e) {
            // If the parser lacks the feature, the read still goes ahead with its default
            // settings.
            log.warn(null, e);
        }
        Document document = reader.read(feedUrl);

        // selectSingleNode gives the first matching node or null, which the next line turns into a
        // null result.
        Attribute attr = (Attribute) document.selectSingleNode("//media:content[@yt:format='6']/@url");

        return attr != null ? attr.getValue() : null;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Both what and extra are named through getErrorString, e.g. MEDIA_ERROR_UNKNOWN with
        // MEDIA_ERROR_IO gives "Playback error: MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO".
        playbackException = new Exception("Playback error: " + getErrorString(what) + ", " + getErrorString(extra));
        // Returning false reports the error as unhandled, so MediaPlayer goes on to its completion
        // listener; none is set here, and the polling loop ends once playbackException is
        // non-null.
        return false;
    }

    /**
     * Maps known MediaPlayer error constants to their names; any other code, such as 42, becomes
     * UNKNOWN_ERROR_CODE(42).
     */
    private String getErrorString(int errorCode) {
        String name;
        switch (errorCode) {
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                name = "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK";
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                name = "MEDIA_ERROR_SERVER_DIED";
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                name = "MEDIA_ERROR_UNKNOWN";
                break;
            case MediaPlayer.MEDIA_ERROR_IO:
                name = "MEDIA_ERROR_IO";
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                name = "MEDIA_ERROR_MALFORMED";
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                name = "MEDIA_ERROR_UNSUPPORTED";
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                name = "MEDIA_ERROR_TIMED_OUT";
                break;
            default:
                name = "UNKNOWN_ERROR_CODE(" + errorCode + ")";
        }

        return name;
    }

    @Override
    public String getName() {
        return "Video Streaming";
    }

    @Override
    public String toString() {
        return "Will stream video from: " + url;
    }
}
