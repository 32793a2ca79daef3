/*
 * Runs HttpUtil against a local archive server started for each test on a free port, with its data
 * in a temp directory. setUp has to point HttpUtil.BASE_URI at that server before any request.
 * login posts the credentials, and the tests then read HttpUtil's static J_SESSION_ID and whatever
 * their listeners collected. Each assertion comes straight after its call, so the tests expect
 * every listener to have run by the time the call returns.
 */
package android.securenet.com.snvideo.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.fenbedor.cove6production.CordovaHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import stubs.server.ArchiveServer;

/** The session cookie and download progress rules, against an archive server of its own. */
@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {
    private File data;
    private ArchiveServer server;

    @Before
    public void setUp() throws Exception {
        CordovaHost.server();
        // the server's data with a clip 1 big enough to come in several chunks
        data = Files.createTempDirectory("archive").toFile();
        // Copies the server's data files into the temp directory, so the extra clip and any
        // download written there never touch the project's own files.
        for (File f : new File("stubs/server").listFiles()) {
            Files.copy(f.toPath(), new File(data, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        byte[] clip = new byte[20000];
        // The fixed seed gives the same 20000 bytes on every run, and the download test compares
        // its output with this file byte for byte.
        new Random(1).nextBytes(clip);
        Files.write(new File(data, "clip_1.mp4").toPath(), clip);
        // Port 0 lets the system pick a free port, and baseUri then reports the port actually
        // used.
        server = ArchiveServer.start(0, data, new File("target/stub-server"));
        HttpUtil.BASE_URI = server.baseUri();
    }

    @After
    public void tearDown() {
        server.stop();
        // The files are deleted first because File.delete removes a directory only when it is
        // empty.
        for (File f : data.listFiles()) f.delete();
        data.delete();
    }

    private void login(String password) {
        HttpUtil.postRequest(server.baseUri() + "/rest/api/login?username=demo&password=" + password);
    }

    // A right login takes J_SESSION_ID from Set-Cookie; a refused one (401) keeps the old value
    @Test
    public void sessionIdFromSetCookieKeptOnRefusal() {
        // Seeded with a known value so the assertion below can tell that the first login replaced
        // it.
        HttpUtil.J_SESSION_ID = "old";
        login("demo123");
        String session = HttpUtil.J_SESSION_ID;
        assertNotEquals("old", session);
        login("wrong");
        assertEquals(session, HttpUtil.J_SESSION_ID);
        // the value kept is the server's session
        List<EventRemoteRecording> items = new ArrayList<>();
        // Fetching the archive with the kept session and getting five items back checks that the
        // kept value is one the server accepts.
        HttpUtil.getVideoArchive("", items::addAll);
        assertEquals(5, items.size());
    }

    // A download reports increasing percent ending at 100, then true, and writes the bytes
    @Test
    public void downloadReportsProgressTo100() throws Exception {
        login("demo123");
        EventRemoteRecording rec = new EventRemoteRecording();
        rec.mId = 1;
        File out = new File(data, "out.mp4");
        List<Integer> percents = new ArrayList<>();
        List<Boolean> results = new ArrayList<>();
        HttpUtil.downloadEventItem(rec, out.getPath(), new HttpUtil.OnChunkWriteListener() {
            @Override
            public void onUpdate(int percent) {
                percents.add(percent);
            }

            @Override
            public void onResultReceived(boolean ok) {
                results.add(ok);
            }
        });
        assertTrue(percents.toString(), percents.size() > 1);
        // Each report must be at least the one before it, so equal neighbours are allowed.
        for (int i = 1; i < percents.size(); i++) assertTrue(percents.toString(), percents.get(i) >= percents.get(i - 1));
        assertEquals(100, (int) percents.get(percents.size() - 1));
        assertEquals(List.of(true), results);
        assertArrayEquals(Files.readAllBytes(new File(data, "clip_1.mp4").toPath()), Files.readAllBytes(out.toPath()));
    }

    // A server that can't be reached is a failure for each listener: no list, false, no file
    @Test
    public void unreachableServerReportsFailure() throws Exception {
        login("demo123");
        // The socket binds a free port and is closed when the block ends, so nothing listens on
        // that port for the requests below.
        try (ServerSocket closed = new ServerSocket(0)) {
            HttpUtil.BASE_URI = "https://127.0.0.1:" + closed.getLocalPort();
        }
        List<Object> results = new ArrayList<>();
        HttpUtil.getVideoArchive("", results::add);
        EventRemoteRecording rec = new EventRemoteRecording();
        rec.mId = 1;
        HttpUtil.deleteEventItem(rec, results::add);
        File out = new File(data, "out.mp4");
        HttpUtil.downloadEventItem(rec, out.getPath(), new HttpUtil.OnChunkWriteListener() {
            @Override
            public void onUpdate(int percent) {
                results.add(percent);
            }

            @Override
            public void onResultReceived(boolean ok) {
                results.add(ok);
            }
        });
        // There is one entry per call: null from the archive list, false from the delete and false
        // from the download. The absence of any integer means onUpdate was never called.
        assertEquals(Arrays.asList(null, false, false), results);
        assertFalse(out.exists());
    }
}
