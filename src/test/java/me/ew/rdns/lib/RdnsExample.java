/*
 * Drives the library end to end under Robolectric, with settings taken from system properties. It
 * builds a config with a cache path, providers and an update listener, starts Rdns, asks for a
 * refresh and waits up to 30 seconds for a newer table. It then prints the lookup and RPL result
 * for each host and fetches one URL through an OkHttp client that resolves with EnhancedDns.
 */
package me.ew.rdns.lib;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import me.ew.rdns.lib.dns.EnhancedDns;
import me.ew.rdns.lib.rdm.provider.GistRdmProvider;
import me.ew.rdns.lib.rdns.RdnsEvent;
import me.ew.rdns.lib.rdns.RdnsListener;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's example, an app's part with Robolectric as the host; not a test, left out of the plain run:
 * mvn -q test -Dtest=RdnsExample -Drdns.provider=... -Drdns.hosts=... -Drdns.url=... [-Drdns.gistApi=...]
 */
@RunWith(RobolectricTestRunner.class)
public class RdnsExample {

    @Test
    public void run() throws Exception {
        // Replaces the whole pattern. String.format ignores an unused argument, so a value without
        // %s silently drops the gist id.
        if (System.getProperty("rdns.gistApi") != null) {
            GistRdmProvider.GIST_API_URL = System.getProperty("rdns.gistApi");
        }
        CountDownLatch updated = new CountDownLatch(1);
        // Without rdns.cache, the table is cached under target/rdns-example.
        RdnsConfig config = new RdnsConfig()
                .setLocalRdmPath(System.getProperty("rdns.cache", "target/rdns-example"))
                .setProvider(System.getProperty("rdns.provider"))
                .setRdnsListener(new RdnsListener() {
                    @Override
                    public void onEvent(RdnsEvent event) {
                    }

                    @Override
                    public void onRdmUpdate() {
                        updated.countDown();
                    }
                });
        Rdns.init(RuntimeEnvironment.getApplication(), config);
        Rdns.getInstance().loadRDnsFromServer();
        // A timeout is printed, not failed: a cached table as new as every provider's brings no
        // update.
        System.out.println(updated.await(30, TimeUnit.SECONDS) ? "rdm updated" : "no newer rdm from the providers");

        // An unset rdns.hosts splits into one empty string, so one lookup of an empty name still
        // runs.
        for (String host : System.getProperty("rdns.hosts", "").split(",")) {
            System.out.println(host + " -> " + Rdns.getInstance().lookup(host)
                    + ", rpl of http://" + host + " -> " + Rdns.getInstance().lookupRpl("http://" + host));
        }
        OkHttpClient client = new OkHttpClient.Builder().dns(new EnhancedDns()).build();
        try (Response response = client.newCall(new Request.Builder().url(System.getProperty("rdns.url")).build()).execute()) {
            System.out.println(response.code() + " " + response.body().string());
        }
    }
}
