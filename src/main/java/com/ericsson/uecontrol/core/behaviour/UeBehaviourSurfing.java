/*
 * Downloads a start page and then every iframe, stylesheet, CSS import, background image, image
 * and script it references, one after another. execute keeps a growing list of URLContainer
 * entries and walks it by index. Links that getAdditionalContent finds in one page are appended to
 * that list and fetched later in the same loop. Only entries flagged parsable have their text
 * scanned for more links; images and scripts are fetched but not scanned. Progress is bytes read
 * divided by estimatedDataLength, which lasts across runs of the same instance.
 */
package com.ericsson.uecontrol.core.behaviour;

import com.ericsson.uecontrol.core.UeBehaviour;
import com.ericsson.uecontrol.core.util.Configurator;
import com.ericsson.uecontrol.core.util.UrlUtil;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class UeBehaviourSurfing extends UeBehaviour {

    private static final Logger log = Logger.getLogger(UeBehaviourSurfing.class);

    @Configurator.Configurable("Web Address")
    private String rootUrl = "http://www.surf-start.example";

    /**
     * Denominator for progress. The first run takes it from available() on the first stream, and
     * each finished run overwrites it with that run's byte total. So a later run that has read
     * 10000 bytes against a previous total of 40000 reports 0.25. transient excludes it from Java
     * serialization.
     */
    private transient long estimatedDataLength = -1;

    @Override
    protected void execute() throws IOException {

        if (!rootUrl.startsWith("http://") && !rootUrl.startsWith("https://"))
            rootUrl = "http://" + rootUrl;

        List<URLContainer> urlList = new ArrayList<URLContainer>();
        urlList.add(new URLContainer(new URL(rootUrl), true));

        int length;
        byte buffer[] = new byte[BUFFER_SIZE];

        IOException retException = null;

        long totalRead = 0;

        // size() is read on every pass, so entries that getAdditionalContent appends during the
        // loop are visited too; the list only grows and duplicates are refused, so the loop ends
        // once no new URLs turn up.
        for (int i = 0; i < urlList.size(); i++) {

            // When the network is down, the loop waits 400 ms and continue moves on to the next
            // index, so the entry at i is not downloaded in this run.
            if (!UrlUtil.isNetworkAvailable()) {
                log.warn("Network unavailable");
                try {
                    Thread.sleep(400);
                } catch (InterruptedException e) {
                    // wake up
                }
                continue;
            }

            InputStream in = null;

            try {
                URLContainer container = urlList.get(i);

                log.debug("Downloading: " + container.url);

                URLConnection connection = UrlUtil.getURLConnection(container.url);
                in = new BufferedInputStream(connection.getInputStream());
                // Only the first successful connection sets the estimate; it stays negative until
                // a run completes or a connection succeeds.
                if (estimatedDataLength < 0)
                    estimatedDataLength = in.available();

                StringBuilder content = new StringBuilder();

                while ((length = in.read(buffer)) != -1) {
                    // a stopped execution ends the whole surfing session
                    if (isExecutionStopped())
                        return;

                    totalRead += length;
                    // The float cast makes the division fractional; long by long would truncate to
                    // 0 until the estimate is reached.
                    super.setProgress(totalRead / (float) estimatedDataLength);

                    if (container.parsable)
                        content.append(new String(buffer, 0, length));

                    // Only text kept for parsing counts toward the 500000 character cap;
                    // non-parsable bodies leave content empty and are read to the end unless
                    // execution is stopped.
                    if (content.length() > MAX_BUFFER_SIZE)
                        break;
                }

                if (container.parsable)
                    getAdditionalContent(container.url, content.toString(), urlList);

            } catch (FileNotFoundException e) {
                // A missing resource, such as a 404 for an image, is only logged and does not fail
                // the run.
                log.warn("Unable to download: " + urlList.get(i).url);

            } catch (IOException e) {
                // Other I/O failures are logged, and the first one is kept and rethrown after all
                // remaining URLs have been tried, so one bad resource does not stop the crawl.
                log.warn(null, e);
                if (retException == null)
                    retException = e;

            } finally {
                if (in != null)
                    in.close();
            }
        }

        // Reached only when the loop finishes; a stopped run returns from inside the read loop and
        // leaves the previous estimate in place.
        estimatedDataLength = totalRead;

        log.debug("Total download size: " + estimatedDataLength + " bytes");

        if (retException != null)
            throw retException;
    }

    /**
     * Targets of these matches are themselves scanned for further links, and group 1 of each
     * pattern is the address; the url() pattern only fires after import or background and skips
     * inline data: URIs through its negative lookahead.
     */
    private static final Pattern[] PARSABLE_CONTENT_INCLUSION_PATTERNS = {
            Pattern.compile("<iframe.* src=\"(.*?)\"", Pattern.CASE_INSENSITIVE), // <iframe ... src="..." ...>
            Pattern.compile("<link.*rel=\"stylesheet\".*href=\"(.*?)\".*>", Pattern.CASE_INSENSITIVE), // <link .. rel="stylesheet" .. href="..">
            Pattern.compile("@import [\"'](.*?)[\"']", Pattern.CASE_INSENSITIVE), // @import "..."
            Pattern.compile("(?:import|background)[\\W:]*url\\([\"']?(?![\"']?data:)(.*?)[\"']??\\)", Pattern.CASE_INSENSITIVE) // url(...)
    };

    /**
     * Targets of these matches are downloaded but never scanned.
     */
    private static final Pattern[] CONTENT_INCLUSION_PATTERNS = {
            Pattern.compile("<img.* src=\"(.*?)\"", Pattern.CASE_INSENSITIVE), // <img ... src="..." ...>
            Pattern.compile("<script.* src=\"(.*?)\"", Pattern.CASE_INSENSITIVE) // <script ... src="..." ...>
    };

    /**
     * The parsable patterns run first, so a URL matched by both lists keeps the parsable flag from
     * its first insertion, since duplicates are rejected by URL alone.
     */
    private void getAdditionalContent(URL baseUrl, String data, List<URLContainer> urlList) {
        getAdditionalContent(baseUrl, data, urlList, PARSABLE_CONTENT_INCLUSION_PATTERNS, true);
        getAdditionalContent(baseUrl, data, urlList, CONTENT_INCLUSION_PATTERNS, false);
    }

    private void getAdditionalContent(URL baseUrl, String data, List<URLContainer> urlList, Pattern[] patternList, boolean parsable) {

        for (Pattern pattern : patternList) {
            Matcher matcher = pattern.matcher(data);
            while (matcher.find()) {
                try {
                    String strUrl = matcher.group(1);
                    log.debug("Parsing(Regex: " + pattern.pattern() + "): " + strUrl);

                    URLContainer container = new URLContainer(new URL(baseUrl, strUrl), parsable);

                    if (!urlList.contains(container))
                        urlList.add(container);
                } catch (MalformedURLException e) {
                    // An unresolvable reference is skipped while matching continues with the next
                    // one.
                    log.warn(null, e);
                }
            }
        }
    }

    private static class URLContainer {
        public URL url;
        public boolean parsable;

        private URLContainer(URL url, boolean parsable) {
            super();
            this.url = url;
            this.parsable = parsable;
        }

        /**
         * Equality ignores parsable, so contains() treats two entries for the same URL as
         * duplicates whatever their flag.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            URLContainer that = (URLContainer) o;

            if (!url.equals(that.url))
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            return url.hashCode();
        }
    }

    @Override
    public String getName() {
        return "Surfing";
    }

    @Override
    public String toString() {
        return "Will visit " + rootUrl;
    }

    protected static final int MAX_BUFFER_SIZE = 500000;
    private static final int BUFFER_SIZE = 8 * 1024;
}
