/*
 * Tests how routing tables arrive from remote providers. The mock server serves a version 5 table
 * encrypted with KEY1 at /v5, a gist JSON wrapping a version 7 table encrypted with KEY2 at
 * /gists/g7, and 500 for anything else. The gist API pattern is pointed at this server.
 * onRdmUpdate releases a latch, so each test waits for the asynchronous update before checking
 * lookups.
 */
package me.ew.rdns.lib;

import static me.ew.rdns.lib.TestRdns.rdm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import me.ew.rdns.lib.rdm.Rdm;
import me.ew.rdns.lib.rdm.RdmManager;
import me.ew.rdns.lib.rdm.provider.GistRdmProvider;
import me.ew.rdns.lib.rdm.provider.WebRdmProvider;
import me.ew.rdns.lib.rdns.RdnsEvent;
import me.ew.rdns.lib.rdns.RdnsListener;
import me.ew.rdns.lib.util.AESUtils;
import me.ew.rdns.lib.util.GsonUtils;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RdmSyncTest {

    /**
     * Each is sixteen ASCII characters, giving 16-byte AES keys. A table decrypts only with the
     * key it was encrypted with.
     */
    private static final String KEY1 = "0123456789abcdef";
    private static final String KEY2 = "fedcba9876543210";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final MockWebServer web = new MockWebServer();
    /**
     * JUnit builds a new instance for each test method, so every test gets a fresh latch, released
     * by the first update.
     */
    private final CountDownLatch updated = new CountDownLatch(1);
    private final RdnsConfig config = new RdnsConfig().setRdnsListener(new RdnsListener() {
        @Override
        public void onEvent(RdnsEvent event) {
        }

        @Override
        public void onRdmUpdate() {
            updated.countDown();
        }
    });

    private static String encrypt(String rdm, String key) {
        return AESUtils.encryptToBase64(rdm, key.getBytes(StandardCharsets.UTF_8), Constants.AES_IV);
    }

    @Before
    public void setUp() throws Exception {
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                switch (request.getPath()) {
                    case "/v5":
                        return new MockResponse().setBody(encrypt(rdm(5, "api.example.test A 127.0.0.5"), KEY1));
                    case "/gists/g7":
                        return new MockResponse().setBody("{\"id\": \"g7\", \"files\": {\"rdm.txt\": {\"content\": \""
                                + encrypt(rdm(7, "api.example.test A 127.0.0.7"), KEY2) + "\"}}}");
                    default:
                        return new MockResponse().setResponseCode(500);
                }
            }
        });
        web.start();
        // Keeps %s after /gists/, so the id g7 lands on the /gists/g7 case.
        GistRdmProvider.GIST_API_URL = web.url("/gists/") + "%s";
    }

    @After
    public void tearDown() throws Exception {
        web.shutdown();
    }

    @Test
    public void newestProviderWinsAndIsCached() throws Exception {
        // Four providers: /fail gives 500, the gist gives version 7 and the third gives version 5.
        // The last pairs KEY2 with a KEY1 table, so it cannot decrypt. Expecting the version 7
        // address shows that the newest table wins whatever the order.
        TestRdns.init(folder.getRoot(), null, config.setProvider("web|" + web.url("/fail") + "|" + KEY1
                + ",gist|g7|" + KEY2 + ",web|" + web.url("/v5") + "|" + KEY1 + ",web|" + web.url("/v5") + "|" + KEY2));
        Rdns.getInstance().loadRDnsFromServer();

        assertTrue(updated.await(10, TimeUnit.SECONDS));
        assertEquals("127.0.0.7", Rdns.getInstance().lookup("api.example.test").get(0).getHostAddress());
        // Re-init with no providers and no cache written by TestRdns. The same answer shows that
        // the version 7 table was cached in the folder and read back.
        TestRdns.init(folder.getRoot(), null, new RdnsConfig());
        assertEquals("127.0.0.7", Rdns.getInstance().lookup("api.example.test").get(0).getHostAddress());
    }

    @Test
    public void providerReturnsOnlyANewerRdm() {
        // Parsed straight from JSON, without encryption, only to stand as the current version 6.
        Rdm v6 = GsonUtils.getGson().fromJson(rdm(6, "api.example.test A 127.0.0.6"), Rdm.class);
        WebRdmProvider v5 = new WebRdmProvider(web.url("/v5").toString(), KEY1);

        assertEquals(5, v5.getLatest(null).getVersion());
        // Version 5 is not above 6, so the result is null.
        assertNull(v5.getLatest(v6));
        assertEquals(7, new GistRdmProvider("g7", KEY2).getLatest(v6).getVersion());
        // With the wrong key, decryption gives null, so no table is returned.
        assertNull(new GistRdmProvider("g7", KEY1).getLatest(null));
        assertNull(new WebRdmProvider(web.url("/fail").toString(), KEY1).getLatest(null));
        // Port 1 refuses the connection, and the caught exception turns into null.
        assertNull(new WebRdmProvider("http://127.0.0.1:1/", KEY1).getLatest(null));
    }

    @Test
    public void timerTakesNewerRdm() throws Exception {
        long interval = RdmManager.SYNC_INTERVAL;
        try {
            // There is no explicit refresh here. TestRdns.init stamps the refresh time as now, so
            // the update must come from the sync timer after one interval of 300.
            TestRdns.init(folder.getRoot(), null, config.setRdmSyncInterval(300).setProvider("gist|g7|" + KEY2));

            assertTrue(updated.await(10, TimeUnit.SECONDS));
            assertEquals("127.0.0.7", Rdns.getInstance().lookup("api.example.test").get(0).getHostAddress());
        } finally {
            // Puts the static interval back, so later tests don't inherit this test's value.
            RdmManager.SYNC_INTERVAL = interval;
        }
    }
}
