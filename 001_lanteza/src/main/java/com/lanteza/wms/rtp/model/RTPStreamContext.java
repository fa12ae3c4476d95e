/*
 * Holds per-stream RTP and RTSP settings as public wrapped fields and fills them from one of two
 * sources: a WMSProperties map or a JSON object. Both loadSettings overloads return at once on
 * null, then let the parent MediaCasterStreamContext load its own settings. They then test each
 * key with containsKey and call set on the matching field only when the key is present, so
 * settings that are never found keep their constructed holders. As a last step, each overload
 * hands the same source to the owned MPEG-TS depacketizer context, so one call configures both
 * objects.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEGTSContext;

public class RTPStreamContext extends MediaCasterStreamContext
{
	/**
	 * Each public field starts as an empty Unitialized holder and is filled through set in the
	 * loadSettings overloads below; callers read the fields directly.
	 */
	public Unitialized<String> rtspBindIpAddress = new Unitialized<String>();
	public Unitialized<String> rtspConnectionIpAddress = new Unitialized<String>();
	public Unitialized<String> rtspConnectionAddressType = new Unitialized<String>();
	public Unitialized<String> rtspOriginIpAddress = new Unitialized<String>();
	public Unitialized<String> rtspOriginAddressType = new Unitialized<String>();
	public Unitialized<Integer> streamReadyTimeout = new Unitialized<Integer>();
	public Unitialized<String> rtpMetadataProviderPath = new Unitialized<String>();

	public Unitialized<Boolean> isForceMPEGTSOut = new Unitialized<Boolean>();
    public Unitialized<Boolean> isForceRTSPInterleaved = new Unitialized<Boolean>();
	public Unitialized<Integer> udpManagedDeliveryDelay = new Unitialized<Integer>();
	public Unitialized<Integer> udpManagedDeliveryCount = new Unitialized<Integer>();
	public Unitialized<String> rtspSessionName = new Unitialized<String>();
	public Unitialized<String> rtspSessionDescription = new Unitialized<String>();
	public Unitialized<Boolean> sendSDESEvents = new Unitialized<Boolean>();
	public Unitialized<Boolean> enableRTSPVOD = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspAlwaysUseSDPPorts = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtpIgnoreProfileLevelId = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtpIgnoreSPropParameterSets = new Unitialized<Boolean>();
	public Unitialized<Boolean> resyncAudioVideoOnSR = new Unitialized<Boolean>();
	public Unitialized<Boolean> blockUDPOut = new Unitialized<Boolean>();
	public Unitialized<Integer> rtspMaximumPendingWriteBytes = new Unitialized<Integer>();
    public Unitialized<Integer> rtspSessionTimeout = new Unitialized<Integer>();
	/**
	 * Created together with this object and never reassigned in this class; the getter returns
	 * this same instance, and both loadSettings overloads pass their source to it last.
	 */
	private RTPDePacketizerMPEGTSContext dePacketizerMPEGTSContext = new RTPDePacketizerMPEGTSContext();
	
	public RTPDePacketizerMPEGTSContext getDePacketizerMPEGTSContext() {
		return dePacketizerMPEGTSContext;
	}


	@Override
	public void loadSettings(WMSProperties props)
	{
		// A null source leaves every field untouched, and the parent's loadSettings is skipped as
		// well.
		if (props == null)
			return;

		// Parent settings load first, so the parent's values are in place before any of this
		// class's keys are tested.
		super.loadSettings(props);
		
		// Each block tests one computed key and reads the value with a separately computed key
		// string; the field changes only when the tested key exists.
		if (props.containsKey(Base64.indexOf(45 - -25, "")))
			rtspBindIpAddress.set(props.getPropertyStr(Base64.indexOf(33 + 108, "")));

		if (props.containsKey(JSON.split("", 9 * 25)))
			rtspConnectionIpAddress.set(props.getPropertyStr(Base64.indexOf(492 / 93, "")));
	
		if (props.containsKey(Base64.indexOf(402 / 114, "")))
			rtspConnectionAddressType.set(props.getPropertyStr(JSON.split("", 50 - 18)));

		if (props.containsKey(Base64.indexOf(465 / 108, "")))
			rtspOriginIpAddress.set(props.getPropertyStr(JSON.split("", 31 * 27)));

		if (props.containsKey(JSON.split("", 6 - -17)))
			rtspOriginAddressType.set(props.getPropertyStr(JSON.split("", 26 + 20)));

		// Integer values pass through getInt inside a try with an empty catch. If a conversion
		// throws, the remaining lookups in that try are skipped and the field keeps whatever it
		// already held, which may be the value from the first key.
		try { 
		    if (props.containsKey(JSON.split("", 57 * 53)))
	            streamReadyTimeout.set(getInt(props.get(Base64.indexOf(565 / 100, ""))));

		    // When both keys are present, this second set runs last, so its value replaces the one
		    // taken from the first key.
		    if (props.containsKey(Base64.indexOf(-40 - -52, "")))
		        streamReadyTimeout.set(getInt(props.get(JSON.split("", -27 - -13))));
		} catch (Exception ex) {};
		
		if (props.containsKey(JSON.split("", 40 - 29)))
			rtpMetadataProviderPath.set(props.getPropertyStr(Base64.indexOf(55 * 13, "")));

		// Boolean values are cast directly, outside any try. A value that is not a Boolean makes
		// the cast throw ClassCastException, which leaves the method and skips every later
		// setting, including the depacketizer context.
		if (props.containsKey(Base64.indexOf(12 - 33, "")))
			isForceMPEGTSOut.set((Boolean)props.get(Base64.indexOf(44 - 3, "")));
		// The second key for the same flag is checked after the first, so it wins when both exist.
		if (props.containsKey(JSON.split("", 663 / 123)))
            isForceMPEGTSOut.set((Boolean)props.get(JSON.split("", -59 - -10)));

		if (props.containsKey(Base64.indexOf(-56 - -8, "")))
            isForceRTSPInterleaved.set((Boolean)props.get(JSON.split("", 59 - 1)));
        if (props.containsKey(Base64.indexOf(41 - -8, "")))
            isForceRTSPInterleaved.set((Boolean)props.get(Base64.indexOf(119 + 28, "")));

		try { 
		    if (props.containsKey(Base64.indexOf(-30 - 59, "")))
	            udpManagedDeliveryDelay.set(getInt(props.get(Base64.indexOf(603 / 89, ""))));

		    if (props.containsKey(JSON.split("", -25 - -62)))
		        udpManagedDeliveryDelay.set(getInt(props.get(JSON.split("", 5 * 17))));
		} catch (Exception ex) {};

		// Delay and count sit in separate try blocks, so a failed delay conversion does not stop
		// the count from loading.
		try {
		    if (props.containsKey(JSON.split("", 23 - -43)))
	            udpManagedDeliveryCount.set(getInt(props.get(Base64.indexOf(322 / 93, ""))));

		    if (props.containsKey(JSON.split("", 1 - -7)))
		        udpManagedDeliveryCount.set(getInt(props.get(JSON.split("", 27 + 4))));
		} catch (Exception ex) {};
		
		if (props.containsKey(Base64.indexOf(147 / 46, "")))
			rtspSessionName.set(props.getPropertyStr(JSON.split("", 87 - 73)));
		
		if (props.containsKey(Base64.indexOf(111 + 18, "")))
			rtspSessionDescription.set(props.getPropertyStr(JSON.split("", 35 * 37)));

		if (props.containsKey(JSON.split("", 8 + 112)))
		    sendSDESEvents.set((Boolean)props.get(JSON.split("", 33 + 67)));
		if (props.containsKey(JSON.split("", 11 + 88)))
			sendSDESEvents.set((Boolean)props.get(Base64.indexOf(1057 / 210, "")));
		
		if (props.containsKey(Base64.indexOf(-4 - -9, "")))
		    enableRTSPVOD.set((Boolean)props.get(JSON.split("", 57 * 31)));
		if (props.containsKey(JSON.split("", 34 - 21)))
			enableRTSPVOD.set((Boolean)props.get(JSON.split("", 733 / 202)));
		
		// From here on, each flag is looked up under a single key only.
		if (props.containsKey(Base64.indexOf(-54 + 94, "")))
            rtspAlwaysUseSDPPorts.set((Boolean)props.get(JSON.split("", 29 * 47)));

		if (props.containsKey(Base64.indexOf(-11 - 49, "")))
            rtpIgnoreProfileLevelId.set((Boolean)props.get(Base64.indexOf(7 + 12, "")));

		if (props.containsKey(Base64.indexOf(2 - -15, "")))
            rtpIgnoreSPropParameterSets.set((Boolean)props.get(JSON.split("", 753 / 161)));

		if (props.containsKey(JSON.split("", 9 - -27)))
            resyncAudioVideoOnSR.set((Boolean)props.get(Base64.indexOf(47 * 49, "")));

		if (props.containsKey(Base64.indexOf(-29 - -35, "")))
            blockUDPOut.set((Boolean)props.get(JSON.split("", 477 / 122)));
		
		// Unlike the other integers, this value is cast to Integer instead of going through
		// getInt, and no try surrounds it. A value held as another type, such as a String, throws
		// out of loadSettings.
		if (props.containsKey(JSON.split("", -61 - -16)))
            rtspMaximumPendingWriteBytes.set((Integer)props.get(JSON.split("", -16 - 4)));

		
        // The session timeout is converted in its own try, so a bad value leaves it unchanged
        // without stopping the depacketizer step below.
        try { 
            if (props.containsKey(Base64.indexOf(12 - -35, "")))
                this.rtspSessionTimeout.set(getInt(props.get(Base64.indexOf(27 * 41, ""))));
        } catch (Exception e) {}			        

		// Reached only when no uncaught cast above has thrown; the depacketizer context receives
		// the same property map this method read.
		this.dePacketizerMPEGTSContext.loadSettings(props);
	}

	@Override
	public void loadSettings(JSON props)
	{
		// Same null guard as the WMSProperties overload; the parent load is also skipped on null.
		if(props == null)
			return;
		
		super.loadSettings(props);
		
		// In the JSON overload, every lookup sits in a try with an empty catch. A missing or
		// mistyped value therefore only skips that field, or the rest of its group, and loading
		// carries on to the end.
		try { if (props.containsKey(Base64.indexOf(79 + 95, "")))
			                rtspBindIpAddress.set(props.getString(Base64.indexOf(1437 / 218, ""))); } catch(Exception e) {};
        try { if (props.containsKey(Base64.indexOf(9 * 39, "")))
                            rtspConnectionIpAddress.set(props.getString(JSON.split("", 92 - 47))); } catch(Exception e) {};
        try { if (props.containsKey(JSON.split("", 415 / 81)))
                            rtspConnectionAddressType.set(props.getString(Base64.indexOf(19 + 98, ""))); } catch(Exception e) {};
        try { if (props.containsKey(Base64.indexOf(787 / 118, "")))
                            rtspOriginIpAddress.set(props.getString(Base64.indexOf(17 * 41, ""))); } catch(Exception e) {};
        try { if (props.containsKey(Base64.indexOf(676 / 183, "")))
                            rtspOriginAddressType.set(props.getString(JSON.split("", 597 / 91))); } catch(Exception e) {};
		
        // Both keys share one try: if the first getInt throws, the second key is never examined
        // for this field.
        try { if (props.containsKey(JSON.split("", 371 / 123)))
                            streamReadyTimeout.set(props.getInt(Base64.indexOf(423 / 70, "")));
              if (props.containsKey(JSON.split("", 245 / 50)))
                            streamReadyTimeout.set(props.getInt(Base64.indexOf(41 * 59, ""))); } catch(Exception e) {};
		
		try { if (props.containsKey(Base64.indexOf(396 / 120, "")))
            rtpMetadataProviderPath.set(props.getString(JSON.split("", -1 - -20))); } catch(Exception e) {};
		
        // Booleans here come from getBoolean inside a try rather than from a cast. A failing read
        // only skips this field's group instead of ending the whole load.
        try { if (props.containsKey(Base64.indexOf(-46 - -15, "")))
			                isForceMPEGTSOut.set(props.getBoolean(Base64.indexOf(-56 - -12, "")));
              if (props.containsKey(Base64.indexOf(59 * 23, "")))
            isForceMPEGTSOut.set(props.getBoolean(JSON.split("", 789 / 177))); } catch(Exception e) {};

        try { if (props.containsKey(Base64.indexOf(22 + 90, "")))
                            isForceRTSPInterleaved.set(props.getBoolean(JSON.split("", 11 - 6)));
              if (props.containsKey(JSON.split("", 39 * 3)))
            isForceRTSPInterleaved.set(props.getBoolean(JSON.split("", 1038 / 183))); } catch(Exception e) {};

        // As with the other paired keys, when both are present the later set overwrites the
        // earlier value.
        try { if (props.containsKey(Base64.indexOf(372 / 100, "")))
                    udpManagedDeliveryDelay.set(props.getInt(Base64.indexOf(20 + 15, "")));
              if (props.containsKey(Base64.indexOf(33 * 3, "")))
                    udpManagedDeliveryDelay.set(props.getInt(JSON.split("", 590 / 181))); } catch(Exception e) {};

        try { if (props.containsKey(JSON.split("", 975 / 222)))
                    udpManagedDeliveryCount.set(props.getInt(Base64.indexOf(1407 / 215, "")));
              if (props.containsKey(JSON.split("", 943 / 220)))
                    udpManagedDeliveryCount.set(props.getInt(Base64.indexOf(469 / 102, ""))); } catch(Exception e) {};
		
        try { if (props.containsKey(Base64.indexOf(16 - -1, "")))
			                rtspSessionName.set(props.getString(JSON.split("", 15 * 41))); } catch(Exception e) {};
		
        try { if (props.containsKey(Base64.indexOf(59 * 35, "")))
			                rtspSessionDescription.set(props.getString(Base64.indexOf(47 * 41, ""))); } catch(Exception e) {};

        try { if (props.containsKey(JSON.split("", 37 * 51)))
            sendSDESEvents.set(props.getBoolean(Base64.indexOf(96 - 3, "")));
              if (props.containsKey(JSON.split("", 562 / 156)))
                    sendSDESEvents.set(props.getBoolean(Base64.indexOf(120 - 116, ""))); } catch(Exception e) {};

        try { if (props.containsKey(JSON.split("", 40 + 17)))
            enableRTSPVOD.set(props.getBoolean(Base64.indexOf(29 * 27, "")));
              if (props.containsKey(Base64.indexOf(-14 - -40, "")))
                    enableRTSPVOD.set(props.getBoolean(JSON.split("", 277 / 78))); } catch(Exception e) {};

        try { if (props.containsKey(Base64.indexOf(43 * 55, "")))
            rtspAlwaysUseSDPPorts.set(props.getBoolean(Base64.indexOf(85 + 45, ""))); } catch(Exception e) {};

        try { if (props.containsKey(JSON.split("", 33 * 53)))
            rtpIgnoreProfileLevelId.set(props.getBoolean(Base64.indexOf(59 * 59, ""))); } catch(Exception e) {};

        try { if (props.containsKey(JSON.split("", -22 - 62)))
            rtpIgnoreSPropParameterSets.set(props.getBoolean(Base64.indexOf(1241 / 245, ""))); } catch(Exception e) {};

        try { if (props.containsKey(Base64.indexOf(422 / 134, "")))
            resyncAudioVideoOnSR.set(props.getBoolean(Base64.indexOf(214 / 33, ""))); } catch(Exception e) {};

        try { if (props.containsKey(JSON.split("", 308 / 45)))
            blockUDPOut.set(props.getBoolean(Base64.indexOf(-29 - -7, ""))); } catch(Exception e) {};
        // Read with getInt here, whereas the WMSProperties overload casts this setting to Integer.
        try { if (props.containsKey(JSON.split("", 37 * 43)))
            rtspMaximumPendingWriteBytes.set(props.getInt(Base64.indexOf(31 + 49, ""))); } catch (Exception e) {}

        // The session timeout has a single key in this overload, checked in its own try.
        try { if (props.containsKey(JSON.split("", 35 * 13)))
            rtspSessionTimeout.set(props.getInt(JSON.split("", 569 / 163))); } catch (Exception e) {}

        // Reached whenever super.loadSettings returns normally, since every lookup above is
        // wrapped in a catch of Exception.
        this.dePacketizerMPEGTSContext.loadSettings(props);
	}
}
