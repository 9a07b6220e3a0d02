/*
 * Walks the interface list and returns true at the first one that is up and not loopback; no list
 * or a SocketException gives false. It checks interface state, not whether any host can be
 * reached.
 */
package com.music.jul.hit;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether a network other than loopback is up.
 */
public class NetworkChecker
{
    public static boolean isAvailable()
    {
        try
        {
            Enumeration<NetworkInterface> wInterfaces = NetworkInterface.getNetworkInterfaces();

            while (wInterfaces != null && wInterfaces.hasMoreElements())
            {
                NetworkInterface wInterface = wInterfaces.nextElement();

                if (wInterface.isUp() && !wInterface.isLoopback())
                    return true;
            }
        }
        catch (SocketException e)
        {
        }

        return false;
    }
}
