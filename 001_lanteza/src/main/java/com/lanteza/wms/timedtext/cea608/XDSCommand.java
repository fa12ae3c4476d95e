/*
 * Holds one XDS command code plus the payload bytes appended through add, in call order. toString
 * prints the code's name from CEA608XDSUtils followed by that byte list.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;

import java.util.ArrayList;

public class XDSCommand
{
	ArrayList<Byte> data = new ArrayList<Byte>();
	private short command = 0x0000;

	public XDSCommand(short command)
	{
		this.command = command;
	}
	
	public void add(byte b)
	{
		this.data.add(b);
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.indexOf(-43 - -39, ""), CEA608XDSUtils.getXDSCommandString(command), this.data);
	}
	
	public short getCommand()
	{
		return command;
	}
}
