/*
 * Tests the host-switch and service-unreachable interceptors. The mock server answers 500 for /rdm
 * and for paths starting with /fail, and pong for everything else. Setup caches a table whose RPL
 * record maps live.example.test to the mock server. It also configures a web provider at /rdm, so
 * any table reload shows up as a recorded /rdm request.
 */
package me.ew.rdns.lib.intercept;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.ConnectException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.ew.rdns.lib.Constants;
import me.ew.rdns.lib.RdnsConfig;
import me.ew.rdns.lib.TestRdns;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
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
public class InterceptorTest {

    /**
     * Port 1 on the loopback address, which is expected to refuse connections.
     */
    private static final String DEAD = "http://127.0.0.1:1";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final MockWebServer web = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return request.getPath().equals("/rdm") || request.getPath().startsWith("/fail")
                        ? new MockResponse().setResponseCode(500).setBody("error")
                        : new MockResponse().setBody("pong");
            }
        });
        web.start();
        String server = "http://127.0.0.1:" + web.getPort();
        // /rdm always answers 500, so a reload never replaces this table; only the request itself
        // is checked.
        TestRdns.init(folder.getRoot(), TestRdns.rdm(1, "http://live.example.test RPL " + server),
                new RdnsConfig().setProvider("web|" + server + "/rdm|0123456789abcdef"));
    }

    @After
    public void tearDown() throws Exception {
        web.shutdown();
    }

    private String call(Interceptor interceptor, String url) throws IOException {
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(interceptor).build();
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            return response.body().string();
        }
    }

    private void assertRdmReloaded() throws InterruptedException {
        // Each wait lasts up to 10 seconds. takeRequest returns null on timeout, which ends the
        // loop and fails the test.
        for (RecordedRequest request; (request = web.takeRequest(10, TimeUnit.SECONDS)) != null; ) {
            if (request.getPath().equals("/rdm")) return;
        }
        fail("rdm not reloaded");
    }

    /**
     * Builds an interceptor over the given hosts, tried in order, whose onPreProcess does nothing.
     */
    private static BaseHostSwitchInterceptor hosts(String... hosts) {
        return new BaseHostSwitchInterceptor() {
            @Override
            public List<String> onAddHosts() {
                return Arrays.asList(hosts);
            }

            @Override
            public void onPreProcess(Request request) {
            }
        };
    }

    @Test
    public void hostSwitchSkipsDeadHostAndReplacesByRpl() throws Exception {
        BaseHostSwitchInterceptor interceptor = hosts(DEAD, "http://live.example.test");

        // The stub base is swapped. DEAD refuses, so the index moves to 1, and live.example.test
        // is replaced through RPL by the mock server.
        assertEquals("pong", call(interceptor, Constants.STUB_BASEURL + "/ping?q=1"));
        assertEquals(1, interceptor.getHostIndex());
        // Path and query survive the host swap.
        assertEquals("/ping?q=1", web.takeRequest().getPath());
    }

    @Test
    public void hostSwitchSkipsHostAnsweringError() throws Exception {
        // A 500 answer counts as a failed host, just like a refused connection.
        BaseHostSwitchInterceptor interceptor = hosts(web.url("/fail").toString(), "http://live.example.test");

        assertEquals("pong", call(interceptor, Constants.STUB_BASEURL + "/ping"));
        assertEquals(1, interceptor.getHostIndex());
    }

    @Test
    public void hostSwitchWithAllHostsDeadReloadsRdm() throws Exception {
        try {
            // DEAD + "0" is port 10, also expected to be closed. With every host down, the
            // connection error is rethrown and a table reload follows.
            call(hosts(DEAD, DEAD + "0"), Constants.STUB_BASEURL + "/ping");
            fail("no host answers");
        } catch (ConnectException expected) {
        }
        assertRdmReloaded();
    }

    @Test
    public void serviceUnreachableReloadsRdmAndRethrows() throws Exception {
        ServiceUnreachableInterceptor interceptor = new ServiceUnreachableInterceptor();
        // A reachable call passes through unchanged.
        assertEquals("pong", call(interceptor, web.url("/ping").toString()));
        try {
            // The connection failure is rethrown as an IOException, and a table reload follows.
            call(interceptor, DEAD + "/ping");
            fail("the server is dead");
        } catch (IOException expected) {
        }
        assertRdmReloaded();
    }
}
