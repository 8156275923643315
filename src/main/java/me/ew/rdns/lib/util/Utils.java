/*
 * Checks whether a string is an IPv4 address literal, using minidns.
 */
package me.ew.rdns.lib.util;

import org.minidns.util.InetAddressUtil;

public class Utils {

    public static boolean isIpV4(String ip) {
        return InetAddressUtil.isIpV4Address(ip);
    }
}
