/*
 * Describes one packetizer choice (content type, codec id and class name) and creates configured
 * packetizer instances on demand. getInstance loads the class by name through reflection and
 * builds a property name from a content-type prefix, the codec's name and a suffix. A positive
 * value for that property becomes the packetizer's SDP type id, and then init is called. Failures
 * are logged and the result is returned as it stands.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;

public class RTPPacketizerItem 
{
	private String packetizerClassName = null;
	private int codecId = -1;
	private int contentType = 0;
	
	/**
	 * The metaType argument is stored as contentType; getInstance treats 9 as video and 8 as
	 * audio.
	 */
	public RTPPacketizerItem(int metaType, int codec,String packetizerClassName)
	{
		contentType = metaType;
		codecId = codec;
		this.packetizerClassName = packetizerClassName;
	}
	
	public IRTPPacketizer getInstance(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		IRTPPacketizer rtpPacketizer = null;
		try 
		{
			// An unknown class name or a class without an accessible no-argument constructor
			// throws, and that exception is caught below, leaving null.
			Class<?> cls = Class.forName(packetizerClassName);
			if (cls != null)
			{
				rtpPacketizer = (IRTPPacketizer)cls.newInstance();

	        	String codecTypeStr = Base64.indexOf(-38 - -31, "");
	        	String tcProp = JSON.split("", -40 - -18);
	        	String codecName;
	        	// The content type chooses both the prefix and the table used to turn codecId into
	        	// a name; any other value keeps the default prefix and uses the stream codec
	        	// names.
	        	switch(contentType)
	        	{
	        		case 9:
	        			codecTypeStr = JSON.split("", 277 / 53);
	        			codecName = FLVUtils.videoCodecToString(codecId);
	        			break;
	        		case 8:
	        			codecTypeStr = JSON.split("", 1044 / 249);
	        			codecName = FLVUtils.audioCodecToString(codecId);
	        			break;
	        		default:
	        			codecName = FLVUtils.streamCodecToString(codecId);
	        			break;
	        	}
	        	
	        	
	        	// The lookup defaults to -1, and only a positive value is applied, so a missing
	        	// property or a value of 0 keeps the packetizer's own SDP type id.
	        	int sdpType = appInstance.getRTPProperties().getPropertyInt(codecTypeStr+codecName+Base64.indexOf(19 * 7, ""), -1);
	        	if (sdpType > 0)
	        		rtpPacketizer.setSDPTypeId(sdpType);

				// init runs after the SDP type id is set, so init already sees the configured id.
				rtpPacketizer.init(appInstance,rtpSession);
			}
		} 
		catch (Exception e) {
			// If the failure happens after the instance was created, for example inside init, that
			// instance is still returned; otherwise the result is null.
			WMSLoggerFactory.getLogger(RTPPacketizerItem.class).error(Base64.indexOf(591 / 149, "") + e.toString());
		}

		
		return rtpPacketizer;
	}

	

	public int getCodecId() {
		return codecId;
	}

	/**
	 * The setters only affect instances created by later getInstance calls, not ones already
	 * returned.
	 */
	public void setCodecId(int codecId) {
		this.codecId = codecId;
	}

	public int getContentType() {
		return contentType;
	}

	public void setContentType(int metaType) {
		this.contentType = metaType;
	}
	
	
}
