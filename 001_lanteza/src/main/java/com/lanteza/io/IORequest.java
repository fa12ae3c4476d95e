package com.lanteza.io;

// state: 0 idle, 1 queued, 2 running; waiters on this object are woken when a run ends
public class IORequest implements IIORequest, Runnable
{
	private IIOTarget target = null;
	private int state = 0;

	public IORequest(IIOTarget target)
	{
		this.target = target;
	}

	public synchronized int getState()
	{
		return state;
	}

	public synchronized void setState(int state)
	{
		this.state = state;
	}

	public void run()
	{
		synchronized (this)
		{
			state = 2;
		}
		try
		{
			target.executeIORequest();
		}
		finally
		{
			synchronized (this)
			{
				state = 0;
				// The reset and wake-up sit in finally, so waiters are still released when the
				// target throws.
				notifyAll();
			}
		}
	}
}
