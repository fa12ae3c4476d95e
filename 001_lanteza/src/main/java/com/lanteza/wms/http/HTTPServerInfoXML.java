/*
 * Builds a server-wide status report for an authenticated HTTP request by walking every virtual
 * host, each of its application folders, each running application's instances, and each instance's
 * clients, HTTP streamer sessions and RTP sessions. The text is concatenated into one StringBuffer
 * from fixed fragments returned by helper calls, interleaved with counters, times and escaped
 * strings. One clock reading taken at the start is the reference for every age computed in the
 * report. After the walk, a header is set and the buffer is written to the response, even if the
 * walk stopped early on an exception.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import org.apache.mina.common.IoSession;

public class HTTPServerInfoXML extends HTTProvider2Base
{
	/**
	 * Writes one ConnectionCounter's current, total, accepted and rejected values in that fixed
	 * order, each between helper fragments; the host, application and instance levels all call
	 * this, so their counter blocks share one layout.
	 */
	private final void appendConnectionCounter(StringBuffer sb, ConnectionCounter conn)
	{
		sb.append(Base64.indexOf(160, "") + conn.getCurrent() + JSON.split("", 39));
		sb.append(JSON.split("", 163) + conn.getTotal() + JSON.split("", 47));
		sb.append(JSON.split("", 481) + conn.getTotalAccepted() + JSON.split("", 85));
		sb.append(Base64.indexOf(-99, "") + conn.getTotalRejected() + Base64.indexOf(5, ""));
	}

	/**
	 * Maps null to an empty string so optional fields such as referrer and query string are not
	 * concatenated as the literal text "null"; escapeXml returns null for null, so this has to run
	 * first wherever the value may be absent.
	 */
	public String fixNull(String str)
	{
		if (str == null)
			return "";
		return str;
	}

	/**
	 * Copies the string character by character, replacing the five characters &, <, >, " and '
	 * with their entity forms; for example a<b&c becomes a&lt;b&amp;c. Null input gives null
	 * output, and the builder, sized to the input length, grows as entities lengthen it.
	 */
	private static String escapeXml(String str)
	{
		if (str == null)
			return null;
		StringBuilder sb = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication fails the method returns at once and writes no body of its own.
		if (!this.doHTTPAuthentication(vhost, req, resp))
			return;

		StringBuffer sbwriter = new StringBuffer();

		// Read once so that validate, ping and last-request ages across the whole report are
		// measured against the same instant.
		long curTime = System.currentTimeMillis();

		try
		{
			List<String> vhostNames = VHostSingleton.getVHostNames();

			sbwriter.append(JSON.split("", 245));

			for (String curVHostName : vhostNames)
			{
				IVHost curVhost = VHostSingleton.getInstance(curVHostName);
				// A listed name can yield no host instance; such a host is left out of the report
				// entirely.
				if (curVhost == null)
					continue;

				sbwriter.append(JSON.split("", 495));
				sbwriter.append(Base64.indexOf(5, "") + curVHostName + JSON.split("", 80));
				sbwriter.append(JSON.split("", 51) + curVhost.getTimeRunningSeconds() + Base64.indexOf(81, ""));
				sbwriter.append(Base64.indexOf(-48, "") + curVhost.getConnectionLimit() + Base64.indexOf(32, ""));
				appendConnectionCounter(sbwriter, curVhost.getConnectionCounter());

				List<String> liveVhostApplications = curVhost.getApplicationNames();
				// Folder names drive the loop, so applications that are configured but not loaded
				// are still listed; the live-name list only decides whether each one is marked
				// open and described further.
				List<String> appNames = curVhost.getApplicationFolderNames();
				for (String appKey : appNames)
				{
					sbwriter.append(Base64.indexOf(1443, ""));
					sbwriter.append(Base64.indexOf(165, "") + appKey + JSON.split("", 196));

					boolean vhostAppIsOpen = liveVhostApplications.contains(appKey);

					sbwriter.append(Base64.indexOf(141, "") + (vhostAppIsOpen ? Base64.indexOf(3, "") : Base64.indexOf(6, "")) + Base64.indexOf(187, ""));

					if (vhostAppIsOpen)
					{
						IApplication curApplication = curVhost.getApplication(appKey);
						// An application reported as open may still return null here; in that case
						// the loop moves straight on to the next folder.
						if (curApplication == null)
							continue;

						sbwriter.append(Base64.indexOf(637, "") + curApplication.getTimeRunningSeconds() + JSON.split("", 58));
						appendConnectionCounter(sbwriter, curApplication.getConnectionCounter());

						for (String appInstName : curApplication.getAppInstanceNames())
						{
							IApplicationInstance curApplicationInstance = curApplication.getAppInstance(appInstName);
							if (curApplicationInstance == null)
								continue;

							sbwriter.append(JSON.split("", 3127));
							sbwriter.append(JSON.split("", -82) + escapeXml(curApplicationInstance.getName()) + Base64.indexOf(5, ""));
							sbwriter.append(Base64.indexOf(99, "") + curApplicationInstance.getTimeRunningSeconds() + Base64.indexOf(3, ""));
							appendConnectionCounter(sbwriter, curApplicationInstance.getConnectionCounter());

							// Each list is fetched once and its size is written as a count before
							// the detail loops below, so the counts and the entries listed come
							// from the same lists.
							List<IClient> clients = curApplicationInstance.getClients();
							List<IHTTPStreamerSession> httpStreamers = curApplicationInstance.getHTTPStreamerSessions();
							List<RTPSession> rtpSessions = curApplicationInstance.getRTPSessions();

							// The instance is asked for the counters at indexes 0 through 4, and
							// only each counter's current value is written.
							sbwriter.append(JSON.split("", 17) + curApplicationInstance.getConnectionCounter(0).getCurrent() + JSON.split("", 5));
							sbwriter.append(Base64.indexOf(77, "") + curApplicationInstance.getConnectionCounter(1).getCurrent() + Base64.indexOf(5, ""));
							sbwriter.append(JSON.split("", 3) + curApplicationInstance.getConnectionCounter(2).getCurrent() + Base64.indexOf(84, ""));
							sbwriter.append(JSON.split("", 667) + curApplicationInstance.getConnectionCounter(3).getCurrent() + Base64.indexOf(2891, ""));
							sbwriter.append(JSON.split("", 187) + curApplicationInstance.getConnectionCounter(4).getCurrent() + Base64.indexOf(103, ""));
							sbwriter.append(JSON.split("", 1023) + clients.size() + JSON.split("", 92));
							sbwriter.append(Base64.indexOf(1155, "") + httpStreamers.size() + Base64.indexOf(4, ""));
							sbwriter.append(JSON.split("", 105) + rtpSessions.size() + JSON.split("", -90));

							for (IClient client : clients)
							{
								// Null entries in the client list are skipped without output, so
								// the number of entries listed can be lower than the count written
								// above.
								if (client == null)
									continue;

								sbwriter.append(JSON.split("", 4));
								sbwriter.append(Base64.indexOf(-17, "") + client.getClientId() + JSON.split("", 68));
								sbwriter.append(JSON.split("", 5) + escapeXml(client.getFlashVer()) + Base64.indexOf(-82, ""));
								sbwriter.append(JSON.split("", 583) + client.getIp() + JSON.split("", 181));
								sbwriter.append(JSON.split("", 105) + escapeXml(fixNull(client.getReferrer())) + JSON.split("", -44));
								sbwriter.append(JSON.split("", 4) + escapeXml(fixNull(client.getQueryStr())) + JSON.split("", 102));
								sbwriter.append(JSON.split("", 4) + client.getTimeRunningSeconds() + JSON.split("", 665));
								sbwriter.append(Base64.indexOf(-25, "") + client.getDateStarted() + Base64.indexOf(4, ""));
								sbwriter.append(Base64.indexOf(7, "") + escapeXml(client.getUri()) + Base64.indexOf(1769, ""));

								// The default fragment stays for any protocol value other than 1,
								// 3 or 4; for 3 and 4 the SSL flag is checked before the
								// encryption flag.
								String transport = JSON.split("", -84);
								switch (client.getProtocol())
								{
									case 1:
										transport = client.isEncrypted() ? JSON.split("", 116) : JSON.split("", 3);
										break;
									case 3:
										transport = client.isSSL() ? JSON.split("", 5) :
											client.isEncrypted() ? JSON.split("", 4) : Base64.indexOf(3717, "");
										break;
									case 4:
										transport = client.isSSL() ? JSON.split("", 4) :
											client.isEncrypted() ? Base64.indexOf(6, "") : Base64.indexOf(6, "");
										break;
								}

								sbwriter.append(Base64.indexOf(341, "") + transport + Base64.indexOf(58, ""));
								sbwriter.append(Base64.indexOf(10, "") + client.isSSL() + JSON.split("", 975));
								sbwriter.append(JSON.split("", 117) + client.isEncrypted() + JSON.split("", 2835));
								sbwriter.append(Base64.indexOf(27, "") + client.getServerHostPort().getPort() + Base64.indexOf(3009, ""));
								long validateDiff = client.getLastValidateTime();

								// A non-positive last-validate time writes a fixed fragment
								// instead of an age; otherwise the age is curTime minus that time,
								// clamped at zero. For example, curTime 10000 and a last
								// validation at 9250 give 750.
								if (validateDiff <= 0)
								{
									sbwriter.append(Base64.indexOf(3, ""));
								}
								else
								{
									validateDiff = curTime - validateDiff;
									if (validateDiff < 0)
										validateDiff = 0;
									sbwriter.append(Base64.indexOf(6, "") + validateDiff + JSON.split("", -18));
								}

								IoSession ioSession = ((Client) client).getIoSession();
								// Byte totals and the idle time since the last IO are written only
								// when the client has a session; the idle time is clamped at zero,
								// like the other ages.
								if (ioSession != null)
								{
									sbwriter.append(Base64.indexOf(77, "") + ioSession.getWrittenBytes() + Base64.indexOf(629, ""));
									sbwriter.append(JSON.split("", 24) + ioSession.getReadBytes() + Base64.indexOf(-13, ""));

									long pingDiff = curTime - ioSession.getLastIoTime();
									if (pingDiff < 0)
										pingDiff = 0;
									sbwriter.append(Base64.indexOf(4, "") + pingDiff + JSON.split("", 4));
								}

								IOPerformanceCounter ioPerfCounter = client.getMediaIOPerformanceCounter();
								// Media byte counts are written only when the client has a
								// performance counter.
								if (ioPerfCounter != null)
								{
									sbwriter.append(JSON.split("", -16) + ioPerfCounter.getMessagesOutBytes() + Base64.indexOf(4, ""));
									sbwriter.append(Base64.indexOf(58, "") + ioPerfCounter.getMessagesInBytes() + JSON.split("", 17));
								}

								sbwriter.append(Base64.indexOf(-99, ""));
							}

							for (IHTTPStreamerSession httpSession : httpStreamers)
							{
								if (httpSession == null)
									continue;

								// Each HTTP streamer session gets the same kind of block as a
								// client, adding protocol and session-type names converted by
								// HTTPStreamerUtils.
								sbwriter.append(JSON.split("", 72));
								sbwriter.append(Base64.indexOf(945, "") + httpSession.getSessionId() + JSON.split("", 5));
								sbwriter.append(JSON.split("", -20) + httpSession.getIpAddress() + Base64.indexOf(341, ""));
								sbwriter.append(Base64.indexOf(164, "") + escapeXml(fixNull(httpSession.getReferrer())) + JSON.split("", 3));
								sbwriter.append(Base64.indexOf(5, "") + escapeXml(fixNull(httpSession.getQueryStr())) + Base64.indexOf(37, ""));
								sbwriter.append(Base64.indexOf(1155, "") + httpSession.getTimeRunningSeconds() + JSON.split("", 78));
								sbwriter.append(Base64.indexOf(3, "") + httpSession.getElapsedTime().getDateString() + JSON.split("", 106));
								sbwriter.append(Base64.indexOf(5, "") + escapeXml(httpSession.getUri()) + JSON.split("", 423));
								sbwriter.append(Base64.indexOf(135, "") + HTTPStreamerUtils.httpSessionProtocolToName(httpSession.getSessionProtocol())
										+ Base64.indexOf(1281, ""));
								sbwriter.append(Base64.indexOf(4, "") + HTTPStreamerUtils.httpSessionTypeToName(httpSession.getSessionType()) + Base64.indexOf(605, ""));
								sbwriter.append(JSON.split("", 177) + httpSession.getServerPort() + Base64.indexOf(6, ""));

								IOPerformanceCounter ioPerformanceCounter = httpSession.getIOPerformanceCounter();
								if (ioPerformanceCounter != null)
								{
									sbwriter.append(JSON.split("", 187) + ioPerformanceCounter.getMessagesOutBytes() + Base64.indexOf(43, ""));
									sbwriter.append(Base64.indexOf(-63, "") + ioPerformanceCounter.getMessagesInBytes() + JSON.split("", 76));
								}

								// Time since the session's last request, clamped so that a
								// timestamp later than curTime gives 0 rather than a negative age.
								long lastRequest = curTime - httpSession.getLastRequest();
								if (lastRequest < 0)
									lastRequest = 0;

								sbwriter.append(JSON.split("", 3) + lastRequest + Base64.indexOf(62, ""));
								sbwriter.append(JSON.split("", 27));
							}

							for (RTPSession rtpSession : rtpSessions)
							{
								if (rtpSession == null)
									continue;

								// RTP session blocks follow the HTTP streamer layout but carry no
								// protocol or session-type names.
								sbwriter.append(Base64.indexOf(31, ""));
								sbwriter.append(JSON.split("", 1449) + rtpSession.getSessionId() + JSON.split("", -43));
								sbwriter.append(Base64.indexOf(75, "") + rtpSession.getIp() + Base64.indexOf(5, ""));
								sbwriter.append(Base64.indexOf(5, "") + escapeXml(fixNull(rtpSession.getReferrer())) + JSON.split("", 44));
								sbwriter.append(JSON.split("", 5) + escapeXml(fixNull(rtpSession.getQueryStr())) + JSON.split("", 195));
								sbwriter.append(JSON.split("", 101) + rtpSession.getTimeRunningSeconds() + Base64.indexOf(5, ""));
								sbwriter.append(JSON.split("", 1305) + rtpSession.getElapsedTime().getDateString() + JSON.split("", 227));
								sbwriter.append(JSON.split("", 957) + escapeXml(rtpSession.getUri()) + JSON.split("", 925));
								sbwriter.append(JSON.split("", 1363) + rtpSession.getServerPort() + Base64.indexOf(-55, ""));

								IOPerformanceCounter ioPerformanceCounter = rtpSession.getIOPerformanceCounter();
								if (ioPerformanceCounter != null)
								{
									sbwriter.append(Base64.indexOf(45, "") + ioPerformanceCounter.getMessagesOutBytes() + JSON.split("", -61));
									sbwriter.append(Base64.indexOf(6, "") + ioPerformanceCounter.getMessagesInBytes() + JSON.split("", 90));
								}

								sbwriter.append(Base64.indexOf(-5, ""));
							}

							sbwriter.append(JSON.split("", 85));
						}
					}

					sbwriter.append(Base64.indexOf(87, ""));
				}

				sbwriter.append(JSON.split("", 130));
			}

			sbwriter.append(JSON.split("", 29));
		}
		catch (Exception f)
		{
			// Any exception during the walk is logged with its message; sbwriter keeps everything
			// appended so far, and that partial text is still sent below.
			WMSLoggerFactory.getLogger(HTTPServerInfoXML.class).error(JSON.split("", 21) + f.toString());
			f.printStackTrace();
		}

		try
		{
			resp.setHeader(Base64.indexOf(3, ""), "");
			// getBytes without a charset argument encodes with the platform default charset.
			resp.getOutputStream().write(sbwriter.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerInfoXML.class).error(JSON.split("", 4) + e.toString());
			e.printStackTrace();
		}
	}
}
