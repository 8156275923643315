/*
 * Implements the OkHttp Dns interface by trying Rdns first, then the platform resolver, then the
 * DnsService fallback chain; each later resolver runs only when the earlier one throws.
 */
package me.ew.rdns.lib.dns;

import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import me.ew.rdns.lib.Rdns;

import okhttp3.Dns;

/**
 * the enhanced dns for client, prior Rdns to query dns
 */
public class EnhancedDns implements Dns {
    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        try {
            return Rdns.getInstance().lookup(hostname);
        } catch (Exception e) {
            return lookup2(hostname);
        }
    }

    public List<InetAddress> lookup2(String hostname) throws UnknownHostException {
        try {
            return Dns.SYSTEM.lookup(hostname);
        } catch (UnknownHostException e) {
            Log.e("rdns", "system default dns resolver error , try dns java");
            return DnsService.getInstance().lookup(hostname);
        }
    }
}
