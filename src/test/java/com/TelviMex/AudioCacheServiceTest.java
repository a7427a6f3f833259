/*
 * Tests AudioCacheService with Robolectric against a local HTTP server: downloads, deletes,
 * rejected and cancelled downloads, saving and loading its cache file, downloads recorded into
 * another cache file, and eviction past the default size. runStarted hands started intents on to
 * the service class they name, and a local receiver records the suffix of each cache broadcast in
 * got, in order.
 */
package com.TelviMex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.*;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> got = new ArrayList<>();
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 34 is the length of com.TelviMex.AudioCache.broadcast., so only the event name, such
            // as DOWNLOADED, is kept.
            got.add(intent.getAction().substring(34));
        }
    };
    private final TestHttpServer http;

    public AudioCacheServiceTest() throws Exception {
        // /page.mp3 answers with an HTML type and /gone.mp3 with 404, the two cases that must end
        // in ERROR.
        http = new TestHttpServer().serve("/a.mp3", 200, "audio/mpeg", "ID3 audio")
                .serve("/page.mp3", 200, "text/html", "<html>").serve("/gone.mp3", 404, "audio/mpeg", "");
        IntentFilter filter = new IntentFilter();
        for (String a : "DOWNLOADING DOWNLOADED ALREADY_IN_CACHE ERROR DELETED SAVED LOADED STATUS_CHANGE".split(" ")) {
            filter.addAction("com.TelviMex.AudioCache.broadcast." + a);
        }
        // An intent matches a filter only if the filter lists all its categories, so broadcasts
        // carrying the default category need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<AudioCacheService> c : services) {
            c.destroy();
        }
        http.close();
        // Puts null under c1, as savesAndLoadsBack does before building a fresh service.
        AudioCacheService.putCache("c1", null);
    }

    private AudioCacheService service() {
        // Each controller is kept so tearDown destroys it.
        services.add(Robolectric.buildService(AudioCacheService.class).create());
        return services.get(services.size() - 1).get();
    }

    private void send(AudioCacheService s, String action, String extra, String value) throws Exception {
        // Calls onStartCommand directly with startId 1, then lets any services it started run.
        s.onStartCommand(new Intent("com.TelviMex.AudioCache.action." + action)
                .putExtra("com.TelviMex.extra." + extra, value), 0, 1);
        runStarted();
    }

    /** Hands each started intent to the service it names, as the host would, and waits for it. */
    private void runStarted() throws Exception {
        // Idling first runs what the call posted, which may start further services.
        shadowOf(Looper.getMainLooper()).idle();
        // Runs until no started intent is left, since a handled intent may start another.
        for (Intent in; (in = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> cls = Class.forName(in.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(cls, in).create().startCommand(0, 1);
            // Worker loopers are idled so queued intents finish, then the main looper delivers the
            // broadcasts.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void downloadsThenDeletes() throws Exception {
        AudioCacheService s = service();
        String uri = http.url("/a.mp3");
        send(s, "DOWNLOAD", "FROM_URI", uri);
        File file = new File(s.getItemPath(uri));
        assertEquals("ID3 audio", new String(Files.readAllBytes(file.toPath())));
        assertTrue(s.isItemCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, s.getItem(uri).status);
        // STATUS_CHANGE events are dropped so only the download events are compared, in order.
        got.removeIf("STATUS_CHANGE"::equals);
        assertEquals("[DOWNLOADING, DOWNLOADED]", got.toString());
        send(s, "DOWNLOAD", "FROM_URI", uri);
        // A second download of a cached URI reports ALREADY_IN_CACHE.
        assertTrue(got.contains("ALREADY_IN_CACHE"));
        assertFalse(shadowOf(s).isLastForegroundNotificationAttached());

        // AsyncTasks now run on the calling thread, so the delete is done before the asserts.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        send(s, "DELETE", "FROM_URI", uri);
        assertFalse(file.exists());
        assertFalse(s.isItemCached(uri));
        assertTrue(got.contains("DELETED"));
    }

    @Test
    public void rejectedOrCancelledDownloads() throws Exception {
        AudioCacheService s = service();
        String uri = http.url("/a.mp3"), to = new File(app.getFilesDir(), "a.mp3").getPath();
        s.setItemStatus(uri, CacheItem.Status.QUEUED);
        // The downloader is destroyed before it handles the intent, and the queued item must end
        // CANCELLED with no file written.
        Robolectric.buildService(FileDownloader.class).create().destroy().get().onHandleIntent(new Intent()
                .putExtra("com.TelviMex.extra.FROM_URI", uri).putExtra("com.TelviMex.extra.TO_PATH", to));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.Status.CANCELLED, s.getItem(uri).status);
        assertFalse(new File(to).exists());
        for (String path : new String[] {"/page.mp3", "/gone.mp3"}) {
            got.clear();
            send(s, "DOWNLOAD", "FROM_URI", http.url(path));
            assertTrue(got.contains("ERROR"));
            assertEquals(CacheItem.Status.ERROR, s.getItem(http.url(path)).status);
            assertFalse(new File(s.getItemPath(http.url(path))).exists());
        }
    }

    @Test
    public void savesAndLoadsBack() throws Exception {
        AudioCacheService s = service();
        // 7 is the extra result, which must survive the save and load.
        s.setItemStatus("u1", 7, CacheItem.Status.QUEUED);
        s.setItemFlag("u1", true);
        send(s, "SAVE_CACHE", "FILENAME", "c1");
        assertTrue(got.contains("SAVED"));
        got.clear();
        send(s, "LOAD_CACHE", "FILENAME", "c1");
        // Two loads of the same file give two LOADED events.
        send(s, "LOAD_CACHE", "FILENAME", "c1");
        assertEquals("[LOADED, LOADED]", got.toString());

        // After null is put under c1, switchCache on a fresh service must still bring back u1 with
        // its extra result 7 from the saved file.
        AudioCacheService.putCache("c1", null);
        AudioCacheService fresh = service();
        fresh.switchCache("c1", true);
        runStarted();
        assertTrue(got.contains("LOADED"));
        assertTrue(fresh.isItemCached("u1"));
        assertEquals(7, fresh.getItem("u1").extraResult);

        got.clear();
        // A missing file sends only ERROR.
        send(fresh, "LOAD_CACHE", "FILENAME", "missing");
        assertEquals("[ERROR]", got.toString());
    }

    @Test
    public void downloadForAnotherCacheIsRecordedByUpdater() throws Exception {
        service();
        String to = new File(app.getFilesDir(), "b.mp3").getPath();
        // The download is started straight on FileDownloader, naming cache file c2 rather than
        // going through the service.
        app.startService(new Intent(app, FileDownloader.class).putExtra("com.TelviMex.extra.FROM_URI", http.url("/a.mp3"))
                .putExtra("com.TelviMex.extra.TO_PATH", to).putExtra("com.TelviMex.extra.AUDIO_CACHE_FILENAME", "c2"));
        runStarted();
        assertTrue(got.contains("DOWNLOADED"));
        // The c2 file is read back into a new map to check the recorded path and status.
        AudioCacheMap map = new AudioCacheMap(9, null);
        map.readFrom(app.openFileInput("c2"));
        assertTrue(map.isCached(http.url("/a.mp3")));
        assertEquals(to, map.getPath(http.url("/a.mp3")));
        assertEquals(CacheItem.Status.DOWNLOADED, map.getItem(http.url("/a.mp3")).status);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientSetsItemsAndOldestIsEvicted() throws Exception {
        AudioCacheService s = service();
        AudioCacheApi api = ((ServiceBinder<AudioCacheApi>) s.onBind(new Intent())).getService();
        File file = new File(api.getCacheDirectory(), "k0.mp3");
        file.getParentFile().mkdirs();
        file.createNewFile();
        // The path is set on the cache directly, so k0 points at the empty file made above.
        s.cache.setPath("k0", file.getPath());
        api.setItemFlag("k0", true);
        api.setItemStatus("k0", CacheItem.Status.QUEUED);
        api.setItemProgress("k0", 40);
        assertEquals(40, api.getItem("k0").progress);
        assertEquals("k0.mp3", api.getItemFileName("k0"));
        shadowOf(Looper.getMainLooper()).idle();
        // Several setter calls produce just one STATUS_CHANGE once the main looper idles.
        assertEquals("[STATUS_CHANGE]", got.toString());

        // Adding as many READY items as the default size puts the cache one over, and k0, the
        // oldest, is evicted with its file.
        for (int i = 1; i <= AudioCacheService.getDefaultCacheSize(); i++) {
            api.setItemStatus("k" + i, CacheItem.Status.READY);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(api.isItemReady("k0"));
        assertFalse(file.exists());
        assertTrue(got.contains("DELETED"));
    }
}
