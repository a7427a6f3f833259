package com.TelviMex;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/** Tells whether the device has a network interface that is up and not loopback. */
public class ConnectivityChecker
{
	static boolean isConnected()
	{
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while ((interfaces != null) && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && (!networkInterface.isLoopback())) {
					return true;
				}
			}
		} catch (SocketException e) {
			// no interfaces to list
		}
		return false;
	}
}
