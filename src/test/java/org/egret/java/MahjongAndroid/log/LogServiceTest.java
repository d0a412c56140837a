/*
 * Robolectric tests for LogService, which copies the app's own logcat lines into rotating files
 * under files/cuslogs and uploads them gzipped. Each test seeds SPUtil settings or log files,
 * builds the service through a ServiceController, and then polls either the files or the sticky
 * LogEvent on the default EventBus with TestSupport.await. setUp fixes the process id at 4711, so
 * lines tagged with another pid can be told apart. tearDown destroys the service and closes the
 * ShadowLog stream, so every test must assign the service field.
 */
package org.egret.java.MahjongAndroid.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.egret.java.MahjongAndroid.TestSupport;
import org.egret.java.MahjongAndroid.events.LogEvent;
import org.egret.java.MahjongAndroid.utils.SPUtil;
import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LogServiceTest {

    /**
     * Two hundred copies of one CJK character. At three UTF-8 bytes each, a padded line is about
     * 600 bytes, so a few lines fill a 2 KB log file.
     */
    private static final String PADDING = new String(new char[200]).replace('\0', '麻');

    private Application app;
    /**
     * Each test must set this, because tearDown destroys it without a null check.
     */
    private ServiceController<LogService> service;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        // A fixed pid lets the capture test feed in a line tagged 4712 and expect it to be
        // dropped.
        ShadowProcess.setPid(4711);
        TestSupport.logToLogcat();
    }

    @After
    public void tearDown() {
        // Stops the service, then closes and drops the ShadowLog output stream so the next test
        // starts without it.
        service.destroy();
        ShadowLog.stream.close();
        ShadowLog.stream = null;
    }

    private File[] logFiles() {
        // listFiles returns null while the directory does not exist yet, such as before the
        // service has written anything. Returning an empty array keeps the callers' loops simple.
        File[] files = new File(app.getFilesDir(), "cuslogs").listFiles();
        return files == null ? new File[0] : files;
    }

    private String logged() throws Exception {
        StringBuilder all = new StringBuilder();
        for (File file : logFiles()) {
            // A file listed a moment ago may already have been deleted by rotation, so its absence
            // is skipped instead of failing the read.
            try {
                all.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            } catch (NoSuchFileException rotatedAway) {
            }
        }
        return all.toString();
    }

    private static Intent upload() {
        return new Intent(LogService.ACTION_UPLOAD).putExtra("gameId", "7").putExtra("userId", "u1").putExtra("imei", "d1");
    }

    /** Logs until the text is captured, since grep passes lines on in blocks. */
    private void awaitCaptured(String text) throws Exception {
        TestSupport.await(() -> {
            Log.i("Mahjong", PADDING);
            return logged().contains(text);
        });
    }

    @Test
    public void captureWritesTheAppsLinesAndRotatesBySizeAndCount() throws Exception {
        // The limits are 2, checked below as more than 2048 bytes per full file, and 3 files.
        // Thirty lines of about 600 bytes make about 18 KB, far more than three files hold, so the
        // oldest lines must be rotated away.
        SPUtil.setLogSize(app, 2);
        SPUtil.setLogNum(app, 3);
        service = Robolectric.buildService(LogService.class).create();
        for (int i = 0; i < 30; i++) {
            Log.i("Mahjong", "line " + i + PADDING);
            Thread.sleep(5);
        }
        awaitCaptured("line 29" + PADDING);
        // After sorting by path, the first two files must be full, meaning larger than the 2 KB
        // limit when rotation happened.
        TestSupport.await(() -> logFiles().length == 3);
        File[] files = logFiles();
        Arrays.sort(files);
        assertTrue(files[0].length() > 2048 && files[1].length() > 2048);
        assertTrue(!logged().contains("line 0" + PADDING));
    }

    @Test
    public void captureKeepsOnlyTheAppsLinesAndEndsWithLogcat() throws Exception {
        // Written before the service starts, with pid 4712 instead of the 4711 set in setUp, so it
        // must not reach the log files.
        ShadowLog.stream.println("12-18 10:00:00.000 4712 4712 I/Other: 别的进程");
        service = Robolectric.buildService(LogService.class).create();
        // Kept so the capture thread can be checked after its logcat child ends.
        Thread logThread = ReflectionHelpers.getField(service.get(), "logThread");
        awaitCaptured("麻");
        assertTrue(!logged().contains("别的进程"));
        // Killing every child process ends the logcat the service runs. The capture thread must
        // then finish on its own within ten seconds.
        ProcessHandle.current().descendants().forEach(ProcessHandle::destroy);
        logThread.join(10000);
        assertTrue(!logThread.isAlive());
    }

    @Test
    public void uploadRestartsCaptureOnlyAfterCompressingTheLogs() throws Exception {
        service = Robolectric.buildService(LogService.class).create();
        awaitCaptured("麻");
        // A 64 MiB file (64 << 20 bytes) makes compression slow enough that a capture restart done
        // too early would show up.
        Files.write(new File(app.getFilesDir(), "cuslogs/1000").toPath(), new byte[64 << 20]);
        // Threads alive before the upload. Any LogThread not in this set was started by
        // startCommand.
        Set<Thread> running = Thread.getAllStackTraces().keySet();
        service.withIntent(upload()).startCommand(0, 1);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Right after startCommand returns, no new thread named LogThread may exist, because
            // capture must wait until compression is done.
            assertTrue(running.contains(thread) || !"LogThread".equals(thread.getName()));
        }
        // The sticky LogEvent marks the end of the upload attempt. Only then is capture expected
        // to be running again.
        TestSupport.await(() -> EventBus.getDefault().getStickyEvent(LogEvent.class) != null);
        Log.i("Mahjong", "上传之后");
        awaitCaptured("上传之后");
    }

    @Test
    public void uploadSendsEachLogGzippedAndDeletesItOnlyOnSuccess() throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions = new String[0];
        File log = new File(app.getFilesDir(), "cuslogs/1000");
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), "第一行日志\n".getBytes(StandardCharsets.UTF_8));

        // The server's TLS key comes from a PKCS12 keystore in the test data. Only key managers
        // are set, and the trust managers stay at their defaults.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream("src/test/data/logserver.p12"), "changeit".toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        // Response code for every request. It starts at 500 so the first upload fails, and is set
        // to 200 for the second.
        final AtomicInteger code = new AtomicInteger(500);
        MockWebServer server = new MockWebServer();
        server.useHttps(tls.getSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setResponseCode(code.get());
            }
        });
        // Port 443 is the default HTTPS port, so an upload to that port lands on this server.
        server.start(443);
        try {
            Intent upload = upload();
            service = Robolectric.buildService(LogService.class, upload).create().startCommand(0, 0);
            TestSupport.await(() -> EventBus.getDefault().getStickyEvent(LogEvent.class) != null);
            // A failed upload reports code -1 and keeps the log. Removing the sticky event lets
            // the next await wait for a fresh one.
            assertEquals(-1, EventBus.getDefault().removeStickyEvent(LogEvent.class).code);
            assertTrue(log.exists());

            code.set(200);
            service.withIntent(upload).startCommand(0, 1);
            // Waits for both the new event and the log's deletion, which happens only after a
            // successful send.
            TestSupport.await(() -> EventBus.getDefault().getStickyEvent(LogEvent.class) != null && !log.exists());
            assertEquals(0, EventBus.getDefault().getStickyEvent(LogEvent.class).code);
            // Discards the request that got 500; the next one taken is the one that succeeded.
            server.takeRequest();
            RecordedRequest request = server.takeRequest();
            assertEquals("/", request.getPath());
            assertEquals("7", request.getHeader("auth-app-id"));
            assertEquals("d1", request.getHeader("dev-uuid"));
            assertEquals("gzip", request.getHeader("Content-Encoding"));
            assertEquals("1000-log.gz", request.getHeader("log-file-name"));
            // The body is cloned so hashing does not consume it before it is gunzipped below.
            String md5 = request.getBody().clone().md5().hex();
            // substring(6) drops the "Basic " prefix. The credentials are the user id and the MD5
            // hex of the gzipped body.
            assertEquals("u1:" + md5, new String(Base64.getDecoder().decode(request.getHeader("Authorization").substring(6))));
            assertTrue(request.getHeader("Authorization").startsWith("Basic "));
            byte[] body = new GZIPInputStream(request.getBody().inputStream()).readAllBytes();
            assertEquals("第一行日志\n", new String(body, StandardCharsets.UTF_8));
            // The temporary gzip file in the files directory is removed after sending.
            assertTrue(!new File(app.getFilesDir(), "1000-log.gz").exists());
        } finally {
            server.shutdown();
        }
    }
}
