/*
 * Tracks each write on a MINA session through its Filter, which must sit in the session's filter
 * chain. filterWrite numbers the request, appends it to a per-session pending list held as a
 * session attribute, and tells the listeners it is queued. messageSent matches the sent message by
 * identity to the earliest pending request carrying it, removes that request, and reports its byte
 * count and completion. sessionClosed drops the pending list. Callbacks run outside the session
 * lock on the list read under it.
 */
package org.apache.mina.common.support;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoFilterAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

// follows the writes of a session: queued (filterWrite), written and completed (messageSent).
// Listeners, write ids and client ids are kept beside MINA 1.1.7's own objects; Filter feeds them.
public interface IWriteListener
{
	public void onQueWriteRequest(IoFilter.WriteRequest writeRequest);
	public void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long sentBytes);
	public void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest);

	public static final String LISTENERS_KEY = IWriteListener.class.getName() + ".listeners";
	public static final String PENDING_KEY = IWriteListener.class.getName() + ".pending";

	public static void addWriteListener(IoSession session, IWriteListener listener)
	{
		// Copy, append and replace under the session lock, so a list already handed to a callback
		// loop is never changed.
		synchronized (session)
		{
			List<IWriteListener> listeners = Filter.listeners(session);
			List<IWriteListener> newListeners = new ArrayList<IWriteListener>();
			if (listeners != null)
				newListeners.addAll(listeners);
			newListeners.add(listener);
			session.setAttribute(LISTENERS_KEY, newListeners);
		}
	}

	public static void clearWriteListeners(IoSession session)
	{
		synchronized (session)
		{
			session.removeAttribute(LISTENERS_KEY);
		}
	}

	// id given to the request when it was queued, -1 when it did not pass through Filter
	public static long getWriteId(IoFilter.WriteRequest writeRequest)
	{
		synchronized (Filter.ids)
		{
			// info[0] is the write id and info[1] the client id.
			long[] info = Filter.ids.get(writeRequest);
			return info == null ? -1 : info[0];
		}
	}

	public static int getClientId(IoFilter.WriteRequest writeRequest)
	{
		synchronized (Filter.ids)
		{
			long[] info = Filter.ids.get(writeRequest);
			return info == null ? -1 : (int) info[1];
		}
	}

	public static void setClientId(IoFilter.WriteRequest writeRequest, int clientId)
	{
		synchronized (Filter.ids)
		{
			long[] info = Filter.ids.get(writeRequest);
			if (info == null)
			{
				// A request tagged before it is queued keeps write id -1 until filterWrite sets
				// it; this client id survives that.
				info = new long[] { -1, -1 };
				Filter.ids.put(writeRequest, info);
			}
			info[1] = clientId;
		}
	}

	public static class Filter extends IoFilterAdapter
	{
		/**
		 * Weak keys let an entry go once its request is no longer strongly referenced.
		 */
		static final Map<IoFilter.WriteRequest, long[]> ids = new WeakHashMap<IoFilter.WriteRequest, long[]>();
		/**
		 * Shared across all sessions; incrementAndGet makes the first id 1.
		 */
		private static final AtomicLong nextWriteId = new AtomicLong(0);

		@SuppressWarnings("unchecked")
		static List<IWriteListener> listeners(IoSession session)
		{
			return (List<IWriteListener>) session.getAttribute(LISTENERS_KEY);
		}

		@SuppressWarnings("unchecked")
		static LinkedList<IoFilter.WriteRequest> pending(IoSession session, boolean create)
		{
			LinkedList<IoFilter.WriteRequest> pending = (LinkedList<IoFilter.WriteRequest>) session.getAttribute(PENDING_KEY);
			if (pending == null && create)
			{
				pending = new LinkedList<IoFilter.WriteRequest>();
				session.setAttribute(PENDING_KEY, pending);
			}
			return pending;
		}

		public void filterWrite(NextFilter nextFilter, IoSession session, IoFilter.WriteRequest writeRequest) throws Exception
		{
			// The id is set before the listeners hear of the request, so onQueWriteRequest can
			// already read it through getWriteId.
			long writeId = nextWriteId.incrementAndGet();
			synchronized (ids)
			{
				long[] info = ids.get(writeRequest);
				// An entry made earlier by setClientId keeps its client id; only the write id is
				// overwritten.
				if (info == null)
					ids.put(writeRequest, new long[] { writeId, -1 });
				else
					info[0] = writeId;
			}
			List<IWriteListener> listeners;
			synchronized (session)
			{
				// The listeners are read under the same lock, but they are called after it is
				// released.
				pending(session, true).addLast(writeRequest);
				listeners = listeners(session);
			}
			if (listeners != null)
			{
				for (IWriteListener listener : listeners)
					listener.onQueWriteRequest(writeRequest);
			}
			nextFilter.filterWrite(session, writeRequest);
		}

		public void messageSent(NextFilter nextFilter, IoSession session, Object message) throws Exception
		{
			IoFilter.WriteRequest writeRequest = null;
			List<IWriteListener> listeners;
			synchronized (session)
			{
				LinkedList<IoFilter.WriteRequest> pending = pending(session, false);
				if (pending != null)
				{
					Iterator<IoFilter.WriteRequest> iter = pending.iterator();
					while (iter.hasNext())
					{
						IoFilter.WriteRequest request = iter.next();
						// Matched by reference; if the same message object is queued twice, the
						// earlier request is taken first.
						if (request.getMessage() == message)
						{
							writeRequest = request;
							iter.remove();
							break;
						}
					}
				}
				listeners = listeners(session);
			}
			// A message with no tracked request, or a session without listeners, passes on
			// unreported.
			if (writeRequest != null && listeners != null)
			{
				long sentBytes = 0;
				// A placeholder buffer reports its FastMinaMessage total size, another buffer its
				// remaining bytes; non-buffer messages report 0.
				if (message instanceof ByteBuffer)
				{
					FastMinaMessage fastMessage = FastMinaMessage.getExtra((ByteBuffer) message);
					sentBytes = fastMessage != null ? fastMessage.getSize() : ((ByteBuffer) message).remaining();
				}
				for (IWriteListener listener : listeners)
				{
					listener.onWriteWriteRequest(writeRequest, sentBytes);
					listener.onCompleteWriteRequest(writeRequest);
				}
			}
			nextFilter.messageSent(session, message);
		}

		public void sessionClosed(NextFilter nextFilter, IoSession session) throws Exception
		{
			synchronized (session)
			{
				// Requests still pending at close never get onCompleteWriteRequest.
				session.removeAttribute(PENDING_KEY);
			}
			nextFilter.sessionClosed(session);
		}
	}
}
