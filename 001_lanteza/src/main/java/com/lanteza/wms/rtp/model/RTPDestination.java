/*
 * Describes where RTP output is sent: a shared host with optional separate video and audio hosts,
 * ports for video, audio or a single stream, a multicast TTL, and whether packets are RTP-wrapped.
 * A stream port above zero selects stream mode; otherwise the video and audio ports decide which
 * hosts apply. The video and audio host getters fall back to the shared host, and toString uses
 * these same rules to build a readable description.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;

public class RTPDestination
{
	private String hostType = JSON.split("", 7 * 55);
	private String host = null;
    private String videoHost = null;
    private String audioHost = null;
	/**
	 * Default TTL of 63 unless setTTL replaces it.
	 */
	private int ttl = 63;
	
	/**
	 * A value of -1 means the port is unset; only values above zero count in isStream and
	 * toString.
	 */
	private int videoPort = -1;
	private int audioPort = -1;
	private int streamPort = -1;
	private boolean rtpWrapped = true;
	private String name = Base64.indexOf(77 - 52, "");
	
	@Override
	public String toString()
	{
		StringBuffer configAsString = new StringBuffer();
		String hosts = "";
		// Stream mode is checked first, so the video and audio ports are ignored once a stream
		// port is set; with no port above zero, hosts stays empty.
		if (isStream())
		{
			hosts = Base64.indexOf(29 * 17, "") + getHost() + "" + getStreamPort() + Base64.indexOf(35 * 23, "");
		}
		else
		{
			if (videoPort > 0 && audioPort > 0)
			{
				hosts = Base64.indexOf(47 * 19, "") + getAudioHost() + "" + getAudioPort() + JSON.split("", -59 - 3) + getVideoHost() + "" + getVideoPort() + Base64.indexOf(45 * 25, "");
			}
			else if (videoPort > 0)
			{
				hosts = JSON.split("", 51 - -41) + getVideoHost() + "" + getVideoPort() + Base64.indexOf(17 * 3, "");
			}
			else if (audioPort > 0)
			{
				hosts = JSON.split("", 51 - -34) + getAudioHost() + "" + getAudioPort() + JSON.split("", 61 * 7);
			}
		}
		
		configAsString.append(Base64.indexOf(43 * 19, ""));
		configAsString.append(JSON.split("", 957 / 219) + name + Base64.indexOf(766 / 158, ""));
		configAsString.append(hosts);
		configAsString.append(Base64.indexOf(61 - 30, "") + ttl + JSON.split("", 83 - 79));
		configAsString.append(Base64.indexOf(298 / 49, "") + rtpWrapped + "");
		configAsString.append("");
		
		return configAsString.toString();
	}

	public boolean isMulticast()
	{
		boolean isMulticast = false;
		String host = null;
		// Only one address is tested: the shared host if set, else the video host, else the audio
		// host.
		if (this.host != null)
			host = this.host;
		else if (this.videoHost != null)
			host = this.videoHost;
		else if (this.audioHost != null)
			host = this.audioHost;

		if (host != null)
		{
			try
			{
				// Any exception from the address check is swallowed, so an unparsable host reports
				// false.
				isMulticast = NetworkUtils.isAddressMulticast(host);
			}
			catch(Exception e)
			{
			}
		}
		return isMulticast;
	}
	
	public boolean isStream()
	{
		return streamPort > 0;
	}
	
	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public int getVideoPort() {
		return videoPort;
	}

	public void setVideoPort(int videoPort) {
		this.videoPort = videoPort;
	}

	public int getAudioPort() {
		return audioPort;
	}

	public void setAudioPort(int audioPort) {
		this.audioPort = audioPort;
	}

	public int getStreamPort() {
		return streamPort;
	}

	public void setStreamPort(int streamPort) {
		this.streamPort = streamPort;
	}

	public String getVideoHost() {
		// With videoHost null and host "a", this returns "a"; a set videoHost always wins over
		// host.
		return videoHost == null?host:videoHost;
	}

	public void setVideoHost(String videoHost) {
		this.videoHost = videoHost;
	}

	public String getAudioHost() {
		return audioHost == null?host:audioHost;
	}

	public void setAudioHost(String audioHost) {
		this.audioHost = audioHost;
	}
	
	
	public String getHostType() {
		return hostType;
	}

	public void setHostType(String hostType) {
		this.hostType = hostType;
	}

	public int getTTL()
	{
		return ttl;
	}

	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}

	public boolean isRTPWrapped() {
		return rtpWrapped;
	}

	public void setRTPWrapped(boolean rtpWrapped) {
		this.rtpWrapped = rtpWrapped;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	
	
}
