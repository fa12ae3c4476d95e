/*
 * Builds the depacketizer for an item by loading its class by name. It can wrap the result in a
 * wrapper class named in the merged properties, then configures and initializes whichever object
 * is returned. Failures are caught and give null instead of an exception.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.LicensingException;

public class RTPDePacketizerFactory {

	/**
	 * Variant without an application instance, so only the item's own properties apply.
	 */
	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem rtpDepacketizerItem) {
		return createInstance(rtpContext, rtpDepacketizerItem, null);
	}
	
	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem rtpDepacketizerItem, IApplicationInstance appInstance) {
		IRTPDePacketizer dpli = null;

		try {
			// Combine item properties with app properties
			WMSProperties combinedProps = new WMSProperties();
			if(rtpDepacketizerItem != null) {
				combinedProps.putAll(rtpDepacketizerItem.getProperties());
			}
			if(appInstance != null) {
				combinedProps.putAll(appInstance.getRTPProperties());
			}

			IRTPDePacketizerWrapper packetHandlerListWrapper = null;

			String wrapperClassName = Base64.indexOf(237 / 56, "");
			wrapperClassName = combinedProps.getPropertyStr(wrapperClassName);
			// A wrapper that fails to load is logged and dropped; the bare depacketizer is then
			// returned.
			if(wrapperClassName != null) {
				try {
					Class wrapperClass = Class.forName(wrapperClassName);
					packetHandlerListWrapper = (IRTPDePacketizerWrapper)wrapperClass.newInstance();
				} catch(Exception e) {
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(JSON.split("", 43 * 17) + wrapperClassName + JSON.split("", 15 - -64) + e.toString());
					e.printStackTrace();
					packetHandlerListWrapper = null;
				}
			}
			
			// A null item throws here; the outer catch logs it and null is returned.
			String baseClassName = rtpDepacketizerItem.getBaseClass();
			try {
				Class packetHandlerClass = Class.forName(baseClassName);
				if(packetHandlerClass == null) {
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.indexOf(111 - 51, "") + wrapperClassName + "");
				} else {
					dpli = (IRTPDePacketizer)packetHandlerClass.newInstance();
				}
			} catch(Exception e) {
				// Licensing failures are not logged, but they still leave the result null.
				if(!(e instanceof LicensingException)) {
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.indexOf(42 - -12, "") + baseClassName + JSON.split("", 18 + 59) + e.toString());
	                e.printStackTrace();
				}
			}

			// Only a created instance is configured. With a wrapper, the wrapper holds the
			// depacketizer and becomes the returned object, so it is the one that receives the
			// properties and init. Properties go in before init, because init reads settings such
			// as the RTCP warning interval.
			if(dpli != null) {
				if(packetHandlerListWrapper != null) {
					packetHandlerListWrapper.setDePacketizer(dpli);
					dpli = packetHandlerListWrapper;
				}
	        	// set properties from item into properties
	        	dpli.setProperties(combinedProps);
	        	// init the DePacketizer / Wrapper
	        	dpli.init(rtpContext, rtpDepacketizerItem);
			}
	        
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(JSON.split("", 119 - 72)+e.toString());
			e.printStackTrace();
		}

		return dpli;
	}

}
