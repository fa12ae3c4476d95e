package com.lanteza.wms.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.authentication.AuthenticateBasic;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.AuthenticationItem;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerStartTest;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.After;
import org.junit.Test;

/**
 * Behind the licence check: a new SIP session can't be made here (the check needs key material that
 * MediaStreamBase.sinfo doesn't hold), so the session is put in the vhost's RTP sessions the way the adapter
 * leaves one and the connection carries its id. What one read of a SIP connection holds (two requests,
 * an interleaved RTP frame, the start of a third request) is framed by the adapter: each whole request is
 * found by the connection's session and handed to that session's authenticator (basic, made by the
 * AuthenticationFactory), which answers a request without credentials with a 401 challenge; the frame reaches
 * its RTP handler, and the cut request waits as a leftover until the next read completes it.
 * Method and header names and the charsets are hidden strings, so a request decodes to no headers and a
 * response can't be written out: the challenges are read from the session's debug log of its responses.
 */
public class SIPRequestAdapterFramingTest
{
	private File home = null;
	private Server server = null;

	@After
	public void tearDown()
	{
		Server.logNotifier = null;
		if (server != null)
			server.stopServer();
		System.clearProperty(Bootstrap.PROP_APPHOME);
		System.clearProperty(Bootstrap.PROP_CONFIGHOME);
		deleteAll(home);
	}

	@Test(timeout = 60000)
	public void requestsInOneReadAreFramedAndEachPutToTheSessionsAuthenticator() throws Exception
	{
		final List<String> challenges = new ArrayList<String>();
		RtmpSessionInfo sessionInfo = startSession(challenges);
		IVHost vhost = VHostSingleton.getInstance("sipTestHost");
		final ByteArrayOutputStream interleaved = new ByteArrayOutputStream();
		sessionInfo.addRTPInterleaveHandler(2, new IRTPMessageHandler()
		{
			public void handleMessage(SocketAddress remoteAddress, byte[] message, int offset, int length)
			{
				interleaved.write(message, offset, length);
			}
		});

		String options = "OPTIONS sip:live@127.0.0.1 SIP/2.0\r\nCSeq: 1 OPTIONS\r\nCall-ID: a1\r\n\r\n";
		String invite = "INVITE sip:live@127.0.0.1 SIP/2.0\r\nCSeq: 2 INVITE\r\nCall-ID: a1\r\n\r\n";
		String bye = "BYE sip:live@127.0.0.1 SIP/2.0\r\nCSeq: 3 BYE\r\nCall-ID: a1\r\n\r\n";
		ByteArrayOutputStream read1 = new ByteArrayOutputStream();
		read1.write(options.getBytes("UTF-8"));
		read1.write(invite.getBytes("UTF-8"));
		read1.write(new byte[] { 0x24, 2, 0, 3, 7, 8, 9 });
		read1.write(bye.substring(0, 20).getBytes("UTF-8"));

		send(vhost, sessionInfo, read1.toByteArray());
		assertEquals(2, challenges.size());
		assertEquals(3, interleaved.size());
		assertEquals(9, interleaved.toByteArray()[2]);
		assertTrue(sessionInfo.isLeftover());
		assertEquals(20, ((RtmpLeftover)sessionInfo.getLeftovers().get(0)).len);

		send(vhost, sessionInfo, bye.substring(20).getBytes("UTF-8"));
		assertEquals(3, challenges.size());
		assertTrue(!sessionInfo.isLeftover());
	}

	@Test(timeout = 60000)
	public void dataArrivingWhileARequestWaitsIsReadOnceWhenTheWaitEnds() throws Exception
	{
		final List<String> challenges = new ArrayList<String>();
		RtmpSessionInfo sessionInfo = startSession(challenges);
		IVHost vhost = VHostSingleton.getInstance("sipTestHost");
		byte[] waiting = "OPTIONS sip:live@127.0.0.1 SIP/2.0\r\nCSeq: 1 OPTIONS\r\nCall-ID: a1\r\n\r\n".getBytes("UTF-8");
		RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, "sipTestHost", 40, false);
		request.setVHost(vhost);
		request.setType(RtmpRequestMessage.REQTYPE_SEND);
		sessionInfo.setPendingRequest(request.clone(waiting, 0, waiting.length));

		send(vhost, sessionInfo, "INVITE sip:live@127.0.0.1 SIP/2.0\r\nCSeq: 2 INVITE\r\nCall-ID: a1\r\n\r\n".getBytes("UTF-8"));
		assertEquals(2, challenges.size());
		assertTrue(!sessionInfo.isLeftover());
	}

	private RtmpSessionInfo startSession(final List<String> challenges) throws Exception
	{
		home = ServerStartTest.newHome("sip_home_", "sipTestHost", "conf");
		server = new Server();
		server.start();
		IVHost vhost = VHostSingleton.getInstance("sipTestHost");

		RTPSession rtpSession = new RTPSession("sip1");
		vhost.getAuthenticationList().put("basic", new AuthenticationItem("basic", AuthenticateBasic.class.getName()));
		rtpSession.setAuthenticatePlayHandler((IAuthenticateRTSP)AuthenticationFactory.createInstance(vhost, "basic"));
		rtpSession.setDebugRTSPSession(true);
		Server.logNotifier = (level, comment, stream, event, method, status, error) ->
		{
			if (comment != null && comment.contains(" 401 "))
				challenges.add(comment);
		};
		vhost.getRTPContext().getSessions().addSession(rtpSession);
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "127.0.0.1");
		sessionInfo.setRTSPSessionId("sip1");
		return sessionInfo;
	}

	private static void send(IVHost vhost, RtmpSessionInfo sessionInfo, byte[] bytes)
	{
		RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, "sipTestHost", 40, false);
		request.setVHost(vhost);
		request.setType(RtmpRequestMessage.REQTYPE_SEND);
		request.setBody(ByteBuffer.wrap(bytes));
		SIPRequestAdapter.service(null, request, new RtmpResponseMessage("sipTestHost"));
	}

	private static void deleteAll(File file)
	{
		if (file == null)
			return;
		File[] files = file.listFiles();
		if (files != null)
			for (File f : files)
				deleteAll(f);
		file.delete();
	}
}
