package org.apache.mina.transport.socket.nio;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

// a message sent as a list of buffers (header first, then body) with its total size in bytes;
// it rides on a placeholder ByteBuffer (setExtra/getExtra) as MINA 1.1.7 buffers carry no extra object
public class FastMinaMessage
{
	// placeholder buffer (by identity, weakly held) -> message
	private static final Map<BufferKey, FastMinaMessage> extras = new HashMap<BufferKey, FastMinaMessage>();
	private static final ReferenceQueue<ByteBuffer> released = new ReferenceQueue<ByteBuffer>();

	private List<ByteBuffer> buffers = null;
	private int size = 0;

	public FastMinaMessage(List<ByteBuffer> buffers, int size)
	{
		this.buffers = buffers;
		this.size = size;
	}

	public List<ByteBuffer> getBuffers()
	{
		return buffers;
	}

	public int getSize()
	{
		return size;
	}

	public static void setExtra(ByteBuffer buffer, FastMinaMessage message)
	{
		synchronized (extras)
		{
			purge();
			// Lookup keys use no queue, so only stored keys are ever enqueued.
			if (message == null)
				extras.remove(new BufferKey(buffer, null));
			else
				extras.put(new BufferKey(buffer, released), message);
		}
	}

	public static FastMinaMessage getExtra(ByteBuffer buffer)
	{
		synchronized (extras)
		{
			purge();
			return extras.get(new BufferKey(buffer, null));
		}
	}

	private static void purge()
	{
		Object ref;
		// Drops messages whose placeholder buffer has been collected; this runs on every access
		// under the extras lock.
		while ((ref = released.poll()) != null)
			extras.remove(ref);
	}

	/**
	 * Keys a buffer by identity, held weakly; the hash is taken once, so it stays valid after the
	 * buffer is collected.
	 */
	private static class BufferKey extends WeakReference<ByteBuffer>
	{
		private final int hash;

		BufferKey(ByteBuffer buffer, ReferenceQueue<ByteBuffer> queue)
		{
			super(buffer, queue);
			this.hash = System.identityHashCode(buffer);
		}

		public int hashCode()
		{
			return hash;
		}

		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (!(obj instanceof BufferKey))
				return false;
			// A cleared key equals only itself, which purge relies on when it removes by the same
			// key object.
			Object referent = get();
			return referent != null && referent == ((BufferKey) obj).get();
		}
	}
}
