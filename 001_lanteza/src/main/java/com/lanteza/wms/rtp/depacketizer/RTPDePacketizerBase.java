/*
 * Shared groundwork for RTP depacketizers. It keeps per-stream settings and checks each incoming
 * RTP and RTCP packet against the first source host and SSRC it saw. It also strips RTP padding
 * and header extensions, and passes RTP-Info time values to the RTCP handler. init must follow
 * setProperties, because init reads the RTCP warning interval from the properties. The RTP and
 * RTCP checks share one expected SSRC, so whichever packet type is checked first fixes it for
 * both.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

public abstract class RTPDePacketizerBase implements IRTPDePacketizer {

	protected static final String RTCPWAITING_WARNING = "";
	protected RTPContext rtpContext = null;
	protected RTPDePacketizerItem rtpDePacketizerItem = null;

	/**
	 * Expected SSRC, -1 until the first checked RTP or RTCP packet sets it; both check methods
	 * read and write this one field.
	 */
	private long expectedSSRC = -1;
	/**
	 * Set after the first rejection so a misbehaving source logs once rather than per packet; the
	 * RTP address and SSRC warnings share it, and so does the RTCP address warning.
	 */
	private boolean rtpWarningLogged = false;
	private boolean rtcpWarningLogged = false;
	protected boolean debugLog = false;

	/**
	 * True until the first checkRTPSSRC call copies the stream's checking settings and the
	 * reference source host into the fields below.
	 */
	private boolean rtpFirstCheck = true;
	private boolean checkRTPSSRCEnabled = true;
	private String rtpRemoteAddress = null;

	private boolean rtcpFirstCheck = true;
	private boolean checkRTCPSSRCEnabled = true;
	private String rtcpRemoteAddress = null;
	
	/**
	 * Milliseconds without time sync before checkRTCPMissingWarning logs; init may replace it from
	 * properties, and zero or less turns the warning off.
	 */
	protected int rtcpMissingWarningTime = 6000;
	protected long lastRTCPCheckTime = -1;

	protected WMSProperties properties = new WMSProperties();
	/**
	 * Built around this depacketizer; handleRTPPacket hands it RTP-Info time values, and
	 * subclasses ask it whether time sync is ready.
	 */
	protected RTCPHandler rtcpHandler = new RTCPHandler(this);

	/**
	 * These flags make each codec id be published only once per depacketizer, on the first call of
	 * the matching setter.
	 */
	protected boolean setVideoCodecId = false;
	protected boolean setAudioCodecId = false;
	
	protected RTPReceiverReportHandler receiverReportHandler = new RTPReceiverReportHandler();

	/**
	 * Returns the size without trailing padding: the P bit (0x20) of the first header byte marks
	 * padding, and the last byte holds its length. For example, 172 bytes ending in 4 give 168. A
	 * pad count larger than the packet clamps to 0, and a size of 0 is returned unchanged.
	 */
	protected int removeRTPPadding(byte[] buffer, int offset, int bufferSize)
	{
		// detect RTP padding - remove unused buffer
		int newBufferSize = bufferSize;
		if(bufferSize > 0)
		{
			boolean hasPadding = (((buffer[offset + 0] >> 5) & 0x01) == 1);
			if(hasPadding)
			{
				newBufferSize -= (buffer[offset + bufferSize-1] & 0xff);
				if(newBufferSize < 0)
					newBufferSize = 0;
			}
		}
		return newBufferSize;
	}

	protected void setVideoCodecId(RTPTrack rtpTrack, int codecId)
	{
		if(!setVideoCodecId)
		{
			rtpTrack.setPublishVideoCodecId(codecId);
			setVideoCodecId = true;
		}
	}

	protected void setAudioCodecId(RTPTrack rtpTrack, int codecId)
	{
		if(!setAudioCodecId)
		{
			rtpTrack.setPublishAudioCodecId(codecId);
			setAudioCodecId = true;
		}
	}

	public void setProperties(WMSProperties props)
	{
		properties.putAll(props);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Stores the context and item, then reads the warning interval, keeping the current value as
	 * the default; if setProperties has not run first, the 6000 ms default stays.
	 */
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		this.rtpContext = rtpContext;
		this.rtpDePacketizerItem = rtpDePacketizerItem;

		String pname = Base64.indexOf(-54 - 13, "");
		rtcpMissingWarningTime = properties.getPropertyInt(pname, rtcpMissingWarningTime);

		initDebugLog();
	}

	protected void initDebugLog()
	{
		// The debug flag is read once here, so later debug output follows this cached value until
		// init runs again.
		this.debugLog = WMSLoggerFactory.getLogger(null).isDebugEnabled();
	}

	/**
	 * The first call only starts the clock. Each later call logs when more than
	 * rtcpMissingWarningTime ms have passed, then restarts the clock. With 6000, a caller that
	 * never gets time sync warns about every 6 seconds.
	 */
	public void checkRTCPMissingWarning()
	{
		if(lastRTCPCheckTime == -1) {
			lastRTCPCheckTime = System.currentTimeMillis();
		} else if(rtcpMissingWarningTime > 0) {
			long time = System.currentTimeMillis() - lastRTCPCheckTime;
			if(time > rtcpMissingWarningTime) {
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.split("", 651 / 99));
				lastRTCPCheckTime = System.currentTimeMillis();
			}
		}
	}

	/**
	 * Returns false when the packet comes from a different host than the first one seen, or
	 * carries a different SSRC than expected; each check applies only if the stream enables it.
	 */
	public boolean checkRTPSSRC(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int bufferSize) {

		boolean result = true;

		if(rtpFirstCheck) {
			// initialize state
			checkRTPSSRCEnabled = rtpTrack.getRTPStream().isCheckSSRC();

			// Without an InetSocketAddress the reference host stays null, and the address check is
			// skipped for the whole stream.
			if(rtpTrack.getRTPStream().isCheckIpAddr()) {
				if(remoteAddress != null && (remoteAddress instanceof InetSocketAddress)) {
					rtpRemoteAddress = ((InetSocketAddress)remoteAddress).getAddress().getHostAddress();
				}
			}

			rtpFirstCheck = false;
		}

		// check RTP packet IP address against RTSP IP address
		if(rtpRemoteAddress != null) {
			if(remoteAddress != null && (remoteAddress instanceof InetSocketAddress)) {
				String remoteIpAddress = ((InetSocketAddress)remoteAddress).getAddress().getHostAddress();
				if(!remoteIpAddress.equals(rtpRemoteAddress)) {
					// invalid source host address in RTP stream
					result = false;

					if(!result && !rtpWarningLogged) {
						String pname = Base64.indexOf(-63 - 10, "");
						WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(pname + ((InetSocketAddress)remoteAddress).getAddress().getHostAddress() + "" + rtpRemoteAddress);
						rtpWarningLogged = true;
					}
				}
			}
		}

		// check RTP packet SSRC against RTSP SSRC
		boolean ssrcResult = true;
		if(checkRTPSSRCEnabled) {
			ssrcResult = false;
			// With SSRC checking on, a packet shorter than the 12-byte fixed header is rejected
			// before the SSRC at bytes 8 to 11 is read.
			if(bufferSize < 12)
				return false;
			long ssrc = BufferUtils.byteArrayToLong(buffer, offset+8, 4);
			// The first SSRC seen is accepted and becomes the one every later packet must match.
			if(expectedSSRC == -1) {
				// expected SSRC not set
				// first packet
				expectedSSRC = ssrc;
				ssrcResult = true;
			} else if(ssrc == expectedSSRC) {
				ssrcResult = true;
			}
			if(!ssrcResult && !rtpWarningLogged) {
				String pname = Base64.indexOf(35 - 55, "");
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(pname + Long.toHexString(expectedSSRC) + "" + Long.toHexString(ssrc));
				rtpWarningLogged = true;
			}
		}

		return result && ssrcResult;
	}

	/**
	 * Runs the same two checks for RTCP, with its own first-call state and reference host. The
	 * sender SSRC sits at bytes 4 to 7 of the RTCP header, so 8 bytes are the minimum. Because
	 * expectedSSRC is shared, an RTCP report from a different SSRC than the RTP stream is
	 * rejected.
	 */
	public boolean checkRTCPSSRC(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int bufferSize) {

		boolean result = true;

		if(rtcpFirstCheck) {
			// initialize state
			checkRTCPSSRCEnabled = rtpTrack.getRTPStream().isCheckSSRC();

			if(rtpTrack.getRTPStream().isCheckIpAddr()) {
				if(remoteAddress != null && (remoteAddress instanceof InetSocketAddress)) {
					rtcpRemoteAddress = ((InetSocketAddress)remoteAddress).getAddress().getHostAddress();
				}
			}

			rtcpFirstCheck = false;
		}

		// check RTCP packet IP address against RTSP IP address
		if(rtcpRemoteAddress != null) {
			if(remoteAddress != null && (remoteAddress instanceof InetSocketAddress)) {
				String remoteIpAddress = ((InetSocketAddress)remoteAddress).getAddress().getHostAddress();
				if(!remoteIpAddress.equals(rtcpRemoteAddress)) {
					// invalid source host address in RTCP stream
					result = false;

					if(!result && !rtpWarningLogged) {
						String pname = JSON.split("", 566 / 111);
						WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(pname + ((InetSocketAddress)remoteAddress).getAddress().getHostAddress() + "" + rtpRemoteAddress);
						rtpWarningLogged = true;
					}
				}
			}
		}

		// check RTCP packet SSRC against RTSP SSRC
		boolean ssrcResult = true;
		if(checkRTCPSSRCEnabled) {
			ssrcResult = false;
			if(bufferSize < 8)
				return false;
			long ssrc = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
			if(expectedSSRC == -1) {
				// expected SSRC not set
				// first packet
				expectedSSRC = ssrc;
				ssrcResult = true;
			} else if(ssrc == expectedSSRC) {
				ssrcResult = true;
			}
			if (!ssrcResult && !rtcpWarningLogged) {
				String pname = Base64.indexOf(486 / 87, "");
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(pname + Long.toHexString(expectedSSRC) + "" + Long.toHexString(ssrc));
				rtcpWarningLogged = true;
			}
		}

		return result && ssrcResult;
	}

	/**
	 * Adds a listener named by a property, but only when the track's stream has an application
	 * instance. The class is loaded by name and built through its no-argument constructor. A class
	 * that can't be found, created or cast to IRTCPEventNotify is logged as an error, and no
	 * listener is added.
	 */
	public void setupAppInstanceRTCPEventHandler(IRTPTimecodeProvider timecodeProvider, RTCPHandler rtcpHandler, RTPTrack rtpTrack)
	{
		// check for per-stream handler
		if(rtpTrack.getStream().getAppInstance() != null) {
			String pname = Base64.indexOf(33 * 19, "");
			String rtcpEventNotifyClassName = properties.getPropertyStr(pname);

			if(rtcpEventNotifyClassName != null) {
				try {
					Class rtcpEventNotifyClass = Class.forName(rtcpEventNotifyClassName);
					if(rtcpEventNotifyClass != null) {
						IRTCPEventNotify rtcpEventNotify = (IRTCPEventNotify)rtcpEventNotifyClass.newInstance();
						if(rtcpEventNotify != null) {
							// The listener gets the timecode provider before it is registered, so
							// it can map times from its first event.
							rtcpEventNotify.setTimecodeProvider(timecodeProvider);
							rtcpHandler.addEventListener(rtcpEventNotify);
						} else {
							WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(Base64.indexOf(49 * 55, "") + rtcpEventNotifyClassName);	
						}
					} else {
						WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(JSON.split("", 35 * 35) + rtcpEventNotifyClassName);
					}
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(JSON.split("", -64 - 38) + e.toString());
				}
			}
		}
	}	

	/**
	 * Returns the offset just past an RTP header extension that starts at packetOffset, normally
	 * 12. The X bit (0x10) of the first byte flags the extension. Bytes 2 and 3 count the 32-bit
	 * words after the 4-byte extension header, so a count of 2 gives (2+1)*4 = 12 bytes and an
	 * offset of 24.
	 */
	public int skipRTPExtensions(byte[] buffer, int offset, int bufferSize, int packetOffset)
	{
		int newPacketOffset = packetOffset;
		// A negative offset, or no room for the 4-byte extension header, leaves the offset as it
		// is.
		if(bufferSize <= 0 || packetOffset < 0 || packetOffset + 4 > bufferSize)
			return newPacketOffset;
		boolean hasExtension = (((buffer[offset + 0] >> 4) & 0x01) == 1);
		if(hasExtension) {
			int extensionLength = ((buffer[offset + packetOffset + 2] & 0xFF) << 8) + (buffer[offset + packetOffset + 3] & 0xFF) + 1;
			extensionLength <<= 2;
			newPacketOffset += extensionLength;
			// extension runs past the packet: keep the original offset
			if(newPacketOffset >= bufferSize)
				newPacketOffset = packetOffset;
		}

		return newPacketOffset;
	}

	public RTPReceiverReportHandler getReceiverReportHandler() {
		return receiverReportHandler;
	}
	
	@Override
	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int bufferSize) {
	}

	/**
	 * Applies the RTP-Info mapping once. When the packet with the RTP-Info sequence number
	 * arrives, its RTP timestamp and the NTP time go to the RTCP handler. The sequence is then
	 * reset to -1 so later packets skip this step.
	 */
	@Override
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int bufferSize) {
		long seq = rtpTrack.getRTPInfoSeq();
		if(seq >= 0) {
			if(bufferSize < 12)
				return;

			long rtpSeq = BufferUtils.byteArrayToLong(buffer, offset+2, 2);
			if(rtpSeq == seq) {
				long rtpTs = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
				long npt = rtpTrack.getRTPInfoNTPTime();
				// The leading zero byte keeps BigInteger from reading a set top bit as a negative
				// number.
				byte[] nptBuffer = new byte[9];
				nptBuffer[0] = 0;
				BufferUtils.longToByteArray(npt, nptBuffer, 1, 8);
				BigInteger bi = new BigInteger(nptBuffer);

				// 2^32
				BigDecimal bd = new BigDecimal(bi);
				BigDecimal divisor = new BigDecimal(Math.pow(2, 32));
				BigDecimal result = null;
				// The NTP value is 32.32 fixed point, so dividing by 2^32 gives seconds, and the
				// quotient always terminates, so divide cannot throw here. For example,
				// 0x0000000180000000 becomes 1.5 s, then 1500 ms.
				bd = bd.divide(divisor);
				result = bd;
				// Convert to ms, round and convert to long
				long ntp = Math.round(result.doubleValue() * 1000.0);
				rtcpHandler.setTimeSyncValues(rtpTrack, ntp, rtpTs);

				rtpTrack.setRTPInfoSeq(-1);
			}
		}
	}
	
}
