package com.Valdedex.Sounds.Notification.Effects.Music.Ringtones;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Tells whether a download may be tried. It needs no Context, so background tasks can ask it
 * without holding an activity or service.
 */
public final class NetworkUtil {

    private NetworkUtil() {
    }

    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isNetworkAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces != null) {
                for (NetworkInterface networkInterface : Collections.list(interfaces)) {
                    if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                        return true;
                    }
                }
            }
        } catch (SocketException sex) {
            // The interfaces cannot be read, so no network is assumed.
        }
        return false;
    }
}
