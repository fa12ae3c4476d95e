/*
 * An ArrayList of HostPort entries under its own name, adding no behavior.
 */
package com.lanteza.wms.vhost;

import java.util.ArrayList;

public class HostPortList extends ArrayList<HostPort>
{
	private static final long serialVersionUID = 1L;
}
