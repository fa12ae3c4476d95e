package com.lanteza.wms.timedtext.cea608;

// one CEA-608 byte pair (high byte first) and the field (0: field 1, 1: field 2) it is sent in
public class CEA608Command
{
	public short field = 0;
	public short command = 0;

	public CEA608Command(short field, short command)
	{
		this.field = field;
		this.command = command;
	}

	public short getField()
	{
		return field;
	}

	public short getCommand()
	{
		return command;
	}

	public short getCommandNoParity()
	{
		// Strips the parity bit (bit 7) of both bytes: 0x9420 gives 0x1420.
		return (short)(command & 0x7f7f);
	}

	public byte getHighByteNoParity()
	{
		return (byte)((command >> 8) & 0x7f);
	}

	public byte getLowByteNoParity()
	{
		return (byte)(command & 0x7f);
	}

	// data channel of a control code: 0 for CC1/CC3, 1 for CC2/CC4
	public short getCCChannel()
	{
		// Takes bit 3 of the high byte: 0x1C gives 1, 0x14 gives 0.
		return (short)((getHighByteNoParity() & 0x08) >> 3);
	}

	public String toString()
	{
		// Masked to 16 bits so a negative short prints as four hex digits rather than
		// sign-extended.
		return String.format("%04x(f%d)", command & 0xffff, field);
	}
}
