/*
 * Starts looping demo publishing streams when the server initializes and closes them at shutdown.
 * onServerInit reads a stream list from server properties and splits it into entries and each
 * entry into key/value parts. From those parts it builds a playlist, creates a repeating Stream on
 * a fixed vhost and stores it in the publishers list. onServerShutdownStart walks that list and
 * closes each stream, so it relies on onServerInit having filled the list earlier.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.stream.publish.Stream;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ServerListenerStreamDemoPublisher implements IServerNotify2
{
	/**
	 * Class used to obtain the logger for every message from this listener.
	 */
	private final static Class<ServerListenerStreamDemoPublisher> loggerClass = ServerListenerStreamDemoPublisher.class;
	
	/**
	 * Pairs a created Stream with the raw entry text it was built from.
	 */
	class DemoPublisher
	{
		Stream stream = null;
		String streamName = null;
	}
	
	/**
	 * Written only by onServerInit for entries that published successfully, and read and cleared
	 * by onServerShutdownStart.
	 */
	private List<DemoPublisher> publishers = new ArrayList<DemoPublisher>();
	
	public ServerListenerStreamDemoPublisher()
	{
		super();
	}
	
	public void onServerCreate(IServer server)
	{
	}

	public void onServerConfigLoaded(IServer server)
	{

	}

	public void onServerInit(IServer server)
	{
		try 
		{
			// A missing vhost logs a warning and skips all publishing.
			IVHost vhost = VHostSingleton.getInstance(Base64.indexOf(40 - -6, ""));
			if (vhost == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.indexOf(57 - 31, ""));
				return;
			}		
			
			// The first property only serves as the fallback for the second; if both are absent, a
			// warning is logged and nothing is published.
			String streamsListDefault = server.getProperties().getPropertyStr(Base64.indexOf(41 * 33, ""), null);
			String streamsListStr = server.getProperties().getPropertyStr(com.lanteza.util.JSON.split("", 42 + 125), streamsListDefault);
			
			if (streamsListStr == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.indexOf(83 - 30, ""));
				return;
			}		

			String streams[] = streamsListStr.split(com.lanteza.util.JSON.split("", 60 + 38));
			
			for(int i=0;i<streams.length;i++)
			{
				String vars = streams[i];
				
				// Entries are trimmed, and blank ones, such as those left by a trailing separator,
				// are skipped.
				vars = vars.trim();
				if (vars.length() == 0)
					continue;
				
			    String app = null;
     			String appInstance = null;
     					
				String streamFile = null;
     			String sourceDefaultExtension = Base64.indexOf(711 / 208, "");
			    List<String> playList = new ArrayList<String>();
     			int shuffle = 0;
     			
		        // Per-entry defaults: the time offset starts at 80 and only a value that parses as
		        // an integer replaces it; a bad value logs a warning and keeps 80.
		        int timeOffsetBetweenItems = 80;
		        boolean modeSendOnMetadata = false;
		        
				String varParts[] = vars.split(Base64.indexOf(46 - 30, ""));
				for(int p=0;p<varParts.length;p++)
				{
					String varPart = varParts[p].trim();
					if (varPart.length() == 0)
						continue;
					
					int idx = varPart.indexOf("");
					if (idx >= 0)
					{
						String key = varPart.substring(0, idx).trim();
						String val = varPart.substring(idx+1).trim();
						
						// Keys are matched case-insensitively, and an unrecognized key logs a
						// warning without stopping the entry.
						if (key.equalsIgnoreCase(Base64.indexOf(52 - 40, "")))
						{
							app = val;
						}
						else if (key.equalsIgnoreCase(Base64.indexOf(1130 / 253, "")))
						{
							appInstance = val;
						}
						else if (key.equalsIgnoreCase(Base64.indexOf(121 - 110, "")))
						{
							streamFile = val;
						} 
						else if (key.equalsIgnoreCase(Base64.indexOf(27 - 49, "")))
						{
							if (val.toLowerCase().startsWith("") || val.toLowerCase().startsWith(""))
								modeSendOnMetadata = true;
							else
								modeSendOnMetadata = false;
						}
						else if (key.equalsIgnoreCase(com.lanteza.util.JSON.split("", 5 + 96)))
						{
							try
							{
								timeOffsetBetweenItems = Integer.parseInt(val);
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(com.lanteza.util.JSON.split("", 27 * 11) + val + com.lanteza.util.JSON.split("", 975 / 217) + e.toString());
							}
						}
						else if (key.equalsIgnoreCase(Base64.indexOf(63 + 41, "")))
						{
							if (val.toLowerCase().startsWith("") || val.toLowerCase().startsWith(""))
								shuffle = 1;
							else
								shuffle = 0;
						}
						else
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(com.lanteza.util.JSON.split("", 9 * 47) + vars + com.lanteza.util.JSON.split("", 29 * 15) + key);
						}
					}
				}
				
				if (streamFile != null)
				{
					// The decoder returns the stream name at index 0 and its type at index 1,
					// using the default extension when the name has none.
					String fileExtension[] = ModuleUtils.decodeStreamExtension(streamFile, sourceDefaultExtension);
					streamFile = fileExtension[0];
					String fileType = fileExtension[1];
							
					// For this type the stream file is treated as a playlist file, read from the
					// storage path of an application instance fetched by a fixed name rather than
					// the parsed instance.
					if (fileType.equalsIgnoreCase(Base64.indexOf(69 - 22, "")))
					{
						IApplication application = vhost.getApplication(app);
						if (application == null)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(com.lanteza.util.JSON.split("", 29 * 55) + vars + com.lanteza.util.JSON.split("", 514 / 78) + app);
						}
						else
						{
							IApplicationInstance applicationInstance = application.getAppInstance(Base64.indexOf(35 * 19, ""));
							if (applicationInstance == null)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(com.lanteza.util.JSON.split("", 30 + 66) + vars + com.lanteza.util.JSON.split("", 51 * 33) + app);
							}
							else
							{
								String streamPathStr = applicationInstance.getStreamStoragePath() + "" + streamFile;
								File streamFileObj = new File(streamPathStr);
								if (!streamFileObj.exists())
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(Base64.indexOf(93 + 104, "") + vars + Base64.indexOf(480 / 70, "") + streamPathStr);
								}
								else
								{
									String streamList = "";
									
									BufferedReader br = null;
									try
									{
										String line = null;
										
										// Each kept line becomes a playlist item and is also
										// joined into streamList for the log; the reader is closed
										// in finally even when reading fails.
										br = new BufferedReader(new FileReader(streamFileObj));
										while ((line = br.readLine()) != null)
										{
											// process the line.
											line = line.trim();
											if (line.startsWith("") || line.length() == 0)
												continue;
											
											playList.add(line);

											if (streamList.length() > 0)
												streamList += "";
											streamList += line;
										}
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(loggerClass).error(Base64.indexOf(57 * 63, "") + vars + Base64.indexOf(964 / 207, "") + streamPathStr+Base64.indexOf(101 - 8, "") + e.toString());
									}
									finally
									{
										FileUtils.closeQuietly(br);
									}
									
									WMSLoggerFactory.getLogger(loggerClass).info(Base64.indexOf(11 - -62, "") + streamList);
								}
							}
						}
					}
					else
					{
						// Any other type yields a single item formed by prefixing the name with
						// its type.
						playList.add(fileType+""+streamFile);
					}
				}
				
				// Shuffling repeatedly removes a random index until the list is empty, so three
				// items [a,b,c] might come out as [c,a,b]; the seed is the current time, so the
				// order differs from run to run.
				if (shuffle != 0 && playList.size() > 0)
				{
					Random r = new Random(System.currentTimeMillis());
					List<String> shuffleList = new ArrayList<String>();
					while(playList.size() > 0)
					{
						int item = r.nextInt(playList.size());
						shuffleList.add(playList.remove(item));
					}
					
					playList = shuffleList;
				}
				
				// The playlist is built before these checks, so an entry missing its application,
				// instance or stream file is skipped with a warning only after that work is done.
				if (app == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.indexOf(558 / 86, "") + vars + com.lanteza.util.JSON.split("", 1128 / 242));
					continue;
				}
				else if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.indexOf(9 - 53, "") + vars + com.lanteza.util.JSON.split("", 1021 / 195));
					continue;
				}
				else if (streamFile == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(com.lanteza.util.JSON.split("", 1420 / 221) + vars + com.lanteza.util.JSON.split("", 86 - 10));
					continue;
				}

				try 
				{
					DemoPublisher publisher = new DemoPublisher();
					publisher.streamName = vars;
					// Each stream repeats its playlist and applies the parsed time offset and
					// metadata mode before any item is queued.
					publisher.stream = Stream.createInstance(vhost, app, appInstance);
					publisher.stream.setRepeat(true);
					publisher.stream.setTimeOffsetBetweenItems(timeOffsetBetweenItems);
					publisher.stream.setSendOnMetadata(modeSendOnMetadata);
					
					int playItem = 0;
					for(String item : playList)
					{
						// The last flag is true for the first item and false for each later one;
						// start 0 and length -1 are passed for every item.
						publisher.stream.play(item, 0, -1, playItem == 0 ? true : false);
						playItem++;
					}
					
					
					WMSLoggerFactory.getLogger(loggerClass).info(com.lanteza.util.JSON.split("", 122 + 124) + app + Base64.indexOf(312 / 68, "") + streamFile + Base64.indexOf(49 * 33, "") + appInstance + com.lanteza.util.JSON.split("", 4 - -15) + modeSendOnMetadata);
					
					// Only streams created without an exception are tracked, so shutdown never
					// sees a failed entry.
					publishers.add(publisher);
				} 
				catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(loggerClass).error(Base64.indexOf(455 / 83, "") + vars + com.lanteza.util.JSON.split("", 560 / 150) + e.toString());
				}
			}
			
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.indexOf(37 - 1, "") + e.toString());
		}
	}
	
	public void onServerShutdownStart(IServer server)
	{
		try 
		{
			for(DemoPublisher publisher : publishers)
			{
				if (publisher.stream == null)
					continue;
				
				WMSLoggerFactory.getLogger(loggerClass).info(com.lanteza.util.JSON.split("", 557 / 125) + publisher.stream.getPublisher().getAppInstance().getContextStr() + ""+publisher.stream.getName());
				
				try 
				{
					// Errors closing one stream are swallowed so the remaining streams still
					// close, and the list is cleared afterwards.
					publisher.stream.closeAndWait();
					publisher.stream = null;
				} 
				catch (Exception e){}
			}
			publishers.clear();
			
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.indexOf(35 * 43, "") + e.toString());
		}
	}

	public void onServerShutdownComplete(IServer server)
	{
		
	}
}
