package com.lanteza.wms.client;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Works off the RTMP requests queued on a client: each request body is split into its
 * messages and the function calls among them are then run.
 */
public class ClientWorker implements Runnable
{
	private Client client = null;
	private boolean running = false;
	private Thread thread = null;

	public ClientWorker(Client client)
	{
		this.client = client;
	}

	public static void processNextReq(IVHost vhost, Client client, ByteBuffer body, int offset, int len)
	{
		// The whole body is split into messages first; the function calls run only after that,
		// once the client is touched.
		List functions = new ArrayList();
		RequestProcessData.processNextRequest(vhost, client, body, offset, len, functions);
		client.touch();
		RequestProcessFunctions.processFunctions(vhost, client, functions);
	}

	public void run()
	{
		synchronized(this)
		{
			// Recorded under the lock so getThread reports the thread running this worker.
			thread = Thread.currentThread();
		}
		while (true)
		{
			RequestData requestData = null;
			// Client.addRequestData queues under this same lock, so a request added now is
			// either taken here or finds the worker stopped and starts it again
			synchronized(this)
			{
				requestData = client.getNextRequestData();
				if (requestData == null)
				{
					thread = null;
					running = false;
					break;
				}
			}
			// An exception from one request is logged and the loop goes on to the next request.
			try
			{
				ByteBuffer buffer = requestData.getByteBuffer();
				processNextReq(client.getVHost(), client, buffer, buffer.position(), requestData.getSize());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ClientWorker.class).error("ClientWorker.run: " + e.toString());
			}
		}
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	public synchronized void setRunning(boolean running)
	{
		this.running = running;
	}

	public synchronized Thread getThread()
	{
		return thread;
	}
}
