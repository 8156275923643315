/*
 * Resolves hostnames to addresses through a chain of sources, held in a process-wide singleton
 * that init builds and getInstance hands out. lookup first reads records from RdmManager: A
 * records are returned directly, and a CNAME sends resolution to its target. Otherwise the name
 * goes to lookupStart, which orders the system resolver and MiniDNS by a config flag. MiniDNS
 * failures fall through to a DNS-over-HTTPS JSON query and then to a plain HTTP query, and any
 * throwable escaping the chain ends in one last system lookup. Other methods read RPL and PCT
 * records from the same RdmManager.
 */
package me.ew.rdns.lib;

import static me.ew.rdns.lib.Constants.TAG;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import me.ew.rdns.lib.rdm.RdmManager;
import me.ew.rdns.lib.rdm.RdmRecord;
import me.ew.rdns.lib.rdns.DnsOverHttpsDo;
import me.ew.rdns.lib.rdns.RdnsEvent;
import me.ew.rdns.lib.util.GsonUtils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.minidns.AbstractDnsClient;
import org.minidns.DnsClient;
import org.minidns.dnsserverlookup.AbstractDnsServerLookupMechanism;
import org.minidns.dnsserverlookup.AndroidUsingExec;
import org.minidns.dnsserverlookup.AndroidUsingReflection;
import org.minidns.dnsserverlookup.UnixUsingEtcResolvConf;
import org.minidns.hla.ResolverApi;
import org.minidns.hla.ResolverResult;
import org.minidns.record.A;
import org.minidns.util.InetAddressUtil;
import org.xbill.DNS.Type;

public class Rdns {

    /**
     * Null until the first init; every init call replaces it.
     */
    private static Rdns sInstance;

    /**
     * Builds a fresh instance on each call, and construction loads RDM data and configures MiniDNS
     * before it returns.
     */
    public static void init(Context context, RdnsConfig rdnsConfig) {
        sInstance = new Rdns(context, rdnsConfig);
    }

    public static Rdns getInstance() {
        // Precondition: init must have run, or every caller of getInstance gets this exception.
        if (sInstance == null) throw new IllegalStateException("please init Rdns before use");
        return sInstance;
    }

    private RdnsConfig rdnsConfig;
    private RdmManager rdmManager;
    private ResolverApi resolverApi;
    /**
     * Static so that the anonymous lookup mechanism registered with DnsClient returns the list
     * built by the most recent initMiniDns.
     */
    private static List<String> dnsServers;

    /**
     * Format template whose %s receives the hostname and asks for A records; the reply is JSON
     * parsed into DnsOverHttpsDo.
     */
    static String DNS_OVER_HTTPS_URL = "https://1.1.1.1/dns-query?name=%s&type=A";
    /**
     * Format template whose %s receives the hostname; the reply body is plain text of
     * semicolon-separated addresses, as parsed by dnsOverDnsProd.
     */
    static String DNS_OVER_DNSPROD_URL = "http://119.29.29.29/d?dn=%s";

    /**
     * Order matters: initMiniDns reads the DNS server list and the system-first setting from
     * rdmManager, so initRdm must run first.
     */
    private Rdns(Context context, RdnsConfig rdnsConfig) {
        this.rdnsConfig = rdnsConfig;
        initRdm(context);
        initMiniDns();
    }

    /**
     * Failures are only logged; if newInstance throws, rdmManager stays null, and every user of it
     * checks for that before use.
     */
    private void initRdm(Context context) {
        try {
            // A non-positive interval keeps RdmManager's own default, and because SYNC_INTERVAL is
            // static the value applies to every RdmManager instance.
            if (rdnsConfig.rdmSyncInterval > 0) {
                RdmManager.SYNC_INTERVAL = rdnsConfig.rdmSyncInterval;
            }
            rdmManager = RdmManager.newInstance(context, this.rdnsConfig);
            rdmManager.init();
        } catch (Exception e) {
            Log.e(TAG, "init rdm error", e);
        }
    }

    /**
     * After this runs, ResolverApi queries use only the servers in dnsServers, because the three
     * built-in server lookup mechanisms are removed and a single one returning that list is added.
     */
    private void initMiniDns() {
        try {
            resolverApi = ResolverApi.INSTANCE;
            // dns servers from rdm, or a fixed public list
            dnsServers = new ArrayList<>();
            // A null or empty list from RDM selects the fixed fallback list instead.
            if (rdmManager != null && rdmManager.getDnsServers() != null && !rdmManager.getDnsServers().isEmpty()) {
                Log.i(TAG, "dns servers set from rdm");
                dnsServers.addAll(rdmManager.getDnsServers());
            } else {
                dnsServers.add("8.8.4.4");
                dnsServers.add("9.9.9.9");
                dnsServers.add("1.1.1.1");
                dnsServers.add("8.8.8.8");
                dnsServers.add("208.67.222.222");
                dnsServers.add("200.221.11.100");
                dnsServers.add("223.5.5.5");
            }
            // first dns property
            int rdmSystemFirstProp = rdmManager == null ? -1 : rdmManager.getSystemDnsFirst();
            // A negative value, including the -1 used when rdmManager is null, leaves the config
            // untouched; 0 sets MiniDNS first and any positive value, e.g. 2, sets system first.
            // This writes into the RdnsConfig passed to init.
            if (rdmSystemFirstProp >= 0) {
                Log.i(TAG, "system first property set from rdm:" + rdmSystemFirstProp);
                if (rdmSystemFirstProp == 0) {
                    rdnsConfig.isSystemDnsFirst = false;
                } else {
                    rdnsConfig.isSystemDnsFirst = true;
                }
            }
            // remove system default mechanism
            DnsClient.removeDNSServerLookupMechanism(AndroidUsingExec.INSTANCE);
            DnsClient.removeDNSServerLookupMechanism(AndroidUsingReflection.INSTANCE);
            DnsClient.removeDNSServerLookupMechanism(UnixUsingEtcResolvConf.INSTANCE);

            DnsClient.setDefaultIpVersion(AbstractDnsClient.IpVersionSetting.v4v6);

            // add our own
            DnsClient.addDnsServerLookupMechanism(new AbstractDnsServerLookupMechanism("rdns", 9999) {
                @Override
                public List<String> getDnsServerAddresses() {
                    // Reads the static field on every call, so it returns the current list.
                    return dnsServers;
                }

                @Override
                public boolean isAvailable() {
                    // Reports availability unconditionally, whatever the returned list holds.
                    return true;
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "init mini dns error", e);
        }
    }


    /**
     * Null throws at once, and IP literals skip every resolver and event. Otherwise RDM A records
     * win over a CNAME, and a CNAME wins over resolving the name itself. Any throwable from those
     * steps, including the UnknownHostException for an empty result, lands in the catch and
     * triggers a final system lookup, so the method fails only if that lookup also fails.
     */
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        if (hostname == null) throw new UnknownHostException("hostname == null");

        if (isValidIp(hostname) || isValidIpV6(hostname)) {
            //不处理ip
            return Collections.singletonList(InetAddress.getByName(hostname));
        }


        // One event per call; fireRdnsEvent stamps the end time, method and outcome on it.
        RdnsEvent rdnsEvent = new RdnsEvent();
        rdnsEvent.setHostname(hostname);
        try {

            List<RdmRecord> aRecords = new ArrayList<>();
            RdmRecord cnameRecord = null;

            if (rdmManager != null) {
                List<RdmRecord> records = rdmManager.getRdm(hostname);
                // Keeps every A record whose payload is an IPv4 literal; when several CNAME
                // records exist, the last one seen wins.
                for (RdmRecord record : records) {
                    if (record.getType() == RdmRecord.TYPE.A && isValidIp(record.getPayload())) {
                        aRecords.add(record);
                    }
                    if (record.getType() == RdmRecord.TYPE.CNAME) {
                        cnameRecord = record;
                    }
                }
            }

            if (!aRecords.isEmpty()) {
                Log.w(TAG, "rdm has a records");
                List<InetAddress> addressList = new ArrayList<>();
                for (RdmRecord record : aRecords) {
                    addressList.add(InetAddress.getByAddress(hostname
                            , InetAddress.getByName(record.getPayload()).getAddress()));
                }
                fireRdnsEvent(rdnsEvent, "RDM", true);
                return addressList;
            } else {
                String cname = null;
                if (cnameRecord != null && cnameRecord.getPayload() != null) {
                    cname = cnameRecord.getPayload();
                }

                List<InetAddress> dnsResult = new ArrayList<>();
                // The CNAME target goes through lookupStart, not through RDM, so only one CNAME
                // level is followed, and the results are renamed to the requested hostname.
                if (cname != null) {
                    List<InetAddress> cnameAddress = lookupStart(cname);
                    if (cnameAddress != null && !cnameAddress.isEmpty()) {
                        for (InetAddress inetAddress : cnameAddress) {
                            dnsResult.add(InetAddress.getByAddress(hostname, inetAddress.getAddress()));
                        }
                    }
                } else {
                    dnsResult = lookupStart(hostname);
                }

                // An empty result, e.g. a CNAME target that resolved to nothing, throws into the
                // catch below and so reaches the system resolver.
                if (dnsResult.isEmpty()) {
                    throw new UnknownHostException("unknown host " + hostname);
                }
                fireRdnsEvent(rdnsEvent, "RDNS", true);
                return dnsResult;
            }
        } catch (Throwable t) {
            Log.e(TAG, "system default dns resolver error, try rdns");
            InetAddress[] addresses;
            try {
                // Last resort: the system resolver; its failure is reported as a failed SYSTEM
                // event and rethrown to the caller.
                addresses = InetAddress.getAllByName(hostname);
            } catch (UnknownHostException e) {
                fireRdnsEvent(rdnsEvent, "SYSTEM", false);
                throw e;
            }
            fireRdnsEvent(rdnsEvent, "SYSTEM", true);
            return Arrays.asList(addresses);
        }
    }

    /**
     * The flag is read on every call, so updateConfig changes the order from the next lookup on.
     * With system first, any exception goes to MiniDNS and its HTTP fallbacks; with MiniDNS first,
     * its final UnknownHostException goes to the system resolver, whose exception propagates.
     */
    private List<InetAddress> lookupStart(String hostname) throws UnknownHostException {
        if (rdnsConfig.isSystemDnsFirst) {
            try {
                return Arrays.asList(InetAddress.getAllByName(hostname));
            } catch (Exception e) {
                Log.w(TAG, "system dns error, try mini dns");
                return lookupByMiniDns(hostname);
            }
        } else {
            try {
                return lookupByMiniDns(hostname);
            } catch (Exception e) {
                return Arrays.asList(InetAddress.getAllByName(hostname));
            }
        }
    }

    /**
     * Asks MiniDNS for A records only. An unsuccessful response or an empty answer set becomes an
     * exception, so the catch moves to DNS-over-HTTPS and, if that throws, to the plain HTTP
     * query, whose UnknownHostException is this method's final failure.
     */
    private List<InetAddress> lookupByMiniDns(String hostname) throws UnknownHostException {
        try {
            ResolverResult<A> resolverResult = resolverApi.resolve(hostname, A.class);
            if (!resolverResult.wasSuccessful()) throw new RuntimeException("mini dns not successful");
            List<InetAddress> result = new ArrayList<>();
            Set<A> answers = resolverResult.getAnswers();
            for (A a : answers) {
                result.add(InetAddress.getByAddress(hostname, a.getInetAddress().getAddress()));
            }
            if (result.isEmpty()) throw new RuntimeException("mini dns return empty");
            Log.i(TAG, "mini dns success");
            return result;
        } catch (Exception e) {
            Log.e(TAG, "mini dns error, try doh", e);
            try {
                return dnsOverHttps(hostname);
            } catch (Exception e2) {
                return dnsOverDnsProd(hostname);
            }
        }
    }

    /**
     * Builds a new OkHttpClient per call with 15-second connect and read timeouts. Only answers
     * whose type equals Type.A and whose data is an IPv4 literal are kept. Every failure,
     * including an empty result, is logged and rethrown as UnknownHostException("doh error"), so
     * the detailed message stays only in the log.
     */
    private List<InetAddress> dnsOverHttps(String hostname) throws UnknownHostException {
        try {
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build();
            Request request = new Request.Builder()
                    .url(String.format(DNS_OVER_HTTPS_URL, hostname))
                    .header("accept", "application/dns-json")
                    .build();

            Response response = okHttpClient.newCall(request).execute();
            // The response is closed explicitly only here; on success, body().string() reads and
            // closes the body.
            if (!response.isSuccessful()) {
                response.close();
                throw new RuntimeException("doh error: " + response.code() + response.message());
            }

            String dnsMsgStr = response.body().string();
            DnsOverHttpsDo dnsOverHttpsDo = GsonUtils.getGson().fromJson(dnsMsgStr, DnsOverHttpsDo.class);
            List<InetAddress> ipList = new ArrayList<>();
            if (dnsOverHttpsDo != null
                    && dnsOverHttpsDo.getAnswers() != null && !dnsOverHttpsDo.getAnswers().isEmpty()) {
                for (DnsOverHttpsDo.Answer answer : dnsOverHttpsDo.getAnswers()) {
                    if (answer.getType() == Type.A && isValidIp(answer.getData())) {//只处理ipv4
                        ipList.add(InetAddress.getByAddress(hostname
                                , InetAddress.getByName(answer.getData()).getAddress()));
                    }
                }
            }
            if (ipList.isEmpty()) {
                throw new UnknownHostException("doh result has no valid data for " + hostname);
            }
            Log.i(TAG, "doh success");
            return ipList;
        } catch (Exception e) {
            Log.e(TAG, "doh error", e);
            throw new UnknownHostException("doh error");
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
            if (!response.isSuccessful()) {
                response.close();
                throw new RuntimeException("dns over dnsprod error: " + response.code() + response.message());
            }

            String result = response.body().string();
            Log.i(TAG, String.format("dns over dnsprod for [%s] is [%s]", hostname, result));

            if (TextUtils.isEmpty(result)) {
                Log.e(TAG, String.format("dns over dnsprod for [%s] return empty", hostname));
                throw new UnknownHostException("dns over dnsprod get empty for " + hostname);
            }

            String[] ips = result.split(";");
            List<InetAddress> ipList = new ArrayList<>();
            for (String ip : ips) {
                if (isValidIp(ip)) {//只处理ipv4
                    ipList.add(InetAddress.getByAddress(hostname
                            , InetAddress.getByName(ip).getAddress()));
                }
            }

            if (ipList.isEmpty()) {
                Log.e(TAG, String.format("dns over dnsprod for [%s] invalid ip is empty", hostname));
                throw new UnknownHostException("dns over dnsprod invalid ip is empty for " + hostname);
            }
            Log.i(TAG, "dns over dnsprod success");
            return ipList;
        } catch (Exception e) {
            Log.w(TAG, String.format("dns over dnsprod error for %s", hostname), e);
            // A failed connection gets a fixed message, and any other failure keeps its own
            // message; either way callers see only UnknownHostException.
            if (e instanceof ConnectException) {
                throw new UnknownHostException("dns over dnsprod error for " + hostname
                    + " error message: DNS parsing failed");
            }
            throw new UnknownHostException("dns over dnsprod error for " + hostname
                    + " error message: " + e.getMessage());
        }
    }

    /**
     * Delegates to MiniDNS's InetAddressUtil; it filters RDM, DoH and HTTP payloads and detects IP
     * literals in lookup.
     */
    private boolean isValidIp(String ip) {
        return InetAddressUtil.isIpV4Address(ip);
    }

    private boolean isValidIpV6(String ip) {
        return InetAddressUtil.isIpV6Address(ip);
    }

    /**
     * Replaces the whole config; later lookups and events read the new one, but the DNS server
     * list and sync interval chosen at construction stay as they were.
     */
    public void updateConfig(RdnsConfig rdnsConfig) {
        this.rdnsConfig = rdnsConfig;
    }

    public RdnsConfig getRdnsConfig() {
        return rdnsConfig;
    }

    /**
     * Always stamps the event, but hands it to the listener only when metrics are on and a
     * listener is set. In this class the method is RDM, RDNS or SYSTEM.
     */
    private void fireRdnsEvent(RdnsEvent event, String method, boolean isSuccess) {
        event.setEndTime(System.currentTimeMillis());
        event.setResolveMethod(method);
        event.setSuccess(isSuccess);
        if (rdnsConfig.isMetricOn && rdnsConfig.rdnsListener != null) {
            rdnsConfig.rdnsListener.onEvent(event);
        }
    }

    /**
     * Returns the first RPL record's payload for server, or "" when there is no manager, no record
     * or any throwable.
     */
    public synchronized String lookupRpl(String server) {
        try {
            if (rdmManager == null) return "";
            List<RdmRecord> rplRecords = rdmManager.getRdm(server, RdmRecord.TYPE.RPL);
            if (rplRecords == null || rplRecords.isEmpty()) return "";
            return rplRecords.get(0).getPayload();
        } catch (Throwable t) {
            Log.e(TAG, "lookup rpl error", t);
        }
        return "";
    }

    /**
     * Maps each server to its RPL replacement and keeps the original where none exists, so the
     * output matches the input in size and order, e.g. [a, b] with an RPL only for b gives [a,
     * b']. The nested call to lookupRpl works because Java monitors are reentrant.
     */
    public synchronized List<String> lookupServerListRps(List<String> servers) {
        List<String> rplServers = new ArrayList<>();
        for (String server : servers) {
            String rplServer = null;
            try {
                rplServer = lookupRpl(server);
            } catch (Throwable t) {
                Log.e(TAG, "lookup servers error", t);
            }

            if (rplServer == null || rplServer.isEmpty()) {
                rplServer = server;
            } else {
                Log.w(TAG, String.format("found rpl record: [%s] to [%s]", server, rplServer));
            }
            rplServers.add(rplServer);
        }
        return rplServers;
    }

    /**
     * Like lookupRpl but for PCT records; it returns null instead of "" when nothing is found, and
     * it is not synchronized.
     */
    public String lookupPCT(String server) {
        try {
            if (rdmManager == null) return null;
            List<RdmRecord> records = rdmManager.getRdm(server, RdmRecord.TYPE.PCT);
            if (records == null || records.isEmpty()) {
                return null;
            }
            return records.get(0).getPayload();
        } catch (Throwable t) {
            Log.e(TAG, "lookup pct error", t);
        }
        return null;
    }

    /**
     * Chains two lookups: the first PCT payload for server becomes the key for an RPL lookup,
     * whose first payload is returned. The result is null if either step finds nothing or the PCT
     * payload is empty, with no fallback to the PCT server itself.
     */
    public String lookupPCTAndRpl(String server) {
        try {
            if (rdmManager == null) return null;
            List<RdmRecord> records = rdmManager.getRdm(server, RdmRecord.TYPE.PCT);
            if (records == null || records.isEmpty()) {
                return null;
            }
            String pctServer = records.get(0).getPayload();
            if (TextUtils.isEmpty(pctServer)) return null;

            List<RdmRecord> list = rdmManager.getRdm(pctServer, RdmRecord.TYPE.RPL);
            if (list == null || list.isEmpty()) return null;

            return list.get(0).getPayload();
        } catch (Throwable t) {
            Log.e(TAG, "lookup pct error", t);
        }
        return null;
    }

    /**
     * Refreshes the manager's records only; dnsServers is not rebuilt here.
     */
    public void loadRDnsFromServer() {
        if (rdmManager != null) {
            rdmManager.loadRdmFromServer();
        }
    }

}
