package me.ew.rdns.lib;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import me.ew.rdns.lib.util.AESUtils;

import org.robolectric.RuntimeEnvironment;

/**
 * test helper: writes the encrypted rdm cache and starts Rdns over it
 */
public class TestRdns {

    /** an rdm with dnsServer 127.0.0.1, records as "hostname TYPE payload" */
    public static String rdm(long version, String... records) {
        StringBuilder json = new StringBuilder("{\"version\": " + version
                + ", \"dnsServer\": \"127.0.0.1\", \"systemFirst\": 0, \"records\": [");
        for (int i = 0; i < records.length; i++) {
            String[] parts = records[i].split(" ");
            json.append(i == 0 ? "" : ", ").append(String.format(
                    "{\"hostname\": \"%s\", \"type\": \"%s\", \"payload\": \"%s\"}", parts[0], parts[1], parts[2]));
        }
        return json.append("]}").toString();
    }

    /** writes the cache when rdmJson is given, then Rdns.init; the sync timer waits a whole interval */
    public static void init(File dir, String rdmJson, RdnsConfig config) throws IOException {
        if (rdmJson != null) {
            String crypt = AESUtils.encryptToBase64(rdmJson, Constants.AES_KEY, Constants.AES_IV);
            Files.write(new File(dir, "rdm_cache.dat").toPath(), crypt.getBytes(StandardCharsets.UTF_8));
        }
        RuntimeEnvironment.getApplication().getSharedPreferences("rdns_rdm", 0).edit()
                .putLong("rdm_refresh_time", System.currentTimeMillis()).commit();
        Rdns.init(RuntimeEnvironment.getApplication(), config.setLocalRdmPath(dir.getPath()));
    }
}
