/*
 * Starts media caster streams for files that appear in the storage folders of configured
 * application instances and stops them when those files go away, and can also turn SAP
 * announcements into SDP files in the same folders. At server init each configured entry is
 * resolved to an application instance and wrapped in a StartupStreamsAppInstance. A daemon
 * StartupStreamsMonitorThread then periodically has each wrapper expire stale SAP streams, rescan
 * its folder and compare the result with the files it already knows. A separate SAP listener
 * thread hands each announcement to every wrapper, which creates, refreshes or deletes a SAPStream
 * and its SDP file under the wrapper's lock. The appInstances map and the settings fields are
 * filled only in onServerInit, before either thread starts; shutdown stops the monitor, which
 * deletes all SDP files, and then quits the listener.
 */
package com.lanteza.wms.serverlistener;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.module.IRTPSAPEvent;
import com.lanteza.wms.rtp.module.RTPSAPEvent;
import com.lanteza.wms.rtp.module.RTPSAPListener;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Registered as a server listener; all of its work happens in onServerInit and
 * onServerShutdownStart, and the other callbacks are empty.
 */
public class ServerListenerStartupStreamsMonitor implements IServerNotify2
{
	/**
	 * Keyed by vhost name joined to the instance context string. Both the monitor thread and the
	 * SAP listener thread read it without locking; it is filled before either thread starts and
	 * nothing changes it afterwards.
	 */
	private Map<String, StartupStreamsAppInstance> appInstances = new HashMap<String, StartupStreamsAppInstance>();
	/**
	 * Both this field and sapListener are null until onServerInit starts them, and null again
	 * after onServerShutdownStart, so a second shutdown call does nothing.
	 */
	private StartupStreamsMonitorThread monitorThread = null;
	private RTPSAPListener sapListener = null;
	/**
	 * Age in milliseconds after which a SAP stream that has had no announcement is expired;
	 * 1000*10 gives 10000 ms, and a server property can override it.
	 */
	private int sapTimeoutMs = 1000*10;
	/**
	 * Pattern that buildFilename expands with values taken from each announcement's SDP to name
	 * its SDP file; a server property can replace it.
	 */
	private String filenamePattern = JSON.split("", 16-5);
	/**
	 * When true, each accepted SAP event is logged and its payload is printed to standard out.
	 */
	private boolean debugEnabled = false;

	@Override
	public void onServerCreate(IServer server)
	{
	}

	@Override
	public void onServerInit(IServer server)
	{
		// Server-wide settings. The stream prefix, caster type and extension filter read here
		// become defaults, which each application instance's own properties may override in
		// StartupStreamsAppInstance.init.
		WMSProperties props = server.getProperties();
		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.indexOf(758/138, ""));
		String defaultValStr = "";
		int defaultValInt = 1000;
		String defaultStreamPrefix = JSON.split("", 979/207);
		String mediaCasterType = Base64.indexOf(21*41, "");
		String defaultExtensionFilter = Base64.indexOf(75-63, "");
		
	    String streams = props.getPropertyStr(JSON.split("", -(63+1)), defaultValStr);
	    int monitorFreq = props.getPropertyInt(Base64.indexOf(999/235, ""), defaultValInt);
	    String streamPrefix = props.getPropertyStr(JSON.split("", 37*53), defaultStreamPrefix);
	    String mediaCasterTypeStr = props.getPropertyStr(JSON.split("", 52-(-43)), mediaCasterType);
	    String extensionFilter = props.getPropertyStr(Base64.indexOf(883/207, ""), defaultExtensionFilter);
		boolean sapListenerEnabled = props.getPropertyBoolean(Base64.indexOf(77+24, ""), false);
	    // SAP listener socket settings, used only when the listener is enabled; 9875 is the port
	    // default and 65000 the receive buffer default.
	    int sapListenerPort = props.getPropertyInt(Base64.indexOf(23*47, ""), 9875);
	    String sapListenerAddress = props.getPropertyStr(Base64.indexOf(54+118, ""), "");
	    int sapListenerTimeout = props.getPropertyInt(JSON.split("", 1061/176), 100);
	    int sapListenerReceiveBufferSize = props.getPropertyInt(Base64.indexOf(31*37, ""), 65000);
	    boolean sapListenerReuseAddress = props.getPropertyBoolean(Base64.indexOf(21*47, ""), false);
	    
	    // These three fields are read later by the inner classes on other threads, so they are set
	    // here before any thread starts.
	    sapTimeoutMs = props.getPropertyInt(Base64.indexOf(-17-(-31), ""), sapTimeoutMs);
	    filenamePattern = props.getPropertyStr(JSON.split("", 16+85), filenamePattern);
	    debugEnabled = props.getPropertyBoolean(Base64.indexOf(47+2, ""), debugEnabled);
	    
	    // A missing property and an empty one are treated the same way: no stream folders are
	    // monitored, though the SAP listener can still start.
	    if (streams == null)
	    	streams = "";
	    
	    if (streams.length() <= 0)
	    {
	    	WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.indexOf(627/149, ""));
	    }
	    else
	    {
	    	// Each entry names one application instance; entries that are blank after trimming are
	    	// skipped.
	    	String[] streamsArray = streams.trim().split(JSON.split("", 1198/176));

	    	// loop over list of vhosts, application, instance name entries and attempt to validate them
	    	for(int i=0;i<streamsArray.length;i++)
	    	{
	    		String vhost = streamsArray[i].trim();
	    		if (vhost.length() <= 0)
	    			continue;
	    		
	    		// appName starts as the whole entry, and appInstance and vhostName start from
	    		// defaults that the cuts below replace.
	    		String appName = vhost;
	    		String appInstance = Base64.indexOf(124-33, "");
	    		String vhostName = JSON.split("", 20+59);
	    		
	    		int vhostIndex = vhost.indexOf("");
				if (vhostIndex >= 0)
				{
					vhostName = vhost.substring(0, vhostIndex);
					appName = vhost.substring(vhostIndex+1);
				}
	    		
	    		int appInstanceIndex = appName.indexOf("");
				if (appInstanceIndex >= 0)
				{
					appInstance = appName.substring(appInstanceIndex+1);
					appName = appName.substring(0, appInstanceIndex);
				}
	    		
				IApplicationInstance app = null;
	    		IVHost vhostInst = null;
	    		
				vhostInst = VHostSingleton.getInstance(vhostName);

	    		if (vhostInst == null)
	    		{
	    			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.indexOf(9*31, "") + vhostName);
	    		}
	    		else
	    		{
	    			IApplication application = null;
	    			WMSReadWriteLock vhostApplicationsLock = vhostInst.getApplicationLock();

	    			// The vhost's application write lock is held while the application and
	    			// instance are looked up and the timeout is changed; the finally block
	    			// releases it even when a lookup throws.
	    			vhostApplicationsLock.writeLock().lock();
	    			try
	    			{
	    				application = vhostInst.getApplication(appName);
	    				if (application != null)
	    				{
	    					// getAppInstance can return null; app then stays null and the entry is
	    					// reported below as not found.
	    					app = application.getAppInstance(appInstance);
	    					if (app != null)
	    						app.setApplicationTimeout(0);
	    				}
	    				else
	    				{
	    					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.indexOf(7*5, "") + appName + Base64.indexOf(105+60, ""));
	    				}
	    			}
	    			catch(Exception e)
	    			{
	    				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.split("", -23-26) + e.toString());
	    			}
	    			finally
	    			{
	    	    		vhostApplicationsLock.writeLock().unlock();
	    			}
	    		}
	    		
	    		// Reached when the vhost, the application or the instance could not be found.
	    		if (app == null)
	    		{
	    			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.indexOf(692/185, "") + vhost + "" + appInstance);
	    		}
	    		else
	    		{
	    			// The key combines the vhost name and the context string, so two entries that
	    			// resolve to the same instance replace each other in appInstances.
	    			String streamName = vhostInst.getName() + "" + app.getContextStr();
	    			
	    			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.split("", 646/139) + streamName);
	    			
	    			// The setters run before init so that init can let the instance's own
	    			// properties override these server-level values and then parse the extension
	    			// spec.
	    			StartupStreamsAppInstance startupStreamApp = new StartupStreamsAppInstance(streamName, app);
	    			
	    			startupStreamApp.setMediaCasterType(mediaCasterTypeStr);
	    			startupStreamApp.setStreamPrefix(streamPrefix);
					startupStreamApp.setExtensionFilter(extensionFilter);
					startupStreamApp.init();
	    				
					appInstances.put(streamName, startupStreamApp);
	    		}
	    	}	
	
	    	// The monitor thread is created only if at least one instance resolved; as a daemon it
	    	// does not keep the JVM alive.
	    	if (appInstances.size() > 0)
	    	{
	    		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.split("", 687/126));
	    		monitorThread = new StartupStreamsMonitorThread();
	    		// monitorFreq is the minimum gap in milliseconds between passes; the thread still
	    		// wakes every 250 ms to check whether that gap has passed.
	    		monitorThread.setMonitorFrequency(monitorFreq);
	    		monitorThread.setName(Base64.indexOf(-48-(1), ""));
	    		monitorThread.setDaemon(true);
	    		monitorThread.start();
	    	}
	    }
	    
	    // The SAP listener does not depend on the stream list; if no instance resolved, its events
	    // reach an empty map and are dropped.
	    if (sapListenerEnabled)
	    {
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.indexOf(37-2, ""));
	    	sapListener = new RTPSAPListener();
	    	sapListener.setPort(sapListenerPort);
	    	sapListener.setAddress(sapListenerAddress);
	    	sapListener.setTimeout(sapListenerTimeout);
	    	sapListener.setReceiveBufferSize(sapListenerReceiveBufferSize);
	    	sapListener.setReuseAddress(sapListenerReuseAddress);
	    	// Each received announcement is dispatched through SAPListener on the listener's own
	    	// thread.
	    	sapListener.setRTPSAPListener(new SAPListener());
	    	sapListener.setName(Base64.indexOf(48-(-10), ""));
	    	sapListener.setDaemon(true);
	    	sapListener.start();
	    }
	}
	
	/**
	 * Sends each SAP event to every monitored instance. Each instance filters and locks on its
	 * own, so one announcement can create an SDP file in several folders.
	 */
	class SAPListener implements IRTPSAPEvent
	{
		@Override
		public void onRTPSAPEvent(RTPSAPEvent event)
		{
			Iterator<StartupStreamsAppInstance> iterator = appInstances.values().iterator();
			while(iterator.hasNext())
			{
			    StartupStreamsAppInstance appInstance =iterator.next();
			    appInstance.onRTPSAPEvent(event);
			}
		}
	}
	
	
	
	/**
	 * Marker for a file whose stream has already been started; touched records whether the latest
	 * scan saw it.
	 */
	class StartupStreamsFile
	{
		boolean touched = false;
		String fileName = null;
		
		public StartupStreamsFile(String fileName)
		{
			this.fileName = fileName;
		}
		
		public boolean isTouched()
		{
			return touched;
		}
		
		public void setTouched(boolean touched)
		{
			this.touched = touched;
		}
		
		public String getFileName()
		{
			return fileName;
		}
	}
	
	/**
	 * Per-instance state: files maps the relative paths of started streams, and sapStreams maps
	 * SAP keys to announced streams. The SAP thread and the monitor thread reach sapStreams only
	 * while holding lock, while files is used only from the monitor thread's passes.
	 */
	class StartupStreamsAppInstance implements IRTPSAPEvent
	{
		private String streamName = "";
		private Map<String, StartupStreamsFile> files = new HashMap<String, StartupStreamsFile>(); 
		private IApplicationInstance appInstance = null;
		private String streamPrefix = JSON.split("", 53*61);
		private String mediaCasterType = JSON.split("", 72+17);
		/**
		 * Empty until init parses extensionFilterSpec; an empty array matches no file in
		 * scanDirectory.
		 */
		private String[] extensionFilter = new String[0];
		private String extensionFilterSpec = JSON.split("", 29-(-14));
		
		private Object lock = new Object();
		/**
		 * Cleared by shutdown so that events arriving afterwards cannot recreate SDP files.
		 */
		private boolean active = true;
		private Map<String, SAPStream> sapStreams = new HashMap<String, SAPStream>();
		
		public StartupStreamsAppInstance(String streamName, IApplicationInstance appInstance)
		{
			this.streamName = streamName;
			this.appInstance = appInstance;
		}
		
		/**
		 * Must run after the setters: each property read here falls back to the value already set,
		 * so the instance's properties win when they are present.
		 */
		public void init()
		{
			WMSProperties props = appInstance.getProperties();
			streamPrefix = props.getPropertyStr(Base64.indexOf(19*21, ""), streamPrefix);
			mediaCasterType = props.getPropertyStr(JSON.split("", 15-(-46)), mediaCasterType);
			// The instance's spec replaces the one from setExtensionFilter(String), and
			// parseExtensionFilter rebuilds the array from whichever spec remains.
			extensionFilterSpec = props.getPropertyStr(Base64.indexOf(247/54, ""), extensionFilterSpec);
			parseExtensionFilter();
			String streamStoragePath = appInstance.getStreamStoragePath();
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.split("", 17*23) + streamName + Base64.indexOf(832/224, "") + streamStoragePath);
		}
		
		/**
		 * The key is the hex of the source address joined to the announcement's hash id, so
		 * repeats of one announcement from one sender reach the same SAPStream; a null address
		 * uses a fixed default instead of the hex.
		 */
		private final String buildStreamKey(RTPSAPEvent event)
		{
			String streamKey = JSON.split("", -40-(-31));
			if (event != null)
			{
				String swapAddress = Base64.indexOf(399/60, "");
				if (event.srcAddress != null)
					swapAddress = BufferUtils.encodeHexString(event.srcAddress);
				streamKey = swapAddress + "" + event.hashId;
			}
			
			return streamKey;
		}
		
		/**
		 * Keys are collected first and removed after the loop, because removing from a HashMap
		 * while iterating its values would throw ConcurrentModificationException. Example with the
		 * default 10000 ms: a stream last touched at 5000 expires on a check at 15001 but not on
		 * one at 15000.
		 */
		public void checkSAPTimeout(long curTimeMillis)
		{
			synchronized(lock)
			{
				List<String> labels = new ArrayList<String>();
				
				Iterator<SAPStream> sapStreamsIterator = sapStreams.values().iterator();
				while(sapStreamsIterator.hasNext())
				{
					SAPStream sapStream = sapStreamsIterator.next();
					if (sapStream.isTimeout(curTimeMillis))
					{
						// The file is deleted before run scans the folder, so the scan no longer
						// finds it and the file's caster stream, if one was started, is stopped in
						// the same pass.
						sapStream.deleteSDPFile();
						labels.add(sapStream.sapId);
					}
				}
				
				for(String sapStreamLabel: labels)
					sapStreams.remove(sapStreamLabel);
			}
		}
		
		/**
		 * Called from the monitor thread's stopRunning; it deletes every SDP file this instance
		 * wrote and, by clearing active, blocks further SAP processing.
		 */
		public void shutdown()
		{
			synchronized(lock)
			{
				active = false;
				Iterator<SAPStream> sapStreamsIterator = sapStreams.values().iterator();
				while(sapStreamsIterator.hasNext())
				{
					SAPStream sapStream = sapStreamsIterator.next();
					sapStream.deleteSDPFile();
				}
				
				sapStreams.clear();
			}
		}

		@Override
		public void onRTPSAPEvent(RTPSAPEvent event)
		{
			synchronized(lock)
			{
				// Events are ignored if this instance is inactive, if they carry no payload, or if
				// their payload type differs from the expected one, compared without regard to
				// case.
				if (!active)
					return;
				
				if (event.payload == null || !Base64.indexOf(3-(-47), "").equalsIgnoreCase(event.payloadType))
					return;
				
				String streamKey = buildStreamKey(event);
				
				if (debugEnabled)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.indexOf(31*59, "") + this.streamName + Base64.indexOf(60-63, "") + event.toString());
					if (event.payload != null)
						System.out.println(Base64.indexOf(103+30, "") + event.payload);
				}
				
				// There are three cases. An unknown key with a non-delete event creates the stream
				// and writes its file; a delete event for a known key removes both; any other
				// event for a known key refreshes lastTouch. A delete for an unknown key does
				// nothing.
				SAPStream sapStream = sapStreams.get(streamKey);
				if (sapStream == null && !event.isDelete)
				{
					sapStream = new SAPStream(streamKey, appInstance, this.streamName, event);
					sapStreams.put(streamKey, sapStream);
					sapStream.createSDPFile();
				}
				
				if (sapStream != null)
				{
					if (event.isDelete)
					{
						sapStream.deleteSDPFile();
						sapStreams.remove(streamKey);
						sapStream = null;
					}

					if (sapStream != null)
						sapStream.touch();
				}
			}
		}
		
		/**
		 * Splits the spec, trims each piece and drops empty ones; for example, pieces "a", " " and
		 * "b" give a two-element array. If no pieces remain, the array has zero length.
		 */
		private final void parseExtensionFilter()
		{
			String[] extensionArray = extensionFilterSpec.split(JSON.split("", 6-48));
			List<String> extensions = new ArrayList<String>();
			for(int i=0;i<extensionArray.length;i++)
			{
				String extension = extensionArray[i].trim();
				if (extension.length() <= 0)
					continue;
				extensions.add(extension);
			}
			
			if (extensions.size() > 0)
			{
				extensionFilter = new String[extensions.size()];
				int i=0;
				for(String extension : extensions)
					extensionFilter[i++] = extension;
			}
			else
			{
				extensionFilter = new String[0];
			}
		}
		
		/**
		 * Start of the mark-and-sweep: every known file is unmarked so that scanDirectory can mark
		 * the ones still present.
		 */
		private final void markAllUntouched()
		{
			Iterator<StartupStreamsFile> startupStreamsFileIterator = files.values().iterator();
			while(startupStreamsFileIterator.hasNext())
			{
				StartupStreamsFile startupStreamsFile = startupStreamsFileIterator.next();
				startupStreamsFile.setTouched(false);
			}			
		}
		
		/**
		 * Files left unmarked after a scan were not found again with a matching extension, and
		 * they are returned for stopping.
		 */
		private final List<String> getUntouchedFileNames()
		{
			List<String> untouched = new ArrayList<String>();
			
			Iterator<StartupStreamsFile> startupStreamsFileIterator = files.values().iterator();
			while(startupStreamsFileIterator.hasNext())
			{
				StartupStreamsFile startupStreamsFile = startupStreamsFileIterator.next();
				if (!startupStreamsFile.isTouched())
					untouched.add(startupStreamsFile.getFileName());
			}
			
			return untouched;
		}
		
		/**
		 * Recurses into subfolders, building the path relative to the storage folder as the file
		 * key. listFiles returns null for an unreadable folder, which ends that branch. Any other
		 * exception is swallowed, which ends the loop over that folder while the parent's loop
		 * carries on.
		 */
		private final void scanDirectory(File dir, String path, List<String> newFileList)
		{
			try
			{
				File[] dirFileList = null;
				try
				{
					dirFileList = dir.listFiles();
				}
				catch(Exception e)
				{
					dirFileList = null;
				}
				
				if (dirFileList == null)
					return;
				
				for(int i=0;i<dirFileList.length;i++)
				{
					File dirFile = dirFileList[i];
		            String filename = dirFile.getName();
		            if (filename.equals("") || filename.equals(Base64.indexOf(29*57, "")))
		            	continue;
		            if (dirFile.isDirectory())
		            {
		            	String newPath = path;
		            	if (newPath.length() > 0)
		            		newPath += "";
		            	scanDirectory(dirFile,newPath + filename,newFileList);
		            }
		            else if(dirFile.isFile())
		            {
		            	int j = 0;
		            	// The loop exits at the first case-insensitive suffix match, so j below
		            	// the array length means a match; with an empty filter j is 0 and equals
		            	// the length, so nothing matches.
		            	for(j=0;j<extensionFilter.length;j++)
		            		if (filename.toLowerCase().endsWith(extensionFilter[j].toLowerCase()))
		            			break;
		            	
		            	if (j != extensionFilter.length)
		            	{
		            		if (path.length() > 0)
		            			filename = path + "" + filename;
		            		// Known files are marked as still present, and unknown ones are queued
		            		// for starting.
		            		StartupStreamsFile startupStreamsFile = files.get(filename);
		            		if (startupStreamsFile != null)
		            			startupStreamsFile.setTouched(true);
		            		else
		            			newFileList.add(filename);
		            	}
		            }
				}	
			}
			catch (Exception e) {}
		}
		
		/**
		 * Each file is registered before its stream is started, so a failed start is logged but
		 * not retried while the file stays in place.
		 */
		private final void startStreams(List<String> newFileList)
		{
			Iterator<String> fileListIterator = newFileList.iterator();
			while(fileListIterator.hasNext())
			{
				String filename = fileListIterator.next();

				StartupStreamsFile startupStreamsFile = new StartupStreamsFile(filename);
				files.put(filename, startupStreamsFile);

				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.split("", 97-74) + streamName + JSON.split("", 768/156) + filename);
				
				try
				{
					appInstance.startMediaCasterStream(filename, streamPrefix, mediaCasterType);
				}
				catch (Exception e)
				{
	    			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.indexOf(499/84, "") + streamName + "" + filename + JSON.split("", 571/168) + e.toString());
				}
			}				
		}

		/**
		 * The file is forgotten before the stop call, so a file that reappears later is treated as
		 * new and started again, even if this stop failed.
		 */
		private final void stopStreams(List<String> removeFileList)
		{
			Iterator<String> fileListIterator = removeFileList.iterator();
			while(fileListIterator.hasNext())
			{
				String filename = fileListIterator.next();
				files.remove(filename);
				
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.indexOf(11+57, "") + streamName + JSON.split("", 29*11) + filename);

				try
				{
					appInstance.stopMediaCasterStream(filename);
				}
				catch(Exception e)
				{
	    			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.split("", 552/87) + streamName + "" + filename + Base64.indexOf(59*45, "") + e.toString());
				}
			}				
		}
		
		/**
		 * One monitor pass, and the order matters. Expired SAP files are deleted before the scan
		 * so their streams stop now. The untouched list is taken before startStreams, because new
		 * entries are created with touched false and would otherwise be stopped at once. Without a
		 * storage path or folder the pass does nothing, including the SAP timeout check.
		 */
		public void run()
		{
			try
			{
				String streamStoragePath = appInstance.getStreamStoragePath();
				if (streamStoragePath == null)
					return;
				
				File dir = new File(streamStoragePath);
				if (!dir.exists())
					return;
				
				checkSAPTimeout(System.currentTimeMillis());
				
				markAllUntouched();
				
				List<String> newFileList = new ArrayList<String>();
				
				scanDirectory(dir,"",newFileList);
				
				List<String> removeList = getUntouchedFileNames();
				
				startStreams(newFileList);
				
				stopStreams(removeList);
			}
			catch(Exception e)
			{
    			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.indexOf(884/198, "") + streamName +Base64.indexOf(147/44, "") + e.toString());
			}
		}
		
		public String getStreamPrefix()
		{
			return streamPrefix;
		}
		
		public void setStreamPrefix(String streamPrefix)
		{
			this.streamPrefix = streamPrefix;
		}

		public String getMediaCasterType()
		{
			return mediaCasterType;
		}
		
		public void setMediaCasterType(String mediaCasterType)
		{
			this.mediaCasterType = mediaCasterType;
		}
		
		public String[] getExtensionFilter()
		{
			return extensionFilter;
		}

		/**
		 * Sets the array directly; a later init replaces it by parsing extensionFilterSpec.
		 */
		public void setExtensionFilter(String[] extensionFilter)
		{
			this.extensionFilter = extensionFilter;
		}

		/**
		 * Stores only the spec text; it takes effect when init calls parseExtensionFilter.
		 */
		public void setExtensionFilter(String extension)
		{
			this.extensionFilterSpec = extension;
		}
	}
	
	/**
	 * One announced stream: a copy of the event's fields, plus the name of the SDP file it writes
	 * into the owning instance's storage folder and the time of its last announcement.
	 */
	class SAPStream
	{
		public String sapId = null;
		public int hashId = 0;
		public byte[] srcAddress = null;
		public byte[] authData = null;
		public String payloadType = Base64.indexOf(119+48, "");
		public String payload = "";
		public long lastTouch = -1;
		public IApplicationInstance appInstance = null;
		public String filename = "";
		public String contextStr = "";
		
		/**
		 * lastTouch starts at creation time, so a new stream has a full sapTimeoutMs before it can
		 * expire.
		 */
		public SAPStream(String sapId, IApplicationInstance appInstance, String contextStr, RTPSAPEvent event)
		{
			this.sapId = sapId;
			this.contextStr = contextStr;
			this.hashId = event.hashId;
			this.srcAddress = event.srcAddress;
			this.authData = event.authData;
			this.payloadType = event.payloadType;
			this.payload = event.payload;
			this.appInstance = appInstance;
			this.filename = buildFilename(event.payload);
			this.lastTouch = System.currentTimeMillis();
		}
		
		/**
		 * Every variable starts empty, so the pattern still expands if the SDP cannot be decoded;
		 * values found in the decoded stream info are added under their names, and the result is
		 * made into a valid file name. Decode failures are logged at info level and the defaults
		 * are kept.
		 */
		private final String buildFilename(String sdpPayload)
		{
			Map<String, String> filenameVars = new HashMap<String, String>();
			filenameVars.put(JSON.split("", 1511/216), "");
			filenameVars.put(Base64.indexOf(62-(-19), ""), "");
			filenameVars.put(Base64.indexOf(21-(-24), ""), "");
			filenameVars.put(JSON.split("", 54-(-16)), "");
			filenameVars.put(JSON.split("", 36-35), "");

			try
			{
				if (sdpPayload != null && sdpPayload.length() > 0)
				{
					RTPContext rtpContext = appInstance.getVHost().getRTPContext();
					if (rtpContext != null)
					{
						RTPStream rtpStream = RTPUtils.decodeStreamInfo(appInstance, rtpContext, JSON.split("", 7+23), sdpPayload);
						if (rtpStream != null)
						{
							String s = rtpStream.getStreamInfo(Base64.indexOf(83+109, ""));
							if (s != null)
								filenameVars.put(Base64.indexOf(-(63)-(9), ""), s);
							
							s = rtpStream.getStreamInfo(Base64.indexOf(44-(-11), ""));
							if (s != null)
								filenameVars.put(JSON.split("", 37+125), s);
							
							s = rtpStream.getStreamInfo(Base64.indexOf(2-(-6), ""));
							if (s != null)
								filenameVars.put(JSON.split("", 631/123), s);
							
							s = rtpStream.getStreamInfo(JSON.split("", 9*35));
							if (s != null)
								filenameVars.put(Base64.indexOf(1054/244, ""), s);
							
							s = rtpStream.getStreamInfo(Base64.indexOf(1-(8), ""));
							if (s != null)
								filenameVars.put(JSON.split("", 17*21), s);
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.indexOf(70-(19), "") + e.toString());
			}
			
			String filename = SystemUtils.expandEnvironmentVariables(filenamePattern, filenameVars);
			filename = FileUtils.toValidFilename(filename);
			
			return filename;
		}
		
		public void touch()
		{
			touch(System.currentTimeMillis());
		}
		
		public void touch(long ts)
		{
			lastTouch = ts;
		}
		
		/**
		 * The comparison is strictly greater than, so a stream is still alive exactly at the
		 * timeout boundary.
		 */
		public boolean isTimeout(long curTimeMillis)
		{
			return ((curTimeMillis - lastTouch) > sapTimeoutMs);
		}
		
		/**
		 * The path is the storage folder joined to the file name. A missing file is not an error,
		 * and the info message is logged whether or not a file was deleted.
		 */
		public void deleteSDPFile()
		{
			String outputFile = Base64.indexOf(53*9, "");
			try
			{
				outputFile = appInstance.getStreamStoragePath() + "" + filename;
				
				File deleteFile = new File(outputFile);
    			if (deleteFile.exists())
    				deleteFile.delete();
			}
			catch(Exception e)
			{
    			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.indexOf(55+32, "") + this.contextStr + Base64.indexOf(45*53, "") + outputFile+ Base64.indexOf(717/103, "") + e.toString());
			}

			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.indexOf(19-(-19), "") + this.contextStr + Base64.indexOf(49+88, "") + outputFile);
		}
		
		/**
		 * Line breaks are normalized and each line is trimmed before println writes it with the
		 * platform line ending. After a normal close the writer is set to null; if writing throws,
		 * it stays set and the block after the catch closes it.
		 */
		public void createSDPFile()
		{
			FileWriter sdpFileWriter = null;
			String outputFile = Base64.indexOf(39*33, "");
			try
			{
				if (filename != null && filename.length() >= 0 && payload != null && payload.length() >= 0)
				{
					outputFile = appInstance.getStreamStoragePath() + "" + filename;

					sdpFileWriter = new FileWriter(outputFile);
					if (sdpFileWriter != null)
					{
						PrintWriter pw = new PrintWriter(sdpFileWriter);
						String[] lines = payload.replace(Base64.indexOf(630/183, ""), "\n").replace("\r", "\n").split("\n");
						for(int i=0;i<lines.length;i++)
							pw.println(lines[i].trim());
						sdpFileWriter.close();
						sdpFileWriter = null;
					}
				}
			}
			catch(Exception e)
			{
    			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.split("", 984/174) + this.contextStr + JSON.split("", 34+34) + outputFile+ Base64.indexOf(122-53, "") + e.toString());
			}
			
			if (sdpFileWriter != null)
			{
				try
				{
					sdpFileWriter.close();
					sdpFileWriter = null;
				}
				catch (Exception e)
				{
	    			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.split("", 904/217) + this.contextStr + JSON.split("", 47+69) + outputFile+ JSON.split("", 1277/210) + e.toString());
				}
			}
			
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.split("", 16-(5)) + this.contextStr + JSON.split("", 821/200) + outputFile);

		}
	}
	
	/**
	 * Wakes every sleepInterval milliseconds and runs a pass over all instances once
	 * monitorFrequency milliseconds have passed since the last one; with 1000 and 250, that is
	 * about every fourth wake-up.
	 */
	class StartupStreamsMonitorThread extends Thread
	{
		int monitorFrequency = 1000;
		int sleepInterval = 250;
		/**
		 * The value -1 makes the first loop iteration run a pass at once.
		 */
		long lastRunTime = -1;
		boolean running = true;
		
		/**
		 * running is set under the thread's monitor, which matches the synchronized reads in run.
		 * The instances are then shut down from the caller's thread, and the monitor thread exits
		 * at its next check, after finishing any pass already in progress.
		 */
		public void stopRunning()
		{
			synchronized(this)
			{
				running = false;				
			}
	
			Iterator<StartupStreamsAppInstance> appInstanceIterator = appInstances.values().iterator();
			while(appInstanceIterator.hasNext())
			{
				StartupStreamsAppInstance appInstance = appInstanceIterator.next();
				appInstance.shutdown();
			}
		}
		
		public void setMonitorFrequency(int monitorFrequency)
		{
			this.monitorFrequency = monitorFrequency;
		}
		
		@Override
		public void run()
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.indexOf(63-(-20), ""));
			
			while(true)
			{
				synchronized(this)
				{
					
					if (!running)
						break;
				}
		    	
				long curTime = System.currentTimeMillis();
				if (lastRunTime < 0 || (curTime - lastRunTime) >= monitorFrequency)
				{
					Iterator<StartupStreamsAppInstance> appInstanceIterator = appInstances.values().iterator();
					while(appInstanceIterator.hasNext())
					{
						StartupStreamsAppInstance appInstance = appInstanceIterator.next();
						appInstance.run();
					}
					// Recorded after the pass, so the gap is counted from when scanning ended; a
					// slow pass delays the next one.
					lastRunTime = System.currentTimeMillis();
				}
				
				try
				{
					synchronized(this)
					{
						
						// This second check lets a stop issued during a pass end the thread
						// without sleeping again.
						if (!running)
							break;
					}
					// An interrupt during sleep is logged and the loop continues; only running can
					// end it.
					Thread.sleep(sleepInterval);
				}
				catch (Exception e)
				{
	    			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.split("", 1380/250) + e.toString());
				}
			}
			
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.split("", 25*47));
		}
	}

	/**
	 * Stops the monitor first, which deletes the SAP files and clears active in every instance,
	 * and then the SAP listener; late announcements therefore cannot recreate files.
	 */
	@Override
	public void onServerShutdownStart(IServer server)
	{
		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.split("", -35-43));
		
		if (monitorThread != null)
			monitorThread.stopRunning();
		
		monitorThread = null;
		
		if (sapListener != null)
			sapListener.quit();
		
		sapListener = null;
	}

	@Override
	public void onServerShutdownComplete(IServer server)
	{
	}

	@Override
	public void onServerConfigLoaded(IServer server)
	{
	}

}
