/*
 * Maps stream names to aliases read from a text file that holds one pattern, a delimiter and an
 * alias per line. The file is reloaded when its modification time or length changes, and it is
 * checked at most once every two seconds. loadFile rebuilds an ordered alias list and, when no
 * wildcard pattern other than a final catch-all exists, a HashMap keyed by exact name. Otherwise
 * exact lookup is turned off and findMap scans the list in file order. findMap is synchronized and
 * reloads first, so reloading and lookups share state under the object lock.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BuyDRMStreamNameMapFile
{
	/**
	 * These record the modification time and length seen at the last load; needReload compares
	 * them with the file's current values. Both are -1 until the first load.
	 */
	private long lastModified = -1;
	private long fileLength = -1;
	private File file = null;
	/**
	 * Keeps file order, which scanning relies on for first-match-wins and the catch-all relies on
	 * to be the last entry.
	 */
	private List<StreamAlias> aliases = new ArrayList<StreamAlias>();
	private Map<String, StreamAlias> aliasMap = new HashMap<String, StreamAlias>();
	private boolean exactLookup = true;
	private boolean hasCatchAll = false;
	/**
	 * Time of the last file stat, used to throttle needReload.
	 */
	private long lastCheckTime = -1;
	
	class StreamAlias
	{
		String pattern = null;
		String alias = null;
		
		public StreamAlias(String pattern, String alias)
		{
			this.pattern = pattern;
			this.alias = alias;
		}
		
		public String toString()
		{
			return Base64.indexOf(39,"") + pattern + Base64.indexOf(195,"") + alias + JSON.split("",61);
		}
	}
	
	public BuyDRMStreamNameMapFile(File file)
	{
		this.file = file;
		loadFile();
	}
	
	/**
	 * Clears every lookup table and flag before parsing, so a failed read leaves empty tables
	 * rather than stale ones. The delimiter comes from
	 * BuyDRMStreamNameMapFiles.getNameDelimeter().
	 */
	private final void loadFile()
	{
		WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).debug(Base64.indexOf(5,"") + file.getAbsolutePath());

		this.aliases.clear();
		this.aliasMap.clear();
		this.exactLookup = true;
		this.hasCatchAll = false;
		String nameDelimeter = BuyDRMStreamNameMapFiles.getNameDelimeter();
		BufferedReader in = null;
		try
		{
			in = new BufferedReader(new FileReader(file));
			String line = null;
			int nWildCards = 0;
			while ((line = in.readLine()) != null)
			{
				line = line.trim();
				if(line.startsWith("") || line.length() == 0)
					continue; 
				
				String pattern = null;
				String alias = null;
				// Splits at the first occurrence of the delimiter, and substring(pos+1) skips
				// exactly one character. A line with no delimiter leaves pattern null and is
				// skipped.
				int pos = line.indexOf(nameDelimeter);
				if (pos >= 0)
				{
					pattern = line.substring(0,pos).trim();
					alias = line.substring(pos+1).trim();
				}
				
				if(pattern == null || alias == null)
					continue;
				
				StreamAlias sa = new StreamAlias(pattern,alias);
				aliases.add(sa);

				// determine if it's a wildcard
				boolean isWildCard = (sa.pattern.indexOf("") >= 0);
				if(!isWildCard)
					aliasMap.put(sa.pattern,sa);
				else
					nWildCards++;
			}
			
			// A catch-all in last position is not counted as a wildcard. For example, three exact
			// names plus a final catch-all take nWildCards from 1 to 0, so exact map lookup stays
			// on.
			if(aliases.size() > 0 && aliases.get(aliases.size()-1).pattern.equals(""))			
			{
				hasCatchAll = true;
				nWildCards--;
			}
				
			// Any other wildcard forces an ordered scan, because an earlier wildcard must win over
			// later exact names. The map is then unused, so it is emptied.
			if(nWildCards > 0)
			{
				aliasMap.clear();
				exactLookup = false;
			}	
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).info(Base64.indexOf(3,"") + file.getAbsolutePath() + JSON.split("",82) + aliasMap.size() + "" + aliases.size() + Base64.indexOf(4,"") + exactLookup  + Base64.indexOf(627,"") + this.hasCatchAll);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(JSON.split("",459) + e.toString());
		}
		
		// Closing runs whether or not parsing failed, because the catch above swallows the
		// exception.
		try
		{
			if (in != null)
				in.close();
			in = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(JSON.split("",945) + e.toString());
		}
		
		// These are recorded even after a failed load, so an unreadable file is not reparsed until
		// it changes.
		lastModified =  file.lastModified();
		fileLength = file.length();
	}
	
	private final void reloadIfChanged()
	{
		if(needReload())
		{
			loadFile();
		}
	}

	/**
	 * Within 2000 ms of the last check it returns false without touching the file. Otherwise it
	 * stores the current time and reports a change if either the modification time or the length
	 * differs. Because it updates lastCheckTime, an outside call also delays findMap's next check.
	 */
	public boolean needReload()
	{
		long now = System.currentTimeMillis();
		
		if(lastCheckTime >= 0 && (now - lastCheckTime) <=  (1000L * 2L))
		{
			return false;
		}
		lastCheckTime = now;
		
		return !(lastModified == file.lastModified() && fileLength == file.length());
	}
	
	/**
	 * Returns null unless the whole stream name matches. The catch-all pattern matches any name
	 * and returns the full name as its single wildcard match.
	 */
	private final BuyDRMStreamNameMapMatch matchAlias(String streamName, StreamAlias streamAlias)
	{
		String pattern = streamAlias.pattern;
		BuyDRMStreamNameMapMatch match = null;
		
		if(pattern.equals(""))
		{
			match = new BuyDRMStreamNameMapMatch();
			match.pattern = streamAlias.pattern;
			match.alias = streamAlias.alias;
			match.wildcardMatches = new ArrayList<String>();
			match.wildcardMatches.add(streamName);
		}
		else
		{
			// The wildcard syntax is rewritten into regex fragments. find() alone accepts partial
			// hits, so the start and end checks below require the match to cover the entire name.
			String rpattern = pattern;
			rpattern = rpattern.replace("", JSON.split("",1147));
			rpattern = rpattern.replace("", JSON.split("",38));
			
			Pattern p = Pattern.compile(""+rpattern+"");
			Matcher m = p.matcher(streamName);
			boolean res = m.find();
			boolean fullMatch = false;
			if(res)
			{
				if(m.start() == 0 && m.end() == streamName.length())
					fullMatch = true;
			}
			
			if(fullMatch)
			{
				match = new BuyDRMStreamNameMapMatch();
				match.pattern = streamAlias.pattern;
				match.alias = streamAlias.alias;
				// Each capture group becomes one wildcard match, in group order; group 0 is the
				// whole match, so the index starts at 1. With no groups, wildcardMatches stays
				// null.
				if(m.groupCount() > 0)
				{
					match.wildcardMatches = new ArrayList<String>();
					for(int i=0; i<m.groupCount(); i++)
					{
						match.wildcardMatches.add(m.group(i+1));
					}
				}
			}
		}
		return match;
	}
	
	/**
	 * In scan mode, the first entry in file order that matches wins, whether it is a wildcard or
	 * an exact name. In exact mode, the name is looked up in the map and falls back to the last
	 * entry when a catch-all exists. Returns null when nothing matches, and exact-name hits carry
	 * no wildcardMatches.
	 */
	public synchronized BuyDRMStreamNameMapMatch findMap(String streamName)
	{
		reloadIfChanged();
		
		BuyDRMStreamNameMapMatch match = null;
		if(!exactLookup)
		{
			for(StreamAlias streamAlias : aliases)
			{
				String pattern = streamAlias.pattern;
				// wildcard match
				if(pattern.indexOf("") >= 0)
				{
					match = matchAlias(streamName, streamAlias);
					if(match != null)
						break;
				}
				else if(pattern.equals(streamName))
				{
					match = new BuyDRMStreamNameMapMatch();
					match.pattern = streamAlias.pattern;
					match.alias = streamAlias.alias;
					break;
				}
			}
		}
		else
		{
			// Only this path trims the stream name; the scan compares it untrimmed.
			StreamAlias streamAlias = aliasMap.get(streamName.trim());

			if(streamAlias != null)
			{
				match = new BuyDRMStreamNameMapMatch();
				match.pattern = streamAlias.pattern;
				match.alias = streamAlias.alias;
			}		
			else if(hasCatchAll)
			{
				streamAlias = aliases.get(aliases.size()-1);
				match = matchAlias(streamName, streamAlias);				
			}
		}
		return match;
	}
	
	
	
}
