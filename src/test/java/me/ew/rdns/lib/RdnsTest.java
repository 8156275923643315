/*
 * Tests Rdns lookups over a routing table cache written before each init. LocalDns answers two
 * names on the loopback address, which is the dnsServer the rdm helper writes. Both HTTP resolver
 * URL patterns point at the mock web server. With metrics on, the listener logs each lookup as
 * hostname and resolve method, so tests can assert which path answered and in what order.
 */
package me.ew.rdns.lib;

import static me.ew.rdns.lib.TestRdns.rdm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import me.ew.rdns.lib.rdns.RdnsEvent;
import me.ew.rdns.lib.rdns.RdnsListener;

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
public class RdnsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final MockWebServer web = new MockWebServer();
    private final List<String> methods = new ArrayList<>();
    private LocalDns dns;
    private final RdnsConfig config = new RdnsConfig().setMetricOn(true).setRdnsListener(new RdnsListener() {
        @Override
        public void onEvent(RdnsEvent event) {
            methods.add(event.getHostname() + " " + event.getResolveMethod());
        }

        @Override
        public void onRdmUpdate() {
        }
    });

    @Before
    public void setUp() throws Exception {
        dns = new LocalDns(Map.of("target.example.test", "127.0.0.2", "other.example.test", "127.0.0.3"));
        web.start();
        // Each %s takes the hostname, and the path tells the two HTTP resolvers apart.
        Rdns.DNS_OVER_HTTPS_URL = web.url("/doh") + "?name=%s";
        Rdns.DNS_OVER_DNSPROD_URL = web.url("/d") + "?dn=%s";
    }

    @After
    public void tearDown() throws Exception {
        dns.close();
        web.shutdown();
    }

    /**
     * Joins every address as name/address, separated by commas. getHostName returns the name the
     * address was built with, so the spelling asked for shows: API.example.test keeps its
     * capitals.
     */
    private static String lookup(String host) throws UnknownHostException {
        StringBuilder result = new StringBuilder();
        for (InetAddress address : Rdns.getInstance().lookup(host)) {
            result.append(result.length() == 0 ? "" : ",").append(address.getHostName()).append("/").append(address.getHostAddress());
        }
        return result.toString();
    }

    @Test
    public void lookupAnswersFromRdmThenMiniDns() throws Exception {
        TestRdns.init(folder.getRoot(), rdm(3, "api.example.test A 127.0.0.1",
                "alias.example.test CNAME target.example.test"), config);

        // An IP literal comes straight back and logs no event, since the final list has three
        // entries and none is for it.
        assertEquals("10.0.0.9", Rdns.getInstance().lookup("10.0.0.9").get(0).getHostAddress());
        // Upper case still matches the lower-case A record, and the event reads RDM.
        assertEquals("API.example.test/127.0.0.1", lookup("API.example.test"));
        // The CNAME record doesn't answer on its own. The event reads RDNS, and the address is
        // LocalDns's entry for target.example.test.
        assertEquals("alias.example.test/127.0.0.2", lookup("alias.example.test"));
        assertEquals("other.example.test/127.0.0.3", lookup("other.example.test"));
        assertEquals(Arrays.asList("API.example.test RDM", "alias.example.test RDNS", "other.example.test RDNS"), methods);
    }

    @Test
    public void lookupFallsBackToDohThenDnspodThenSystem() throws Exception {
        TestRdns.init(folder.getRoot(), rdm(3, "api.example.test A 127.0.0.1"), config);

        // LocalDns answers NXDOMAIN for the nx names, so this DoH reply is used. It holds a CNAME
        // (type 5) and then an A (type 1), and only the A's data becomes an address.
        web.enqueue(new MockResponse().setBody("{\"Answer\": [{\"type\": 5, \"data\": \"cdn.example.test.\"},"
                + " {\"type\": 1, \"data\": \"127.0.0.4\"}]}"));
        assertEquals("nx1.example.test/127.0.0.4", lookup("nx1.example.test"));
        assertEquals("/doh?name=nx1.example.test", web.takeRequest().getPath());

        // DoH gets 500, then the DNSPod-style path returns two semicolon-separated addresses,
        // which are kept in order.
        web.enqueue(new MockResponse().setResponseCode(500));
        web.enqueue(new MockResponse().setBody("127.0.0.5;127.0.0.6"));
        assertEquals("nx2.example.test/127.0.0.5,nx2.example.test/127.0.0.6", lookup("nx2.example.test"));

        for (int i = 0; i < 4; i++) {
            web.enqueue(new MockResponse().setResponseCode(500));
        }
        // localhost still resolves while the HTTP replies fail, and its event reads RDNS.
        assertEquals("localhost/127.0.0.1", lookup("localhost"));
        // No resolver knows nx3, so lookup throws UnknownHostException and the event reads SYSTEM.
        try {
            Rdns.getInstance().lookup("nx3.example.test");
            fail("no resolver knows nx3");
        } catch (UnknownHostException expected) {
        }
        assertEquals(Arrays.asList("nx1.example.test RDNS", "nx2.example.test RDNS", "localhost RDNS",
                "nx3.example.test SYSTEM"), methods);
    }

    @Test
    public void rplAndPctRecords() throws Exception {
        // Keys are whole base URLs. RPL maps one to a replacement, and PCT maps one to another
        // URL. lost points at none.example.test, which has no RPL record.
        TestRdns.init(folder.getRoot(), rdm(3, "http://api.example.test RPL http://127.0.0.1:8080",
                "http://old.example.test PCT http://api.example.test",
                "http://lost.example.test PCT http://none.example.test"), config);
        Rdns rdns = Rdns.getInstance();

        assertEquals("http://127.0.0.1:8080", rdns.lookupRpl("http://api.example.test"));
        // A missing RPL gives an empty string, while a missing PCT gives null.
        assertEquals("", rdns.lookupRpl("http://none.example.test"));
        // In the list form, an entry without an RPL stays as given instead of becoming empty.
        assertEquals(Arrays.asList("http://127.0.0.1:8080", "http://none.example.test"),
                rdns.lookupServerListRps(Arrays.asList("http://api.example.test", "http://none.example.test")));
        assertEquals("http://api.example.test", rdns.lookupPCT("http://old.example.test"));
        assertNull(rdns.lookupPCT("http://none.example.test"));
        // Chained: old goes by PCT to api, then by RPL to the port 8080 URL.
        assertEquals("http://127.0.0.1:8080", rdns.lookupPCTAndRpl("http://old.example.test"));
        // PCT succeeds, but none.example.test has no RPL, so the combined call gives null.
        assertNull(rdns.lookupPCTAndRpl("http://lost.example.test"));
    }

    @Test
    public void cacheThatDoesNotDecryptLeavesRdnsWithoutRdm() throws Exception {
        // A cache file that cannot be decrypted: init must still succeed, leaving Rdns with no
        // table.
        Files.write(new File(folder.getRoot(), "rdm_cache.dat").toPath(), "not an rdm".getBytes());
        TestRdns.init(folder.getRoot(), null, config.setSystemDnsFirst(true));

        assertEquals("", Rdns.getInstance().lookupRpl("http://api.example.test"));
        assertNull(Rdns.getInstance().lookupPCT("http://old.example.test"));
        assertEquals("localhost/127.0.0.1", lookup("localhost"));
    }

    @Test
    public void rdmSystemFirstOverridesConfig() throws Exception {
        // systemFirst 1 replaces the 0 that rdm writes, and after init the caller's config reads
        // true.
        TestRdns.init(folder.getRoot(), rdm(3, "api.example.test A 127.0.0.1")
                .replace("\"systemFirst\": 0", "\"systemFirst\": 1"), config);
        assertEquals(true, config.isSystemDnsFirst());
        assertEquals("localhost/127.0.0.1", lookup("localhost"));
        // No HTTP request is made, since localhost needs neither DoH nor DNSPod here.
        assertEquals(0, web.getRequestCount());
    }

    @Test
    public void configParsesProvidersAndClones() throws Exception {
        // Four comma-separated entries of type|extra1|key. broken|x and |y|z are dropped, leaving
        // web and then gist.
        RdnsConfig parsed = new RdnsConfig().setProvider("web|http://127.0.0.1:8080/rdm|k1,broken|x,gist|abc|k2,|y|z");
        List<RdnsConfig.ProviderConfig> providers = parsed.getProviderConfigList();
        assertEquals(2, providers.size());
        assertEquals("web http://127.0.0.1:8080/rdm k1", providers.get(0).getType() + " "
                + providers.get(0).getExtra1() + " " + providers.get(0).getKey());
        assertEquals("gist abc k2", providers.get(1).getType() + " " + providers.get(1).getExtra1() + " " + providers.get(1).getKey());

        TestRdns.init(folder.getRoot(), null, config);
        // setRdmSyncInterval returns the same object, so the clone carries 5000. assertSame shows
        // that updateConfig keeps that very clone.
        RdnsConfig copy = parsed.setRdmSyncInterval(5000).clone();
        Rdns.getInstance().updateConfig(copy);
        assertSame(copy, Rdns.getInstance().getRdnsConfig());
        assertEquals(5000, copy.getRdmSyncInterval());
        assertEquals(providers, copy.getProviderConfigList());
    }
}
