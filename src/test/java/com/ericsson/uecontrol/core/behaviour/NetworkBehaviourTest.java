/*
 * Runs the network behaviours against local servers. One is a JDK HTTP server that counts requests
 * by raw path and can answer with redirects. The other is an in-memory FTP server with one account
 * whose home is /data. Each test builds a list, sets each step's options by their labels and runs
 * it. It then checks the byte count read from a private field, the files the FTP server holds, the
 * exceptions a Recorder caught, or a row's warning icon. Video is checked through the media player
 * shadow, and the YouTube helpers as plain static calls. Both servers are stopped after each test.
 */
package com.ericsson.uecontrol.core.behaviour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.view.View;

import com.ericsson.uecontrol.AppTestBase;
import com.ericsson.uecontrol.R;
import com.ericsson.uecontrol.core.UeBehaviour;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class NetworkBehaviourTest extends AppTestBase {
    private HttpServer http;
    private FakeFtpServer ftp;
    /**
     * Keyed by raw path, so the encoded /img%2Flogo.png is counted apart from /img/logo.png.
     * Concurrent maps are used because the server's handler does not run on the test thread.
     */
    private final Map<String, AtomicInteger> requests = new ConcurrentHashMap<String, AtomicInteger>();
    /**
     * Raw request path mapped to the Location value that the server answers with a 302.
     */
    private final Map<String, String> redirects = new ConcurrentHashMap<String, String>();

    @After
    public void stopServers() {
        // Some tests start only one server and some start none, so either field may still be null.
        if (http != null) {
            http.stop(0);
        }
        if (ftp != null) {
            ftp.stop();
        }
    }

    /**
     * Serves the given paths and bodies, and the redirects, on 127.0.0.1 and counts the requests by
     * their raw path; others get 404.
     */
    private String serve(final Map<String, byte[]> content) throws IOException {
        // Port 0 lets the system choose a free port, which is read back for the base URL. A
        // backlog of 0 means the system default.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getRawPath();
            // Every request is counted before it is answered, including 404s and redirects. This
            // lets the surfing test check that each path was fetched exactly once.
            requests.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            byte[] body = content.get(path);
            String location = redirects.get(path);
            if (location != null) {
                exchange.getResponseHeaders().set("Location", location);
            }
            // A redirect wins: 302 with its Location header. Otherwise the answer is 200 with the
            // body, or 404. A length of -1 tells the server no body follows.
            exchange.sendResponseHeaders(location != null ? 302 : body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
            // Closing the exchange also ends the 404 and 302 answers, which never open a body
            // stream.
            exchange.close();
        });
        http.start();
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    private String startFtp(FileEntry... files) {
        ftp = new FakeFtpServer();
        // Control port 0 picks a free port, and getServerControlPort below reports the one bound
        // after start.
        ftp.setServerControlPort(0);
        // One account, user with password secret and home /data. ftpAccount gives each behaviour
        // the same credentials.
        ftp.addUserAccount(new UserAccount("user", "secret", "/data"));
        UnixFakeFileSystem fileSystem = new UnixFakeFileSystem();
        fileSystem.add(new DirectoryEntry("/data"));
        for (FileEntry file : files) {
            fileSystem.add(file);
        }
        ftp.setFileSystem(fileSystem);
        ftp.start();
        // Host and port joined by a colon, in the form the behaviours' Host option takes.
        return "127.0.0.1:" + ftp.getServerControlPort();
    }

    /**
     * Sets the three account options by their labels. It returns the same behaviour with its own
     * type, so the result can be passed straight to further configure calls.
     */
    private <T extends UeBehaviour> T ftpAccount(T behaviour, String host) throws Exception {
        configure(behaviour, "Host", host);
        configure(behaviour, "Username", "user");
        return configure(behaviour, "Password", "secret");
    }

    private static long downloaded(UeBehaviour behaviour) throws Exception {
        // Reads the behaviour's private estimatedDataLength field by reflection. The tests compare
        // it with the number of bytes served.
        return (Long) fieldValue(behaviour.getClass(), "estimatedDataLength", behaviour);
    }

    @Test
    public void fileDownloadReadsToTheEndAndReportsAnUnreachableUrl() throws Exception {
        // A zero-filled body of 3000000 bytes, all of which the first step must report as read.
        String base = serve(Map.of("/file.bin", new byte[3000000]));
        // The second URL points at port 1 on loopback, where the download is expected to fail. Its
        // row must then show the warning icon.
        List<UeBehaviour> list = startWith(configure(new UeBehaviourFileDownload(), "File address", base + "/file.bin"),
                configure(new UeBehaviourFileDownload(), "File address", "http://127.0.0.1:1/file.bin"),
                new UeBehaviourSleep(100));
        runOnce();
        idle();
        assertEquals(3000000, downloaded(list.get(0)));
        assertTrue(list.get(0).getExecTime() >= 0);
        // Hidden warning for the step that read its file, shown for the step that failed.
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.warning).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.warning).getVisibility());
    }

    @Test
    public void surfingFetchesEachReferencedResourceOnce() throws Exception {
        // The logo is named twice, missing.png is not served (404), and moved.png redirects. Each
        // path must still be requested exactly once.
        String page = "<html><head>\n<link rel=\"stylesheet\" href=\"css/style.css\">\n"
                + "<script src=\"js/app.js\"></script>\n</head><body>\n<img src=\"img/logo.png\">\n"
                + "<img src=\"img/logo.png\">\n<img src=\"missing.png\">\n<img src=\"moved.png\">\n</body></html>";
        // The stylesheet pulls in print.css by @import and bg.png by url(). Both resolve against
        // /css/, giving /css/print.css and /css/bg.png.
        String base = serve(Map.of("/index.html", page.getBytes(), "/css/style.css",
                "@import \"print.css\";\nbody { background: url(bg.png) }".getBytes(), "/css/print.css", "p {}".getBytes(),
                "/js/app.js", "var a;".getBytes(), "/img/logo.png", new byte[500], "/css/bg.png", new byte[300]));
        // an encoded separator in a redirect stays encoded
        redirects.put("/moved.png", "/img%2Flogo.png");
        // Only the first step is recorded. For the second, only its description is checked, which
        // repeats the address as given.
        List<UeBehaviour> list = startWith(configure(new UeBehaviourSurfing(), "Web Address", base + "/index.html"),
                configure(new UeBehaviourSurfing(), "Web Address", "https://127.0.0.1:1/"));
        Recorder recorder = record(list.get(0));
        runOnce();
        // A path never requested has no entry, so requests.get returns null and the test fails
        // there.
        for (String path : new String[] { "/index.html", "/css/style.css", "/css/print.css", "/js/app.js", "/img/logo.png",
                "/css/bg.png", "/missing.png", "/moved.png", "/img%2Flogo.png" }) {
            assertEquals(path, 1, requests.get(path).get());
        }
        // Neither the 404 nor the redirect leaves an exception on the first step.
        assertTrue(recorder.exceptions.isEmpty());
        assertEquals("Will visit https://127.0.0.1:1/", list.get(1).toString());
    }

    @Test
    public void ftpDownloadReadsTheWholeFileOrCarriesTheReply() throws Exception {
        FileEntry remote = new FileEntry("/data/file.bin");
        // 70000 zero bytes in the account's home directory.
        remote.setContents(new byte[70000]);
        String host = startFtp(remote);
        List<UeBehaviour> list = startWith(configure(ftpAccount(new UeBehaviourFtpDownload(), host), "File Path", "/data/file.bin"),
                configure(ftpAccount(new UeBehaviourFtpDownload(), host), "File Path", "/data/none.bin"));
        Recorder missing = record(list.get(1));
        runOnce();
        assertEquals(70000, downloaded(list.get(0)));
        assertEquals(1, missing.exceptions.size());
        // The 550 reply for the missing file is carried in the exception message, which also
        // serves as the assertion's failure text.
        assertTrue(missing.exceptions.get(0).getMessage(), missing.exceptions.get(0).getMessage().startsWith("FTP reply: 550"));
    }

    @Test
    public void ftpUploadStoresDataOrAFileOrCarriesTheReply() throws Exception {
        String host = startFtp();
        File local = tmp.newFile("local.txt");
        Files.write(local.toPath(), "local file content".getBytes());
        List<UeBehaviour> list = startWith(
                configure(configure(ftpAccount(new UeBehaviourFtpUpload(), host), "Remote Path", "/data/random.bin"),
                        "Random data Size(Bytes) or Local File Path", "20000"),
                configure(configure(ftpAccount(new UeBehaviourFtpUpload(), host), "Remote Path", "/data/copy.txt"),
                        "Random data Size(Bytes) or Local File Path", local.getAbsolutePath()),
                configure(configure(ftpAccount(new UeBehaviourFtpUpload(), host), "Remote Path", "/nowhere/x.bin"),
                        "Random data Size(Bytes) or Local File Path", "10"));
        Recorder refused = record(list.get(2));
        runOnce();
        // Read back from the FTP server's in-memory file system.
        assertEquals(20000, ((FileEntry) ftp.getFileSystem().getEntry("/data/random.bin")).getSize());
        assertEquals("local file content",
                new String(((FileEntry) ftp.getFileSystem().getEntry("/data/copy.txt")).createInputStream().readAllBytes()));
        assertEquals(1, refused.exceptions.size());
        assertTrue(refused.exceptions.get(0) instanceof IOException);
        assertTrue(refused.exceptions.get(0).getMessage().startsWith("FTP reply: 553"));
    }

    @Test
    public void videoStreamingPlaysToTheEndOrEndsWithThePlayerError() throws Exception {
        String url = "http://127.0.0.1:8/video.mp4";
        String broken = "http://127.0.0.1:8/broken.mp4";
        // The shadow player takes these URLs from the media info registered here: a 3000 ms clip
        // with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(3000, 0);
        // At 1000 ms into the broken clip the shadow raises MEDIA_ERROR_UNKNOWN with extra
        // MEDIA_ERROR_IO. The step's message names both constants.
        failing.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(broken), failing);
        List<UeBehaviour> list = startWith(configure(new UeBehaviourVideoStreaming(), "Streaming URL", url),
                configure(new UeBehaviourVideoStreaming(), "Streaming URL", broken));
        Recorder played = record(list.get(0));
        Recorder failed = record(list.get(1));
        runOnce();
        assertTrue(played.exceptions.isEmpty());
        assertTrue(list.get(0).getExecTime() >= 0);
        // Progress above half shows that playback ran well into the clip instead of ending at
        // once.
        assertTrue(played.progress > 0.5);
        assertEquals("Playback error: MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO", failed.exceptions.get(0).getMessage());
    }

    @Test
    public void youTubeUrlsAndIdsAreRecognised() {
        assertTrue(UeBehaviourVideoStreaming.isYouTubeUrl("https://www.youtube.com/watch?v=I9L79_xEQ-U"));
        // The id is found after other query parameters, and a bare id comes back unchanged.
        assertEquals("I9L79_xEQ-U", UeBehaviourVideoStreaming.getYoutubeVideoId("https://www.youtube.com/watch?feature=x&v=I9L79_xEQ-U"));
        assertEquals("I9L79_xEQ-U", UeBehaviourVideoStreaming.getYoutubeVideoId("I9L79_xEQ-U"));
        assertFalse(UeBehaviourVideoStreaming.isYouTubeUrl("http://127.0.0.1:8/video.mp4"));
    }
}
