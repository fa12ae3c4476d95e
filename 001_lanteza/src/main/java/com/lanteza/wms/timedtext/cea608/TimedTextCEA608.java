package com.lanteza.wms.timedtext.cea608;

// the CEA-608 byte pairs of one caption and its start and end time in milliseconds
public class TimedTextCEA608
{
	protected long startTime = -1;
	protected long endTime = -1;
	public CEA608Command[] ccCommands = null;

	public TimedTextCEA608(long startTime, long endTime, CEA608Command[] ccCommands)
	{
		this.startTime = startTime;
		this.endTime = endTime;
		// Null entries are dropped and the rest are copied in order into a new array, so the array
		// passed in is not kept.
		int count = 0;
		if (ccCommands != null)
		{
			// command arrays may be sized larger than the commands written into them
			for(CEA608Command command : ccCommands)
				if (command != null)
					count++;
		}
		// A null array gives an empty array, never null.
		this.ccCommands = new CEA608Command[count];
		int i = 0;
		if (ccCommands != null)
		{
			for(CEA608Command command : ccCommands)
				if (command != null)
					this.ccCommands[i++] = command;
		}
	}

	public long getStartTime()
	{
		return startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public CEA608Command[] getCEA608Commands()
	{
		return ccCommands;
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("{TimedTextCEA608: " + startTime + "-" + endTime + ":");
		for(CEA608Command command : ccCommands)
			sb.append(" " + command);
		sb.append("}");
		return sb.toString();
	}
}
