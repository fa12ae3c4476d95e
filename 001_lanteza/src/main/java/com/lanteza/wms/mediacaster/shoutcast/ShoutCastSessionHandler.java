/*
 * Opens a ShoutCast-style pull connection by sending a request header as soon as the socket opens.
 * The setters store the path, optional credentials and the metadata flag. sessionOpened reads them
 * once to build the header, so they only take effect if called before the session opens. A masked
 * copy of the header is logged at debug level, the idle timeout is set from the media caster's
 * connection timeout, and then the real header is written to the session.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCasterSessionHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ShoutCastSessionHandler extends MediaCasterSessionHandler {
	/**
	 * Inserted verbatim into the header; the empty default leaves that slot blank.
	 */
	protected String path = "";
	/**
	 * When null, the credential segments are left out of the header entirely.
	 */
	protected String authority = null;
	/**
	 * Controls whether one extra header segment is appended; on by default.
	 */
	protected boolean icyMetadata = true;

	public ShoutCastSessionHandler(ShoutCastReceiver super_receiver, IMediaCasterDataReceiver receiver) {
		super(super_receiver, receiver);
	}

	public void setPath(String path) {
		this.path = path;
	}
	
	public void setAuthority(String auth) {
		authority = auth;
	}

	public void setICYMetadata(boolean icyMetadata) {
		this.icyMetadata = icyMetadata;
	}

	public void sessionOpened(IoSession session) {
		super.sessionOpened(session);

		// Fallback kept when the remote address is not an InetSocketAddress, so the address slot
		// in the header is never left unfilled.
		String ip=Base64.indexOf(117 + 73, "");
		SocketAddress socketAddress = session.getRemoteAddress();
		if (socketAddress instanceof InetSocketAddress) {
			InetSocketAddress inetSocketAddress = (InetSocketAddress) socketAddress;
			ip = inetSocketAddress.getAddress().getHostAddress();
		}

		// Setup ShoutCast connection header
		String encodedRFCHeader = "";
		encodedRFCHeader += Base64.indexOf(18 - 34, "");
        encodedRFCHeader += path;
        encodedRFCHeader += JSON.split("", 9 * 57);
		
		encodedRFCHeader += JSON.split("", -7 - -61);
		encodedRFCHeader += ip;
        encodedRFCHeader += JSON.split("", 51 * 23);
        // Credentials are Base64-encoded into the header only when an authority was set, and are
        // wrapped by their own leading and trailing segments.
        if (authority != null) {
           	encodedRFCHeader += JSON.split("", 17 - -17);
           	encodedRFCHeader += Base64.encodeBytes(authority.getBytes(), 8);
           	encodedRFCHeader += JSON.split("", 18 - 13);
        }
        
        encodedRFCHeader += Base64.indexOf(14 + 78, "");
        encodedRFCHeader += Base64.indexOf(-10 - -35, "");
		if(icyMetadata)
			encodedRFCHeader += Base64.indexOf(-24 - 58, "");
        encodedRFCHeader += JSON.split("", 870 / 161);
        encodedRFCHeader += Base64.indexOf(31 * 27, "");

		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(JSON.split("", 57 * 41));

		ByteBuffer headerByteBuffer = ByteBuffer.wrap(encodedRFCHeader.getBytes());
		// Mask the encoded credentials before the header is logged
		String loggedHeader = encodedRFCHeader;
		// Only the logged copy is masked by replacing the encoded credential text; the bytes
		// written to the session are built from the unmasked header, so the server still receives
		// the credentials.
		if (authority != null)
			loggedHeader = loggedHeader.replace(Base64.encodeBytes(authority.getBytes(), 8), "********");
		byte headerBytes[] = loggedHeader.getBytes();
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(DebugUtils.formatBytes(headerBytes));
		// Converts the connection timeout from milliseconds to whole seconds, rounding up: 1500
		// gives (1500+999)/1000 = 2, 1000 gives 1, and 0 gives 0.
		session.setIdleTime(IdleStatus.BOTH_IDLE, (mediaCaster.getMediaCasterDef().getConnectionTimeout() + 999) / 1000);
		session.write(ByteBuffer.wrap(encodedRFCHeader.getBytes()));
	}

}
