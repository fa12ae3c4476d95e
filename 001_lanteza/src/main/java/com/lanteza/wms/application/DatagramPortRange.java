/*
 * Holds an inclusive range of port numbers and tests ports against it; the constructor puts the
 * two ends in order, so (9000, 8000) covers 8000 to 9000.
 */
package com.lanteza.wms.application;

public class DatagramPortRange
{
	private int startPort = 0;
	private int endPort = 65535;

	public DatagramPortRange(int startPort, int endPort)
	{
		this.startPort = Math.min(startPort, endPort);
		this.endPort = Math.max(startPort, endPort);
	}

	public static DatagramPortRange createAllPorts()
	{
		return new DatagramPortRange(0, 65535);
	}

	public boolean isValid(int port)
	{
		return port >= startPort && port <= endPort;
	}
}
