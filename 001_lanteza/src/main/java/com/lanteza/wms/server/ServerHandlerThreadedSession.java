/*
 * Holds one session's pending handler events and runs them on an Executor in arrival order.
 * addEvent appends under a lock and submits this object as a task only when no task is scheduled.
 * run drains the queue and clears the flag under the same lock, so at most one drain task exists
 * per session and handler calls for a session never overlap. The protocol code set from outside
 * decides whether the caller queues events here or calls the handler directly.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.LinkedList;
import java.util.concurrent.Executor;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ServerHandlerThreadedSession implements Runnable
{
	private IoSession session = null;
	private ServerHandler handler = null;
	private Executor executor = null;
	/**
	 * True from the moment a drain task is submitted until run finds the queue empty; it is read
	 * and written only under lock.
	 */
	private boolean scheduled = false;
	private Object lock = new Object();

	private int protocol = 0;
	private LinkedList<ServerHandlerEvent> events = new LinkedList<ServerHandlerEvent>();

	/**
	 * Only protocol codes 1, 4, 16 and 17 are queued; any other value, including the unknown 0,
	 * makes the caller invoke the handler directly.
	 */
	public boolean isThreaded()
	{
		return protocol == 1 ||
				protocol == 4 ||
				protocol == 16 ||
				protocol == 17;
	}

	public boolean isProtocolUnknown()
	{
		return protocol == 0;
	}

	public void setProtocol(int value)
	{
		protocol = value;
	}

	public ServerHandlerThreadedSession(IoSession sessionIn, ServerHandler handlerIn, Executor exec)
	{
		session = sessionIn;
		handler = handlerIn;
		executor = exec;
	}

	public void addEvent(int type, Object arg1, IdleStatus status, Throwable cause)
	{
		synchronized (lock)
		{
			boolean skipEvent = false;

			// collapse consecutive idle events
			if (type == 5 && events.size() > 0)
			{
				ServerHandlerEvent lastEvent = events.getLast();
				// Only the tail is checked: with queue [4, 5] a new idle event is dropped, but
				// with [5, 4] it is appended.
				skipEvent = lastEvent.getType() == 5;
			}

			if (skipEvent == false)
			{
				ServerHandlerEvent event = new ServerHandlerEvent(type, arg1, status, cause);
				events.add(event);

				if (!scheduled)
				{
					scheduled = true;
					executor.execute(this);
				}
			}
		}

	}

	public void run()
	{
		while (true)
		{
			ServerHandlerEvent event = null;
			synchronized (lock)
			{
				event = events.poll();
				// Clearing the flag in the same lock as the empty check means an event added just
				// afterwards schedules a new task instead of being left in the queue.
				if (event == null)
				{
					scheduled = false;
					break;
				}
			}

			// The handler runs outside the lock, so addEvent is not blocked meanwhile; an
			// exception is logged at debug and the loop goes on to the next event.
			try
			{
				switch (event.getType())
				{
				case 3:
					handler.sessionClosed(session);
					break;
				case 1:
					handler.sessionCreated(session);
					break;
				case 6:
					handler.exceptionCaught(session, event.getCause());
					break;
				case 5:
					handler.sessionIdle(session, event.getStatus());
					break;
				case 4:
					handler.messageReceived(session, event.getMessage());
					break;
				case 2:
					handler.sessionOpened(session);
					break;
				}

			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(ServerHandlerThreadedSession.class).debug(Base64.indexOf(1205/249, "")+ex.toString());
			}
		}
	}

}
