/*
 * Robolectric tests for UpdateService, which loads the game's remote config, falls back to other
 * configs when that fails, hot-updates game files from code.zip and a resource manifest, and
 * reports each step as an EventBus event. A MockWebServer on a fixed port answers each path from
 * the answers map, records every requested path and returns 404 for anything else, while the test
 * registers itself on the default bus and collects every event. Tests seed answers and SPUtil
 * values, call start with an action or null, then await an event type and check the events,
 * requested paths and written files. restart clears the service, events, paths and sticky events,
 * so one test can run several rounds.
 */
package org.egret.java.MahjongAndroid.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.egret.java.MahjongAndroid.Config;
import org.egret.java.MahjongAndroid.TestSupport;
import org.egret.java.MahjongAndroid.VersionUpdateActivity;
import org.egret.java.MahjongAndroid.events.AnalysisConfigEvent;
import org.egret.java.MahjongAndroid.events.ApkUpdateEvent;
import org.egret.java.MahjongAndroid.events.EnterGameEvent;
import org.egret.java.MahjongAndroid.events.ShowFalseProgressEvent;
import org.egret.java.MahjongAndroid.events.UpdateProgressEvent;
import org.egret.java.MahjongAndroid.events.UpdateRetryEvent;
import org.egret.java.MahjongAndroid.events.UpdateTipEvent;
import org.egret.java.MahjongAndroid.utils.MD5Util;
import org.egret.java.MahjongAndroid.utils.SPUtil;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {

    /**
     * The port is fixed because URLs built from HOST are embedded in the served configs and must
     * match the server started in setUp.
     */
    private static final String HOST = "http://127.0.0.1:18765";
    private static final String GAME = HOST + "/game";
    private static final String TILES = "{\"tiles\":[\"east\"]}";
    private static final String WALLS = "{\"walls\":4}";

    private final MockWebServer server = new MockWebServer();
    /**
     * Maps path to response. It is a concurrent map because the server thread reads it while the
     * test thread writes it.
     */
    private final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
    private final List<String> requested = new CopyOnWriteArrayList<>();
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private ServiceController<UpdateService> service;
    private Application app;

    /**
     * Subscribes to every event type and keeps the events in arrival order for last and
     * firstAnalysisType.
     */
    @Subscribe
    public void onEvent(Object event) {
        events.add(event);
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        Config.getInstance().init(app);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Only the encoded path is used, so query strings such as the main config URL's
                // parameters do not affect matching.
                String path = request.getRequestUrl().encodedPath();
                requested.add(path);
                MockResponse answer = answers.get(path);
                return answer != null ? answer : new MockResponse().setResponseCode(404);
            }
        });
        server.start(18765);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        restart();
        EventBus.getDefault().unregister(this);
        server.shutdown();
    }

    private void restart() {
        if (service != null) {
            service.destroy();
        }
        service = null;
        events.clear();
        requested.clear();
        // Sticky events are cleared so a new round starts with none.
        EventBus.getDefault().removeAllStickyEvents();
    }

    private void start(String action) {
        Intent intent = new Intent(app, UpdateService.class).setAction(action).putExtra("isShowUpdateActity", action != null);
        // One service is built per round and reused; later calls only deliver another start
        // intent. The extra is true exactly when an action is given.
        if (service == null) {
            service = Robolectric.buildService(UpdateService.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, 0);
    }

    private void answer(String path, String body) {
        answers.put(path, new MockResponse().setBody(body));
    }

    private <T> T last(Class<T> type) {
        T found = null;
        for (Object event : events) {
            // Keeps overwriting, so the result is the most recent matching event, or null if none
            // arrived.
            found = type.isInstance(event) ? type.cast(event) : found;
        }
        return found;
    }

    private <T> T await(final Class<T> type) throws Exception {
        TestSupport.await(() -> last(type) != null);
        return last(type);
    }

    private int firstAnalysisType() {
        for (Object event : events) {
            if (event instanceof AnalysisConfigEvent) {
                // The first AnalysisConfigEvent's type shows which config source was used. The
                // tests expect 1 for the main config, 2 for the minor fallback and 3 for the local
                // config. The method returns 0 if none was posted.
                return ((AnalysisConfigEvent) event).type;
            }
        }
        return 0;
    }

    /** The remote config of a new game version 2.0, with more fields after it. */
    private void mainConfig(String more) {
        // Uses single quotes. Hot 1 with min_version 2.0 calls for an update, and nativeconfig
        // carries disableNativeRender. The text in "more" is spliced inside config, so tests can
        // add keys.
        answer("/main_config.json", "{'retcode':0,'data':{'config':{'hot':1,'min_version':'2.0','quiet_update':true,"
                + "'code_url':'" + HOST + "/code.zip','update_url':'" + GAME + "','config_url':'" + HOST + "/url.json'"
                + more + "},'nativeconfig':{'disableNativeRender':true}}}");
    }

    private static String resourcePath(String content) {
        String md5 = MD5Util.encodeMD5String(content);
        // For example, TILES is 18 characters, so its path is /resource/, the first two hex digits
        // of its MD5, a slash, then the MD5 followed by _18.json.
        return "/resource/" + md5.substring(0, 2) + "/" + md5 + "_" + content.length() + ".json";
    }

    private static String manifestEntry(String name, String content) {
        // Builds a manifest entry with the content's MD5 as 'v' and its length as 's', the same
        // values resourcePath builds the download path from.
        return "'" + name + "':{'v':'" + MD5Util.encodeMD5String(content) + "','s':" + content.length() + "}";
    }

    /** code.zip with these entries (name, content, ...). */
    private void codeZip(String... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Entries come in name/content pairs, so i steps by two. An odd count would index past
            // the end.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        // Served as raw bytes through an okio Buffer so no string encoding alters the zip.
        answers.put("/code.zip", new MockResponse().setBody(new Buffer().write(bytes.toByteArray())));
    }

    /** A game update: tiles.json and walls.json are new, bg.json is the one assets/game/all.manifest has. */
    private void gameUpdate() throws Exception {
        // The bg.json entry uses a fixed hash and size instead of manifestEntry, so it matches an
        // existing file and must never be downloaded, which the first test checks.
        codeZip("all.manifest", "{" + manifestEntry("resource/tiles.json", TILES) + "," + manifestEntry("resource/walls.json", WALLS)
                + ",'resource/assets/bg.json':{'v':'88bf7e4bb603c8e8df0df4fa21f7308f','s':20},'resource':{}}", "main.js", "game();");
        // Only tiles and walls are served, under the update_url's /game prefix.
        answer("/game" + resourcePath(TILES), TILES);
        answer("/game" + resourcePath(WALLS), WALLS);
    }

    private static File gameRoot() {
        // Downloads land in a directory named by the MD5 of the game's index.html URL, under the
        // preload path.
        return new File(Config.getInstance().getPreloadPath(), MD5Util.encodeMD5String(GAME + "/index.html"));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void publishedMainConfigQuietlyHotUpdatesTheGame() throws Exception {
        mainConfig("");
        gameUpdate();
        start(null);
        EnterGameEvent enter = await(EnterGameEvent.class);
        // Type 1 means the main config was used.
        assertEquals(1, firstAnalysisType());
        assertTrue(enter.configJson.getBoolean("disableNativeRender"));
        assertTrue(Config.getInstance().isDisableNativeRender());
        // The merged config, including nativeconfig, is saved to config.json in the app's files.
        assertTrue(read(app.getFileStreamPath("config.json")).contains("disableNativeRender"));
        assertEquals(TILES, read(new File(gameRoot(), resourcePath(TILES))));
        assertEquals(WALLS, read(new File(gameRoot(), resourcePath(WALLS))));
        assertEquals("game();", read(new File(gameRoot(), "main.js")));
        assertFalse(requested.toString().contains("88bf7e4b"));
        // The local version is raised to the config's min_version once the update finishes.
        assertEquals("2.0", SPUtil.getLocalGameVersion(app));
        assertEquals("1.0.0", SPUtil.getAppVersion(app));
    }

    @Test
    public void unpublishedMainConfigMergesTheTestConfig() throws Exception {
        // With published=0, the keys from config_url_test are expected in the final config.
        TestSupport.initConfig("get_config_url_main=" + HOST + "/main_config.json?%s%s\nget_config_url_minor=" + HOST + "/minor.json\npublished=0");
        mainConfig(",'config_url_test':'" + HOST + "/test.json'");
        answer("/test.json", "{'hot':0,'test_key':'t'}");
        start(null);
        EnterGameEvent enter = await(EnterGameEvent.class);
        assertEquals(1, firstAnalysisType());
        assertEquals("t", enter.configJson.getString("test_key"));
        // test.json sets hot to 0, and no code.zip is fetched.
        assertFalse(requested.contains("/code.zip"));
    }

    @Test
    public void failedMainConfigFallsBackToTheMinorConfig() throws Exception {
        // A minor config with a default section and a section keyed mahjong_1.0.0, whose
        // bundle_key must reach the final config.
        answer("/minor_config.json", "{'default':{'hot':1,'min_version':'1.5','config_url':'" + HOST + "/url.json'},"
                + "'mahjong_1.0.0':{'bundle_key':'b'}}");
        answer("/url.json", "{'update_url':'" + GAME + "'}");
        // Local version 1.5 already meets min_version 1.5, so no code.zip is expected.
        SPUtil.setLocalGameVersion(app, "1.5");
        // Values the fallback is expected to replace: after all rounds they read 5 files, 1024,
        // and logging switched on.
        SPUtil.setLogNum(app, 9);
        SPUtil.setLogSize(app, 7);
        SPUtil.setLogOpen(app, 0);
        // Three ways the main config can fail: HTTP 500, a non-zero retcode, and retcode 0 with an
        // empty config.
        MockResponse[] failures = {new MockResponse().setResponseCode(500), new MockResponse().setBody("{'retcode':1}"),
                new MockResponse().setBody("{'retcode':0,'data':{'config':{}}}")};
        for (MockResponse failure : failures) {
            // Each failure gets a fresh service and cleared events.
            restart();
            answers.put("/main_config.json", failure);
            start(null);
            EnterGameEvent enter = await(EnterGameEvent.class);
            assertEquals(2, firstAnalysisType());
            assertEquals("b", enter.configJson.getString("bundle_key"));
            assertEquals(GAME, enter.configJson.getString("update_url"));
            assertFalse(requested.contains("/code.zip"));
        }
        assertEquals(5, SPUtil.getLogNum(app));
        assertEquals(1024L, SPUtil.getLogSize(app));
        assertEquals(1, app.getSharedPreferences("log_config", 0).getInt("log_open", 0));
    }

    @Test
    public void withoutRemoteConfigsTheLocalConfigIsUsed() throws Exception {
        // With no answers every request gets 404, so the local config is used (type 3, min_version
        // 1.0.0) and saved to config.json.
        start(null);
        EnterGameEvent enter = await(EnterGameEvent.class);
        assertEquals(3, firstAnalysisType());
        assertEquals("1.0.0", enter.configJson.getString("min_version"));
        assertTrue(read(app.getFileStreamPath("config.json")).contains("\"min_version\":\"1.0.0\""));

        restart();
        // A saved config.json that points at url.json is used on the next start. The update_url
        // from it is merged and saved back.
        Files.write(app.getFileStreamPath("config.json").toPath(), ("{'config_url':'" + HOST + "/url.json'}").getBytes());
        answer("/url.json", "{'update_url':'" + GAME + "'}");
        start(null);
        assertEquals(GAME, await(EnterGameEvent.class).configJson.getString("update_url"));
        assertTrue(read(app.getFileStreamPath("config.json")).contains(GAME));
    }

    @Test
    public void updatePageDownloadsRetriesTheFailedResourcesAndEntersTheGame() throws Exception {
        SPUtil.setAppVersion(app, "1.0.0");
        mainConfig(",'quiet_update':false");
        gameUpdate();
        // tiles.json fails with 500 while walls.json succeeds, which exercises a partial download.
        answers.put("/game" + resourcePath(TILES), new MockResponse().setResponseCode(500));
        start(null);
        // With quiet_update false the service stops at the update prompt, and nothing is
        // downloaded until the page asks.
        await(UpdateTipEvent.class);
        assertFalse(requested.contains("/code.zip"));

        start(UpdateService.ACTION_DOWNLOAD_ZIP);
        // The failed resource makes the service ask for a retry with ACTION_DOWNLOAD_RES.
        assertEquals(UpdateService.ACTION_DOWNLOAD_RES, await(UpdateRetryEvent.class).action);
        answer("/game" + resourcePath(TILES), TILES);
        requested.clear();
        start(UpdateService.ACTION_DOWNLOAD_RES);
        await(EnterGameEvent.class);
        // Only the failed tiles file is fetched again, because walls.json was kept from the first
        // attempt.
        assertEquals(Collections.singletonList("/game" + resourcePath(TILES)), requested);
        UpdateProgressEvent progress = last(UpdateProgressEvent.class);
        // The total is 18 + 11 = 29 bytes for the two new files, and all of it counts as
        // downloaded.
        assertEquals(TILES.length() + WALLS.length(), progress.total);
        assertEquals(progress.total, progress.downloaded);
        assertTrue(last(ShowFalseProgressEvent.class) != null);
        assertEquals("2.0", SPUtil.getLocalGameVersion(app));
    }

    @Test
    public void newerApkOpensTheVersionUpdatePage() throws Exception {
        // VersionCode 2 is newer than the app's version, so the APK update page opens instead of a
        // game update.
        mainConfig(",'androidVersion':{'VersionCode':2,'VersionName':'2.0','app_down_Url':'" + HOST + "/m.apk'}");
        start(null);
        await(ApkUpdateEvent.class);
        TestSupport.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(VersionUpdateActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("1.0.0", page.getStringExtra("version"));
        assertEquals("2.0", page.getStringExtra("newVersion"));
        assertEquals(HOST + "/m.apk", page.getStringExtra("downUrl"));
        assertFalse(requested.contains("/code.zip"));
    }

    @Test
    public void brokenCodeZipFallsBackToTheLocalConfig() throws Exception {
        mainConfig("");
        // Two broken zips: one without all.manifest, and one where all.manifest is also used as a
        // directory name.
        String[][] zips = {{"main.js", "game();"}, {"all.manifest", "{}", "all.manifest/x", ""}};
        for (String[] zip : zips) {
            restart();
            codeZip(zip);
            start(null);
            assertEquals(GAME, await(EnterGameEvent.class).configJson.getString("update_url"));
            assertTrue(requested.contains("/code.zip"));
            // After the failed update the local game version stays empty, and update_url still
            // comes from the fallback config.
            assertEquals("", SPUtil.getLocalGameVersion(app));
        }
    }
}
