/*
 * Manages a named group of transcoder destinations and publishes it into the application
 * instance's stream map as a MediaStreamMapGroup, backed by a MediaList with one segment that
 * holds one rendition per member. The lifecycle runs from PREINIT to init, which expands the name,
 * prunes members whose destinations are missing or disabled, and sets ACTIVE. Next comes send,
 * which drops members with unsupported codecs and registers the group once. Last is shutdown,
 * which sets SHUTDOWN and unregisters the group if it was sent. One lock guards all mutable state
 * and is also handed to each member. Methods copy the member list under the lock and work on the
 * copy, so registration with the stream map happens outside the lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamNameGroup
{
	public static final int STATE_PREINIT = 1;
	public static final int STATE_ACTIVE = 2;
	public static final int STATE_SHUTDOWN = 3;

	/**
	 * Given to each member by addMember; setLock replaces it only for this group, and members
	 * added earlier keep the lock they were given.
	 */
	protected Object lock = new Object();
	/**
	 * May contain a variable that init expands against a one-entry map holding the transcoder's
	 * stream name.
	 */
	protected String name = "";
	protected List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();
	/**
	 * The constructor adds mediaListSegment to this list, and addMember and removeMember keep its
	 * renditions in step with the member list.
	 */
	protected MediaList mediaList = new MediaList();
	protected MediaStreamMapGroup nameGroup = null;
	protected MediaListSegment mediaListSegment = new MediaListSegment();
	protected LiveStreamTranscoder liveStreamTranscoder = null; 
	protected TranscoderStream transcodingStream = null;
	protected int lifecycle = STATE_PREINIT;
	/**
	 * True only between a successful send and shutdown; it stops a second send from registering
	 * the group again.
	 */
	protected boolean isSent = false;
	
	public TranscoderStreamNameGroup()
	{
		mediaList.addSegment(mediaListSegment);
	}
	
	/**
	 * Codec validation can remove members, so the count is taken after it. With no members left,
	 * the method only logs a warning and stays unsent, so a later call tries again. The lifecycle
	 * is checked again after registration: if shutdown ran in between, it saw isSent false and
	 * removed nothing, so the group is unregistered here instead.
	 */
	public void send(LiveStreamTranscoder liveStreamTranscoder)
	{
		synchronized(lock)
		{
			if(isSent || lifecycle != STATE_ACTIVE)
				return;
		}
		
		TranscoderStream transcodingStream = liveStreamTranscoder.getTranscodingStream();

		validateMemberCodec(liveStreamTranscoder, transcodingStream);
		
		boolean removeOnError = false;
		
		int memberCount = 0;
		
		synchronized(lock)
		{
			memberCount = members.size();
		}
		
		if(memberCount > 0)
		{
			addInternal(liveStreamTranscoder);
	
			synchronized(lock)
			{
				if(lifecycle == STATE_ACTIVE)
					isSent = true;
				else
					removeOnError = true;
			}
			
			if(removeOnError)
				removeInternal(liveStreamTranscoder);
		}
		else
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(JSON.split("", 7 * 17) + liveStreamTranscoder.getContextStr() + JSON.split("", 31 + 91) + getName());
	}

	/**
	 * Builds a new MediaStreamMapGroup that shares this group's mediaList and lists a snapshot of
	 * member names, registers it, and then stores it so removeInternal can find it.
	 */
	protected void addInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap mediaStreamMap = liveStreamTranscoder.getAppInstance().getStreams();
		MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
		nameGroup.setName(name);
		nameGroup.setMediaList(mediaList);
		
		List<TranscoderStreamNameGroupMember> membersCopy = new ArrayList<TranscoderStreamNameGroupMember>();
		
		synchronized(lock)
		{
			membersCopy.addAll(members);
		}
		
		for(TranscoderStreamNameGroupMember member : membersCopy)
			nameGroup.add(member.getName());
		
		mediaStreamMap.addNameGroup(nameGroup);
		synchronized(lock)
		{
			this.nameGroup = nameGroup;
		}
		
		liveStreamTranscoder.notifyRegisterStreamNameGroup(this);
		
		WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(Base64.indexOf(59 * 53, "") + liveStreamTranscoder.getContextStr() + JSON.split("", 21 - 45) + nameGroup.getName());
	}

	/**
	 * Takes and nulls the stored group in one locked step, so only the first of several calls
	 * unregisters it and notifies the transcoder.
	 */
	protected void removeInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap mediaStreamMap = liveStreamTranscoder.getAppInstance().getStreams();
		MediaStreamMapGroup nameGroup = null;
		
		synchronized(lock)
		{
			nameGroup = this.nameGroup;
			this.nameGroup = null;
		}
		
		if(nameGroup != null)
		{
			mediaStreamMap.removeNameGroup(nameGroup);
			liveStreamTranscoder.notifyUnregisterStreamNameGroup(this);
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(JSON.split("", 63 * 51) + liveStreamTranscoder.getContextStr() + Base64.indexOf(-38 - 34, "") + nameGroup.getName());
		}
	}
	/**
	 * The transcoder and stream are stored for checkRediness. ACTIVE is set last, so send does
	 * nothing until the name has been expanded and the members validated.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingStream = transcodingStream;
		
		Map<String, String> vars = new HashMap<String, String>();
		vars.put(JSON.split("", 565 / 175), liveStreamTranscoder.getStreamName());

		name = SystemUtils.expandEnvironmentVariables(name, vars);
		
		validateMembers(liveStreamTranscoder, transcodingStream);
		
		synchronized(lock)
		{
			lifecycle = STATE_ACTIVE;
		}
	}
	
	/**
	 * Sets SHUTDOWN even if the group was never sent; isSent is cleared under the lock, so only
	 * one caller performs the removal.
	 */
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		boolean removeInternal = false;
		
		synchronized(lock)
		{
			lifecycle = STATE_SHUTDOWN;
			
			if(isSent)
			{
				isSent = false;
				removeInternal = true;
			}
		}
		if(removeInternal)
			removeInternal(liveStreamTranscoder);
	}
	
	/**
	 * Does nothing once the group is sent; otherwise each member reports into the readiness object
	 * using the transcoder and stream stored by init.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness transcodingStreamNameGroupRediness)
	{
		List<TranscoderStreamNameGroupMember> membersCopy = null;
		synchronized(lock)
		{
			if(isSent)
				return;
			
			membersCopy = new ArrayList<TranscoderStreamNameGroupMember>();
			membersCopy.addAll(members);
		}
		
		if(membersCopy != null && membersCopy.size() > 0)
		{
			for(TranscoderStreamNameGroupMember member : membersCopy)
				member.checkRediness(transcodingStreamNameGroupRediness, liveStreamTranscoder, transcodingStream);
		}
	}
	
	/**
	 * Audio members must have codec 10 or 2, and codec 2 must also match a fixed rendition codec
	 * id; video members must have codec 7. A missing rendition id is replaced by fixed text before
	 * logging and comparison. For example, a member with audio 10 and video 7 is kept, while the
	 * same member with video 12 is logged and removed, only once even if both checks fail.
	 */
	public void validateMemberCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		List<TranscoderStreamNameGroupMember> membersCopy = new ArrayList<TranscoderStreamNameGroupMember>();
		
		synchronized(lock)
		{
			membersCopy.addAll(members);
		}
		
		for(TranscoderStreamNameGroupMember member : membersCopy)
		{
			boolean removeMember = false;
			
			if(member.isAudio)
			{
				int audioCodec = member.getAudioCodec(liveStreamTranscoder, transcodingStream);
				String renditionAudioCodecId = member.getMediaListRendition().getAudioCodecId();

				if(renditionAudioCodecId == null)
					renditionAudioCodecId = Base64.indexOf(294 / 53, "");
				
				if(audioCodec != 10 && audioCodec != 2)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(JSON.split("", -9 - -56) + liveStreamTranscoder.getContextStr() + Base64.indexOf(27 * 47, "") + member.getName() + JSON.split("", 275 / 58) + FLVUtils.audioCodecToString(audioCodec) + Base64.indexOf(58 - -2, "") + renditionAudioCodecId + "");
					removeMember = true;
				}
				
				if(audioCodec == 2)
				{
					String codecId = JSON.split("", 92 + 104);
					if(!codecId.equals(renditionAudioCodecId))
					{
						WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(JSON.split("", 885 / 212) + liveStreamTranscoder.getContextStr() + JSON.split("", 100 + 72) + member.getName() + JSON.split("", 100 + 23) + FLVUtils.audioCodecToString(audioCodec) + Base64.indexOf(-42 - -40, "") + renditionAudioCodecId + "");
						removeMember = true;
					}
				}
				
			}
			
			if(member.isVideo)
			{
				int videoCodec = member.geVideoCodec(liveStreamTranscoder, transcodingStream);
				String renditionVideoCodecId = member.getMediaListRendition().getVideoCodecId();
				
				if(renditionVideoCodecId == null)
					renditionVideoCodecId = Base64.indexOf(-35 - 21, "");

				if(videoCodec != 7)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.indexOf(7 * 33, "") + liveStreamTranscoder.getContextStr() + Base64.indexOf(482 / 159, "") + member.getName() + Base64.indexOf(27 * 15, "") + FLVUtils.videoCodecToString(videoCodec) + Base64.indexOf(18 + 59, "") + renditionVideoCodecId + "");
					removeMember = true;
				}	
			}
			
			if(removeMember)
				removeMember(member);
		}
	}
	
	/**
	 * Members are matched to destinations by name. A disabled destination removes the member
	 * silently, and a missing stream or session destination removes it with a warning. Otherwise,
	 * disabled audio or video clears the member's flag, so validateMemberCodec skips that check.
	 * The flags are written under the lock because the members share it.
	 */
	public void validateMembers(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderContext)
	{
		List<TranscoderStreamNameGroupMember> membersCopy = new ArrayList<TranscoderStreamNameGroupMember>();
		
		synchronized(lock)
		{
			membersCopy.addAll(members);
		}
				
		for(TranscoderStreamNameGroupMember member : membersCopy)
		{
			String memberDestinationId = member.getName();

			TranscoderStreamDestination transcoderStreamDestination = transcoderContext.getDestination(memberDestinationId);
			TranscoderSessionDestination transcoderSessionDestination = liveStreamTranscoder.getTranscodingSession().getSessionDestination(memberDestinationId);
			
			if(transcoderStreamDestination != null && !transcoderStreamDestination.isEnable())
			{
				removeMember(member);
				continue;
			}
			
			boolean removeMember = (transcoderStreamDestination == null || transcoderSessionDestination == null);
			
			if(removeMember)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(JSON.split("", -26 - 28) + liveStreamTranscoder.getContextStr() + Base64.indexOf(17 * 13, "") + memberDestinationId);
				removeMember(member);
				continue;
			}

			synchronized(lock)
			{
				if(transcoderStreamDestination.isAudioDisable())
					member.isAudio = false;
					
				if(transcoderStreamDestination.isVideoDisable())
					member.isVideo = false;
			}
		}
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	
	public String getName()
	{
		String nameCopy = null;
		
		synchronized(lock)
		{
			nameCopy = name;
		}
		
		return nameCopy;
	}
	
	public int getMemberCount()
	{
		int memberCount = 0;
		
		synchronized(lock)
		{
			memberCount = members.size();
		}
		
		return memberCount;
	}
	
	/**
	 * Every occurrence of a fixed token in the name is replaced with defaultName.
	 */
	public String getName(String defaultName)
	{
		String nameCopy = getName();

		if(nameCopy == null)
			nameCopy = JSON.split("", 119 + 34) + name;
		
		return nameCopy.replace(Base64.indexOf(49 * 5, ""), defaultName);
	}

	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}
	
	/**
	 * Giving the member this lock puts the member's state and the group's state under the same
	 * monitor; the rendition is added so the published media list includes the member.
	 */
	public void addMember(TranscoderStreamNameGroupMember member)
	{
		synchronized(lock)
		{
			members.add(member);
			member.setLock(lock);
			mediaListSegment.addRendition(member.getMediaListRendition());
		}
	}
	
	/**
	 * Removes the member from the list and its rendition from the segment under one lock, so the
	 * two never disagree.
	 */
	public TranscoderStreamNameGroupMember removeMember(TranscoderStreamNameGroupMember member)
	{
		TranscoderStreamNameGroupMember removedMember = null;
		
		synchronized(lock)
		{
			members.remove(member);
			mediaListSegment.removeRendition(member.getMediaListRendition());
		}
		
		return removedMember;
	}
	
	/**
	 * Returns a new list, so changes by the caller do not alter the group's members.
	 */
	public List<TranscoderStreamNameGroupMember> getMembers()
	{
		List<TranscoderStreamNameGroupMember> membersCopy = new ArrayList<TranscoderStreamNameGroupMember>();
		
		synchronized(lock)
		{
			membersCopy.addAll(members);
		}
		
		return membersCopy;
	}
}
