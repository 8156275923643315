/*
 * Tests DnsService's resolver chain and EnhancedDns plugged into OkHttp. DnsService's DNS server
 * is pointed at LocalDns, which knows only java.example.test. Its DoH and DNSPod-style URL
 * patterns point at the mock web server, so other names fall through to the HTTP replies each test
 * queues.
 */
package me.ew.rdns.lib.dns;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import me.ew.rdns.lib.LocalDns;
import me.ew.rdns.lib.RdnsConfig;
import me.ew.rdns.lib.TestRdns;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DnsServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final MockWebServer web = new MockWebServer();
    private LocalDns dns;

    @Before
    public void setUp() throws Exception {
        dns = new LocalDns(Map.of("java.example.test", "127.0.0.8"));
        web.start();
        DnsService.DNS_CONFIG_SERVER = "127.0.0.1";
        DnsService.DNS_OVER_HTTPS_URL = web.url("/resolve") + "?name=%s";
        DnsService.DNS_OVER_DNSPROD_URL = web.url("/d") + "?dn=%s";
    }

    @After
    public void tearDown() throws Exception {
        dns.close();
        web.shutdown();
    }

    @Test
    public void lookupUsesDnsJavaThenDohThenDnspod() throws Exception {
        DnsService service = DnsService.getInstance();
        // Answered by LocalDns, with no HTTP reply queued yet.
        assertEquals("127.0.0.8", service.lookup("java.example.test").get(0).getHostAddress());

        web.enqueue(new MockResponse().setBody("{\"Answer\": [{\"type\": 1, \"data\": \"127.0.0.4\"}]}"));
        // LocalDns gives NXDOMAIN, so the queued DoH JSON supplies the address.
        assertEquals("127.0.0.4", service.lookup("nx1.example.test").get(0).getHostAddress());
        assertEquals("/resolve?name=nx1.example.test", web.takeRequest().getPath());

        // DoH fails with 500, and the plain-text reply then comes from the DNSPod-style path.
        // toString shows name/address.
        web.enqueue(new MockResponse().setResponseCode(500));
        web.enqueue(new MockResponse().setBody("127.0.0.5"));
        assertEquals("nx2.example.test/127.0.0.5", service.lookup("nx2.example.test").get(0).toString());
    }

    @Test
    public void enhancedDnsResolvesThroughRdm() throws Exception {
        // The table maps api.example.test to the loopback address, where the mock server listens,
        // and no providers are set.
        TestRdns.init(folder.getRoot(), TestRdns.rdm(1, "api.example.test A 127.0.0.1"), new RdnsConfig());
        web.enqueue(new MockResponse().setBody("hello"));
        OkHttpClient client = new OkHttpClient.Builder().dns(new EnhancedDns()).build();

        try (Response response = client.newCall(new Request.Builder()
                .url("http://api.example.test:" + web.getPort() + "/").build()).execute()) {
            assertEquals("hello", response.body().string());
        }
        // Host keeps the original name and port, because only the address used to connect came
        // from the table.
        assertEquals("api.example.test:" + web.getPort(), web.takeRequest().getHeader("Host"));
    }
}
