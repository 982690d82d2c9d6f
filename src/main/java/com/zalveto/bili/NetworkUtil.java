package com.zalveto.bili;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells without a Context whether the device has a network: true while a network interface other
 * than loopback is up.
 */
public final class NetworkUtil {

    private NetworkUtil() {
    }

    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null)
                return false;
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback())
                    return true;
            }
        } catch (SocketException e) {
            return false;
        }
        return false;
    }

    /**
     * Downloads are allowed whenever a network is available.
     */
    public static boolean canDownload() {
        return isAvailable();
    }
}
