/*
 * Holds the resolver settings that Rdns reads, set through chainable setters that return the same
 * object. The fields are package-private, so Rdns reads them and even overwrites isSystemDnsFirst
 * from RDM data. setProvider parses a compact string into ProviderConfig entries. clone makes a
 * copy with a new provider list that holds the same entries.
 */
package me.ew.rdns.lib;

import static me.ew.rdns.lib.Constants.TAG;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import me.ew.rdns.lib.rdns.RdnsListener;

public class RdnsConfig {

    String localRdmPath;
    boolean isSystemDnsFirst = false;
    boolean isMetricOn = false;
    RdnsListener rdnsListener;
    /**
     * -1 means unset; Rdns copies the value into RdmManager.SYNC_INTERVAL only when it is
     * positive.
     */
    long rdmSyncInterval = -1;
    List<ProviderConfig> providerConfigList = new ArrayList<>();

    public String getLocalRdmPath() {
        return localRdmPath;
    }

    public RdnsConfig setLocalRdmPath(String localRdmPath) {
        this.localRdmPath = localRdmPath;
        return this;
    }

    public boolean isSystemDnsFirst() {
        return isSystemDnsFirst;
    }

    public RdnsConfig setSystemDnsFirst(boolean systemDnsFirst) {
        isSystemDnsFirst = systemDnsFirst;
        return this;
    }

    public boolean isMetricOn() {
        return isMetricOn;
    }

    public RdnsConfig setMetricOn(boolean metricOn) {
        isMetricOn = metricOn;
        return this;
    }

    public RdnsListener getRdnsListener() {
        return rdnsListener;
    }

    public RdnsConfig setRdnsListener(RdnsListener rdnsListener) {
        this.rdnsListener = rdnsListener;
        return this;
    }

    public long getRdmSyncInterval() {
        return rdmSyncInterval;
    }

    public RdnsConfig setRdmSyncInterval(long rdmSyncInterval) {
        this.rdmSyncInterval = rdmSyncInterval;
        return this;
    }

    /**
     * Appends without any check for null or duplicates.
     */
    public RdnsConfig addProviderConfig(ProviderConfig providerConfig) {
        this.providerConfigList.add(providerConfig);
        return this;
    }

    public List<ProviderConfig> getProviderConfigList() {
        return providerConfigList;
    }

    /**
     * Entries are comma-separated, each as type|extra1|key, e.g. "a|x|k1,b||k2" adds (a, x, k1)
     * and skips the second entry because its middle field is empty. Fields after the third are
     * ignored, bad entries are logged and skipped, and the list is appended to, not replaced.
     */
    public RdnsConfig setProvider(String provider) {
        try {
            if (!isEmpty(provider)) {
                String[] providers = provider.split(",");
                for (String providerStr : providers) {
                    try {
                        // The pipe is escaped because split takes a regular expression.
                        String[] providerItems = providerStr.split("\\|");
                        if (providerItems.length >= 3 && !isEmpty(providerItems[0])
                                && !isEmpty(providerItems[1]) && !isEmpty(providerItems[2])) {
                            addProviderConfig(new ProviderConfig(providerItems[0], providerItems[1]
                                    , providerItems[2]));
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "error when parse provider item: " + providerStr, e);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "error when parse provider: " + provider, e);
        }
        return this;
    }

    private boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Copies the fields one by one; the listener and the ProviderConfig objects are shared with
     * the original, and only the list itself is new.
     */
    @Override
    public RdnsConfig clone() {
        RdnsConfig rdnsConfig = new RdnsConfig();
        rdnsConfig.localRdmPath = this.localRdmPath;
        rdnsConfig.isSystemDnsFirst = this.isSystemDnsFirst;
        rdnsConfig.isMetricOn = this.isMetricOn;
        rdnsConfig.rdnsListener = this.rdnsListener;
        rdnsConfig.rdmSyncInterval = this.rdmSyncInterval;
        rdnsConfig.providerConfigList.addAll(this.providerConfigList);
        return rdnsConfig;
    }

    public static class ProviderConfig {

        private String type;
        private String key;
        private String extra1;

        /**
         * Parameter order is type, extra1, key, unlike the field order; setProvider passes the
         * parsed fields in this order.
         */
        public ProviderConfig(String type, String extra1, String key) {
            this.type = type;
            this.key = key;
            this.extra1 = extra1;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getExtra1() {
            return extra1;
        }

        public void setExtra1(String extra1) {
            this.extra1 = extra1;
        }
    }

}
