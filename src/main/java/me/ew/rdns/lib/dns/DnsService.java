/*
 * Resolves a hostname through a chain of fallbacks, where each stage signals failure with
 * UnknownHostException and that exception moves control to the next stage. A dotted IPv4 literal
 * is returned as is. Otherwise the dnsjava default resolver answers, then a DNS-over-HTTPS JSON
 * query, then a plain HTTP lookup that returns semicolon-separated addresses. The last stage's
 * exception reaches the caller. The constructor installs the process-wide dnsjava resolver from
 * the static server list, so DNS_CONFIG_SERVER must be set before the first getInstance call.
 */
package me.ew.rdns.lib.dns;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import me.ew.rdns.lib.rdns.DnsOverHttpsDo;
import me.ew.rdns.lib.util.GsonUtils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.xbill.DNS.Address;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

/**
 * the service based on dns.jar for query dns
 */
public class DnsService {

    private static Pattern IP_PATTERN = Pattern.compile("^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$");
    /**
     * The raw hostname is substituted for %s without URL encoding.
     */
    static String DNS_OVER_HTTPS_URL = "https://dns.google.com/resolve?name=%s";
    public static final String DNS_EXTENDED_SERVER_DEFAULT = "8.8.8.8,8.8.4.4,208.67.222.222,208.67.220.220,205.251.198.30";
    /**
     * An empty value selects the default list; it is read only when the singleton is first built.
     */
    public static String DNS_CONFIG_SERVER = "";
    /**
     * The response body is expected to be IPv4 addresses separated by semicolons.
     */
    static String DNS_OVER_DNSPROD_URL = "http://119.29.29.29/d?dn=%s";

    private static DnsService sInstance;

    /**
     * Lazily creates the single instance; the first call also replaces dnsjava's global default
     * resolver through the constructor.
     */
    public static DnsService getInstance() {
        if (sInstance == null) {
            synchronized (DnsService.class) {
                if (sInstance == null) {
                    sInstance = new DnsService();
                }
            }
        }
        return sInstance;
    }

    private DnsService() {
        initDnsJava();
    }

    /**
     * Lookup.setDefaultResolver is process-wide, so Address.getByName in lookup queries these
     * servers. If SimpleResolver throws, the previous default resolver stays in place.
     */
    private void initDnsJava() {
        try {
            ExtendedResolver extendedResolver = new ExtendedResolver();
            String dnsServers = TextUtils.isEmpty(DNS_CONFIG_SERVER) ? DNS_EXTENDED_SERVER_DEFAULT : DNS_CONFIG_SERVER;
            for (String dns : TextUtils.split(dnsServers, ",")) {
                if (isValidIp(dns)) {
                    extendedResolver.addResolver(new SimpleResolver(dns));
                }
            }
            Lookup.setDefaultResolver(extendedResolver);
        } catch (UnknownHostException e) {
            Log.e("rdns", "init dns java");
        }
    }

    /**
     * The dnsjava stage yields one address, while the two HTTP fallbacks may yield several.
     */
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        // A literal IP needs no network query.
        if (isValidIp(hostname)) {
            return Collections.singletonList(InetAddress.getByName(hostname));
        }
        try {
            return Collections.singletonList(Address.getByName(hostname));
        } catch (UnknownHostException e) {
            Log.e("rdns", e.toString());
            try {
                return dnsOverHttps(hostname);
            } catch (UnknownHostException e2) {
                // Any failure here propagates to the caller as UnknownHostException.
                return dnsOverDnsProd(hostname);
            }
        }
    }

    private boolean isValidIp(String ip) {
        return !TextUtils.isEmpty(ip)
                && ip.length() >= 7
                && ip.length() <= 15
                && IP_PATTERN.matcher(ip).matches();
    }

    /**
     * UnknownHostException is an IOException, so the status and empty-result exceptions thrown
     * below are caught at the catch clause and rethrown with the "dns over https error" prefix.
     */
    private List<InetAddress> dnsOverHttps(String hostname) throws UnknownHostException {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        BufferedReader bufferedReader = null;
        try {
            connection = (HttpURLConnection) new URL(String.format(DNS_OVER_HTTPS_URL, hostname)).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int retCode = connection.getResponseCode();
            // Any status outside 2xx, including 3xx, counts as failure.
            if (retCode < 200 || retCode >= 300) {
                throw new UnknownHostException("dns over https response code error " + retCode);
            }
            inputStream = connection.getInputStream();
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            DnsOverHttpsDo result = GsonUtils.getGson().fromJson(bufferedReader, DnsOverHttpsDo.class);
            List<InetAddress> ipList = new ArrayList<>();
            if (result != null && result.getAnswers() != null) {
                for (DnsOverHttpsDo.Answer answer : result.getAnswers()) {
                    // isValidIp ensures getByName only parses a literal and never starts another
                    // DNS query.
                    if (answer.getType() == Type.A && isValidIp(answer.getData())) {  // 1是ipv4， 5是域名
                        ipList.add(
                                InetAddress.getByAddress(hostname, InetAddress.getByName(answer.getData()).getAddress()));
                    }
                }
            }
            if (ipList.size() == 0) {
                throw new UnknownHostException("dns over https result has no valid data ");
            }
            Log.e("rdns", "dns over https sucess for " + hostname);
            return ipList;
        } catch (IOException e) {
            Log.e("rdns", "dns over https error for " + hostname);
            throw new UnknownHostException("dns over https error , error message: " + e.getMessage());
        } finally {
            // Runs on success and on failure, releasing the connection and streams in either case.
            if (connection != null) {
                connection.disconnect();
            }
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException ignore) {

            }
        }
    }

    private List<InetAddress> dnsOverDnsProd(String hostname) throws UnknownHostException {
        try {
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .build();
            Request request = new Request.Builder()
                    .url(String.format(DNS_OVER_DNSPROD_URL, hostname))
                    .build();
            Response response = okHttpClient.newCall(request).execute();
            String result = response.body().string();
            Log.e("rdns", "dns over dnsprod for [%s] is [%s]" + hostname + result);
            if (TextUtils.isEmpty(result)) {
                Log.e("rdns", "dns over dnsprod for [%s] return empty" + hostname);
                throw new UnknownHostException("dns over dnsprod get empty ");
            }
            String[] ips = result.split(";");
            List<InetAddress> ipList = new ArrayList<>();
            for (String ip : ips) {
                if (isValidIp(ip)) {
                    ipList.add(
                            InetAddress.getByAddress(hostname, InetAddress.getByName(ip).getAddress()));
                }
            }
            if (ipList.isEmpty()) {
                Log.d("rdns", "dns over dnsprod for invalid ip is empty" + hostname);
                throw new UnknownHostException("dns over dnsprod invalid ip is empty ");
            }
            Log.d("rdns", "dns over dnsprod for [%s] OK [%s]" + hostname + result);
            return ipList;
        } catch (Exception e) {
            Log.w("rdns", "dns over dnsprod error for %s" + hostname);
            // A connection refusal gets a fixed message instead of the underlying one.
            if (e instanceof ConnectException) {
                throw new UnknownHostException(
                        "dns over dnsprod error, error message: DNS parsing failed");
            }
            throw new UnknownHostException("dns over dnsprod error, error message: " + e.getMessage());
        }
    }

}
