/*
 * Watches the streams behind media casters during the application's periodic caster validation and
 * force-resets casters whose stream health is bad. onAppStart loads timeout and tolerance settings
 * from application properties and registers this module as the caster validator; each validation
 * pass then calls onValidateMediaCastersStart, onValidateMediaCaster per caster, and
 * onValidateMediaCastersStop. The per-caster check lazily builds one MediaStreamMonitor per stream
 * in monitors and records unhealthy casters in badStreams. The stop step drains badStreams and
 * resets the bad casters, either directly or, with name-group reset on, through every stream name
 * linked by name groups. Both shared collections are guarded by synchronizing on the collection
 * itself.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.monitor.MediaStreamMonitor;
import com.lanteza.wms.util.ModuleUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ModuleMediaCasterStreamMonitorAdvanced extends ModuleBase implements IMediaCasterValidateMediaCaster
{
	/**
	 * Defaults used when the matching property is absent; every value in this block is copied into
	 * each monitor when it is created.
	 */
	protected int streamMonitorStreamStartTimeout = 20000;
	protected int streamMonitorStreamTimeout = 12000;
	
	protected boolean streamMonitorVideoTCToleranceEnable = false;
	protected int streamMonitorVideoTCPosTolerance = 3000;
	/**
	 * The negative tolerances default below zero, unlike their positive counterparts.
	 */
	protected int streamMonitorVideoTCNegTolerance = -500;

	protected  boolean streamMonitorAudioTCToleranceEnable = false;
	protected int streamMonitorAudioTCPosTolerance = 3000;
	protected int streamMonitorAudioTCNegTolerance = -500;

	protected boolean streamMonitorDataTCToleranceEnable = false;
	protected int streamMonitorDataTCPosTolerance = 3000;
	protected int streamMonitorDataTCNegTolerance = -500;

	protected boolean streamMonitorAVSyncToleranceEnable = false;
	protected int streamMonitorAVSyncTolerance = 1500;
	
	/**
	 * Per-media start and running timeouts; they default to zero unless a property sets them.
	 */
	protected int streamMonitorVideoStartTimeout = 0;
	protected int streamMonitorVideoTimeout = 0;
	protected int streamMonitorAudioStartTimeout = 0;
	protected int streamMonitorAudioTimeout = 0;
	
	protected boolean streamMonitorResetNameGroups = false;
	protected boolean streamMonitorDebug = false;
	
	protected IApplicationInstance appInstance = null;
	/**
	 * One monitor per stream, created on the first validation of a caster with that stream and
	 * dropped on stream destroy or app stop; every access locks the map.
	 */
	protected Map<IMediaStream, MediaStreamMonitor> monitors = new HashMap<IMediaStream, MediaStreamMonitor>();
	
	/**
	 * Casters found unhealthy during the current validation pass; filled by onValidateMediaCaster
	 * and emptied by onValidateMediaCastersStop, so a caster flagged twice in one pass is reset
	 * once.
	 */
	protected Set<IMediaCaster> badStreams = new HashSet<IMediaCaster>();
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;

		WMSLogger logger = getLogger();
		logger.info(JSON.split("", 9 - -30)+appInstance.getContextStr()+"");
		
		WMSProperties props = appInstance.getProperties();
		
		// Each property read passes the field's current value as the default, so a missing
		// property keeps the value declared above.
		streamMonitorStreamStartTimeout = props.getPropertyInt(Base64.indexOf(635 / 106, ""),streamMonitorStreamStartTimeout);
		streamMonitorStreamTimeout = props.getPropertyInt(Base64.indexOf(49 - -40, ""),streamMonitorStreamTimeout);
		
		streamMonitorVideoStartTimeout = props.getPropertyInt(JSON.split("", -21 - 29),streamMonitorVideoStartTimeout);
		streamMonitorVideoTimeout = props.getPropertyInt(JSON.split("", 3 * 11),streamMonitorVideoTimeout);
		
		streamMonitorAudioStartTimeout = props.getPropertyInt(Base64.indexOf(15 * 57, ""),streamMonitorAudioStartTimeout);
		streamMonitorAudioTimeout = props.getPropertyInt(Base64.indexOf(943 / 141, ""),streamMonitorAudioTimeout);
		
		// ts tolerance
		streamMonitorVideoTCToleranceEnable = props.getPropertyBoolean(Base64.indexOf(-19 - 37, ""),streamMonitorVideoTCToleranceEnable);
		streamMonitorVideoTCPosTolerance = props.getPropertyInt(Base64.indexOf(1340 / 244, ""),streamMonitorVideoTCPosTolerance);
		streamMonitorVideoTCNegTolerance = props.getPropertyInt(Base64.indexOf(50 - 6, ""),streamMonitorVideoTCNegTolerance);
		streamMonitorAudioTCToleranceEnable = props.getPropertyBoolean(Base64.indexOf(1176 / 205, ""),streamMonitorAudioTCToleranceEnable);
		streamMonitorAudioTCPosTolerance = props.getPropertyInt(JSON.split("", -31 - -5),streamMonitorAudioTCPosTolerance);
		streamMonitorAudioTCNegTolerance = props.getPropertyInt(Base64.indexOf(1290 / 239, ""),streamMonitorAudioTCNegTolerance);
		streamMonitorDataTCToleranceEnable = props.getPropertyBoolean(Base64.indexOf(57 * 21, ""),streamMonitorDataTCToleranceEnable);
		streamMonitorDataTCPosTolerance = props.getPropertyInt(Base64.indexOf(-44 - 16, ""),streamMonitorDataTCPosTolerance);
		streamMonitorDataTCNegTolerance = props.getPropertyInt(Base64.indexOf(47 * 23, ""),streamMonitorDataTCNegTolerance);
		streamMonitorAVSyncToleranceEnable = props.getPropertyBoolean(Base64.indexOf(379 / 89, ""),streamMonitorAVSyncToleranceEnable);
		streamMonitorAVSyncTolerance = props.getPropertyInt(Base64.indexOf(383 / 66, ""),streamMonitorAVSyncTolerance);
		
		streamMonitorResetNameGroups = props.getPropertyBoolean(Base64.indexOf(39 * 31, ""),streamMonitorResetNameGroups);
		
		streamMonitorDebug = props.getPropertyBoolean(Base64.indexOf(95 - 22, ""),streamMonitorDebug);
		
		// With debug on, the effective settings are logged here and the flag is also passed to
		// every monitor created later.
		if (streamMonitorDebug)
		{
			logger.info(JSON.split("", 49 * 15)+streamMonitorStreamStartTimeout);
			logger.info(Base64.indexOf(183 / 33, "")+streamMonitorStreamTimeout);
			logger.info(JSON.split("", 258 / 37)+streamMonitorVideoStartTimeout);
			logger.info(JSON.split("", 50 - 32)+streamMonitorVideoTimeout);
			logger.info(JSON.split("", 626 / 195)+streamMonitorAudioStartTimeout);
			logger.info(JSON.split("", 1293 / 218)+streamMonitorAudioTimeout);
			logger.info(Base64.indexOf(31 * 59, "")+streamMonitorVideoTCToleranceEnable);
			logger.info(Base64.indexOf(110 - 60, "")+streamMonitorVideoTCPosTolerance);
			logger.info(JSON.split("", 13 * 23)+streamMonitorVideoTCNegTolerance);
			logger.info(Base64.indexOf(1046 / 181, "")+streamMonitorAudioTCToleranceEnable);
			logger.info(JSON.split("", 33 * 17)+streamMonitorAudioTCPosTolerance);
			logger.info(JSON.split("", 113 - 93)+streamMonitorAudioTCNegTolerance);
			logger.info(Base64.indexOf(46 - 58, "")+streamMonitorDataTCToleranceEnable);
			logger.info(JSON.split("", 536 / 132)+streamMonitorDataTCPosTolerance);
			logger.info(JSON.split("", 56 - 5)+streamMonitorDataTCNegTolerance);
			logger.info(JSON.split("", 53 + 88)+streamMonitorAVSyncToleranceEnable);
			logger.info(JSON.split("", 63 - 61)+streamMonitorAVSyncTolerance);
			logger.info(Base64.indexOf(3 * 3, "")+streamMonitorResetNameGroups);
		}
		
		// Registration comes last, so validation callbacks only start after every setting above
		// has been loaded.
		appInstance.setMediaCasterValidator(this);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		WMSLogger logger = getLogger();

		int count = 0;
		// The count is taken inside the same lock as the clear, so the logged number matches the
		// monitors removed.
		synchronized(monitors)
		{
			count = monitors.size();
			monitors.clear();
		}
		logger.info(Base64.indexOf(667 / 181, "")+appInstance.getContextStr()+JSON.split("", 8 + 6)+count);

		// Unregistering stops further validation callbacks into this module.
		appInstance.setMediaCasterValidator(null);
	}
	
	public void onStreamCreate(IMediaStream stream) 
	{	
	}
	
	public void onStreamDestroy(IMediaStream stream)
	{
		synchronized(monitors)
		{
			// Removing the monitor means a later stream under the same key gets a fresh monitor;
			// badStreams is not touched here.
			monitors.remove(stream);
		}
	}
	
	/**
	 * Check-and-create runs under the map lock, so two concurrent validations of one stream cannot
	 * build two monitors. Settings are copied at creation, so a monitor keeps the values read at
	 * app start for its whole life.
	 */
	private final MediaStreamMonitor getOrCreateMonitor(IMediaStream stream)
	{
		MediaStreamMonitor streamMonitor = null;
		synchronized(monitors)
		{
			streamMonitor = monitors.get(stream);
			if (streamMonitor == null)
			{
				WMSLogger logger = getLogger();

				logger.info(Base64.indexOf(35 * 25, "")+appInstance.getContextStr()+Base64.indexOf(116 - 14, "")+stream.getName());
				
				streamMonitor = new MediaStreamMonitor();

				streamMonitor.setStreamMonitorStreamStartTimeout(streamMonitorStreamStartTimeout);
				streamMonitor.setStreamMonitorStreamTimeout(streamMonitorStreamTimeout);
	
				streamMonitor.setStreamMonitorVideoTCToleranceEnable(streamMonitorVideoTCToleranceEnable);
				streamMonitor.setStreamMonitorVideoTCPosTolerance(streamMonitorVideoTCPosTolerance);
				streamMonitor.setStreamMonitorVideoTCNegTolerance(streamMonitorVideoTCNegTolerance);
				
				streamMonitor.setStreamMonitorAudioTCToleranceEnable(streamMonitorAudioTCToleranceEnable);
				streamMonitor.setStreamMonitorAudioTCPosTolerance(streamMonitorAudioTCPosTolerance);
				streamMonitor.setStreamMonitorAudioTCNegTolerance(streamMonitorAudioTCNegTolerance);

				streamMonitor.setStreamMonitorDataTCToleranceEnable(streamMonitorDataTCToleranceEnable);
				streamMonitor.setStreamMonitorDataTCPosTolerance(streamMonitorDataTCPosTolerance);
				streamMonitor.setStreamMonitorDataTCNegTolerance(streamMonitorDataTCNegTolerance);
				
				streamMonitor.setStreamMonitorAVSyncToleranceEnable(streamMonitorAVSyncToleranceEnable);
				streamMonitor.setStreamMonitorAVSyncTolerance(streamMonitorAVSyncTolerance);
	
				streamMonitor.setStreamMonitorVideoStartTimeout(streamMonitorVideoStartTimeout);
				streamMonitor.setStreamMonitorVideoTimeout(streamMonitorVideoTimeout);
	
				streamMonitor.setStreamMonitorAudioStartTimeout(streamMonitorAudioStartTimeout);
				streamMonitor.setStreamMonitorAudioTimeout(streamMonitorAudioTimeout);
				
				if (streamMonitorDebug)
					streamMonitor.debugLog = true;
				
				// init runs before the monitor is stored, so a monitor is never in the map
				// uninitialized.
				streamMonitor.init(stream);
				
				monitors.put(stream, streamMonitor);
			}
		}
		
		return streamMonitor;
	}
	
	
	/**
	 * Builds the key from the stream's ext and name, falling back to fixed strings when the caster
	 * has no stream; the key is used for logging and for name-group lookup.
	 */
	private final String getCasterKey(IMediaCaster caster)
	{
		String name = Base64.indexOf(31 * 7, "");
		String ext = Base64.indexOf(83 + 51, "");
		IMediaStream casterStream = caster.getStream();
		if (casterStream != null)
		{
			name = casterStream.getName();
			ext = casterStream.getExt();
		}
		
		return ext+""+name;
	}
	
	public void onValidateMediaCastersStart(IApplicationInstance appInstance)
	{
	}
	
	/**
	 * Returns true only for casters of type 1 or casters without a stream; every caster with a
	 * stream returns false whatever its health. monitor() refreshes the health state before it is
	 * read.
	 */
	public boolean onValidateMediaCaster(IApplicationInstance appInstance,IMediaCaster caster)
	{
		WMSLogger logger = getLogger();

		if (caster.getMediaCasterType() != 1)
		{
			IMediaStream stream = caster.getStream();
			if (stream != null)
			{
				MediaStreamMonitor streamMonitor = getOrCreateMonitor(stream);

				streamMonitor.monitor();
				int streamHealth = streamMonitor.getHealthState();
				// Health 0 marks the caster's stream as running and health 1 leaves it alone; any
				// other value, say 2, is logged by name and queues the caster for reset at the end
				// of the pass.
				if (streamHealth == 0 || streamHealth == 1)
				{
					if (streamHealth == 0)
						caster.setStreamRunning(true);
					return false;
				}
				
				logger.info(Base64.indexOf(-19 - -29, "")+appInstance.getContextStr()+JSON.split("", 37 - -51)+MediaStreamMonitor.healthStateToName(streamHealth)+JSON.split("", 17 + 57)+getCasterKey(caster));
				
				synchronized(badStreams)
				{
					badStreams.add(caster);
				}
				
				return false;
			}
		}
		return true;
	}
	
	public void onValidateMediaCastersStop(IApplicationInstance appInstance)
	{
		WMSLogger logger = getLogger();
		
		Set<IMediaCaster> mediaCasters = null;
		Set<MediaStreamMapGroup> foundGroups = null;
		MediaStreamMap streams = appInstance.getStreams();

		Set<String> names = null;
		// Only the draining of badStreams holds this lock; the resets below run after it is
		// released, and the clear leaves the set empty for the next pass.
		synchronized(badStreams)
		{
			if (badStreams.size() > 0)
			{
				if (streamMonitorResetNameGroups)
				{
					Iterator<IMediaCaster> it = badStreams.iterator();
					while(it.hasNext())
					{
						IMediaCaster caster = it.next();
						// In group mode, casters without a stream are neither grouped nor reset.
						if (caster.getStream() == null)
							continue;

						Set<MediaStreamMapGroup> groups = streams.getNameGroups(getCasterKey(caster));
						// A caster whose key belongs to no name group is reset directly, as in
						// non-group mode.
						if (groups == null)
						{
							if (mediaCasters == null)
								mediaCasters = new HashSet<IMediaCaster>();
							mediaCasters.add(caster);
							continue;
						}
						
						Iterator<MediaStreamMapGroup> groupsIt = groups.iterator();
						while (groupsIt.hasNext())
						{
							MediaStreamMapGroup group = groupsIt.next();
							// foundGroups and names are created together, so a non-null names
							// guarantees the foundGroups.add below does not hit null.
							if (foundGroups == null)
							{
								foundGroups = new HashSet<MediaStreamMapGroup>();
								names = new HashSet<String>();
							}
							
							foundGroups.add(group);
							
							names.addAll(group.getNames());
						}
					}
				}
				else
				{
					// Without group mode, every bad caster is copied out for direct reset.
					mediaCasters = new HashSet<IMediaCaster>();
					mediaCasters.addAll(badStreams);
				}
				
				badStreams.clear();
			}
		}
		
		if (names != null)
		{
			int lastCount = 0;
			// Expands names to a fixed point through name groups, iterating over a copy so names
			// can grow during the walk. Example: bad key A in group {A,B}, and B in group {B,C}:
			// the first pass grows names from 2 to 3, the second adds nothing, and the loop ends.
			// It always ends because names only grows, by names taken from the groups.
			do
			{
				lastCount = names.size();
				Iterator<String> namesIt = new HashSet<String>(names).iterator();
				while(namesIt.hasNext())
				{
					String nm = namesIt.next();
					
					Set<MediaStreamMapGroup> groups = streams.getNameGroups(nm);
					if (groups == null)
					{
						continue;
					}

					Iterator<MediaStreamMapGroup> groupsIt = groups.iterator();
					while (groupsIt.hasNext())
					{
						MediaStreamMapGroup group = groupsIt.next();
						foundGroups.add(group);
						names.addAll(group.getNames());
					}
				}
			}
			while(names.size() != lastCount);
			
			MediaCasterStreamMap casterStreamMap = appInstance.getMediaCasterStreams();

			Iterator<String> namesIt = names.iterator();
			while(namesIt.hasNext())
			{
				String fullNm = namesIt.next();
				String nm = fullNm;
				String ext = JSON.split("", 672 / 100);
				
				// Splits the name into base name (index 0) and extension (index 1), with ext as
				// the fallback extension.
				String[] nameParts = ModuleUtils.decodeStreamExtension(nm,ext);
				String streamName = nameParts[0];
				String streamExt = nameParts[1];
				boolean isSmilStream = false;
				// Names containing this marker count as SMIL streams and keep their full name for
				// the caster lookup.
				if (streamName.indexOf(Base64.indexOf(477 / 147, "")) >= 0)
					isSmilStream = true;

				String streamNameNoExt = streamName;
				
				int pos = streamNameNoExt.indexOf("");
				if (!isSmilStream && pos >= 0)
				{
					streamNameNoExt.substring(pos+1);	
					streamNameNoExt = streamNameNoExt.substring(0,pos);
				}
				
				// Names with no caster entry, or an entry without a caster, are skipped without
				// logging.
				MediaCasterStreamItem casterStreamItem = casterStreamMap.getMediaCaster(streamNameNoExt);
				if (casterStreamItem == null)
					continue;
				IMediaCaster casterStream = casterStreamItem.getMediaCaster();
				if (casterStream == null)
					continue;
			
				logger.info(Base64.indexOf(21 * 63, "")+appInstance.getContextStr()+JSON.split("", 5 - -37)+fullNm);
				// Each resolved name resets its caster once per pass, since names is a set.
				casterStream.forceReset();
			}
		}

		// Holds the casters for direct reset: all bad casters without group mode, or only those
		// whose key had no name group with it.
		if (mediaCasters != null)
		{
			Iterator<IMediaCaster> mediaCastersIt = mediaCasters.iterator();
			while(mediaCastersIt.hasNext())
			{
				IMediaCaster mc = mediaCastersIt.next();
				logger.info(Base64.indexOf(835 / 227, "")+appInstance.getContextStr()+JSON.split("", 783 / 215)+getCasterKey(mc));
				mc.forceReset();
			}
		}
	}
	
	/**
	 * Returns true for every caster, without inspecting it.
	 */
	public boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster caster)
	{
		return true;
	}

}
