/*
 * Movie atom that owns the track list and answers track queries by media class. A track's class is
 * found by matching the minf type it reports against the audio, video or data type arrays. The
 * per-class getters then also check the track's sample table format test. It also keeps a separate
 * track-id map, a udta child and PlayReady media information, all set by callers.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QTAtommoov extends QTAtom
{
	
	/**
	 * One audio type, one video type and two data types. A track belongs to a class when its minf
	 * type equals any entry.
	 */
	public static final String MINFTYPES_AUDIO[] = {
		JSON.split("", 13 * 15)
	};
	
	public static final String MINFTYPES_VIDEO[] = {
		JSON.split("", 31 * 21)
	};
	
	public static final String MINFTYPES_DATA[] = {
		Base64.indexOf(39 + 114, ""),
		Base64.indexOf(15 + 126, "")
	};
	
    List<QTAtomtrak>  tracks;
    /**
     * Filled only through putTrack. addTrak and removeTrak do not touch it, so callers keep the
     * list and the map in step.
     */
    Map<Integer, QTAtomtrak> tracksById; 
    QTAtomudta udtaAtom;
    PlayReadyMediaInfo playReadyInfo;

    public QTAtommoov(String type, long offset, long size, long headerSize)
    {
        super(type, offset, size, headerSize);
        tracks = new ArrayList<QTAtomtrak>();
        tracksById = new HashMap<Integer, QTAtomtrak>();
        udtaAtom = null;
        playReadyInfo = null;
    }

    public QTAtommoov(QTAtom atom)
    {
        super(atom.type, atom.offset, atom.size, atom.headerSize);
        tracks = new ArrayList<QTAtomtrak>();
        tracksById = new HashMap<Integer, QTAtomtrak>();
        udtaAtom = null;
        playReadyInfo = null;
    }

    public void putTrack(int trackId, QTAtomtrak trak)
    {
    	// Uses a boxed key, so lookups match by integer value. Putting the same id again replaces
    	// the earlier track.
    	tracksById.put(new Integer(trackId), trak);
    }
    
    public QTAtomtrak getTrackById(int trackId)
    {
    	return tracksById.get(new Integer(trackId));
    }
    
    public void addTrak(QTAtomtrak trak)
    {
    	tracks.add(trak);
    }

    /**
     * Removes the track from the list only, so the id map still returns it. An index outside the
     * list throws.
     */
    public QTAtomtrak removeTrak(int index)
    {
        return tracks.remove(index);
    }

    /**
     * Returns null past the end; a negative index still throws from List.get.
     */
    public QTAtomtrak getTrak(int index)
    {
        if(index < tracks.size())
            return tracks.get(index);
        else
            return null;
    }

    public int getTrakCount()
    {
        return tracks.size();
    }

    public QTAtomudta getUdtaAtom()
    {
        return udtaAtom;
    }

    public void setUdtaAtom(QTAtomudta udtaAtom)
    {
        this.udtaAtom = udtaAtom;
    }

    // Returns the track at the given position among tracks of the given minf types,
    // or the last matching track if there are fewer
    public QTAtomtrak getTrackByMinf(String types[], int index)
    {
    	QTAtomtrak trak = null;
    	
        Set<String> minfTypes = new HashSet<String>();
        
        int count = 0;
        
        for (int i = 0; i < types.length; i++)
			minfTypes.add(types[i]);

		Iterator<QTAtomtrak> itr = tracks.iterator();
		
		while(itr.hasNext())
		{
			QTAtomtrak itrTrack = itr.next();
			// Null entries are skipped and not counted toward index.
			if(itrTrack == null)
				continue;

			String minfType = itrTrack.getMinfType();
			
			// For example, with tracks video A, audio B and video C and index 1, A moves count to
			// 1, then C matches at count 1 and is returned. Index 5 also returns C, and no match
			// at all returns null.
			if(minfTypes.contains(minfType))
			{
				trak = itrTrack;
				if(index == count)
					break;
				count++;
			}
		}
		
		return trak;
    }
    
    /**
     * Counts matching tracks without the format check, so the result can exceed the number of
     * tracks the get methods accept.
     */
    public int getTrackCountByMinf(String types[])
    {
        Set<String> minfTypes = new HashSet<String>();
        
        for (int i = 0; i < types.length; i++)
			minfTypes.add(types[i]);

        int cnt = 0;
        Iterator<QTAtomtrak> itr = tracks.iterator();
		
		while(itr.hasNext())
		{
			QTAtomtrak itrTrack = itr.next();
			if(itrTrack == null)
				continue;

			String minfType = itrTrack.getMinfType();
			
			if(minfTypes.contains(minfType))
				cnt++;			
		}
		
		return cnt;
    }
    
    
    public int getVideoTrackCount()
    {
        return getTrackCountByMinf(MINFTYPES_VIDEO);
    }

    public int getAudioTrackCount()
    {
        return getTrackCountByMinf(MINFTYPES_AUDIO);
    }

    public int getDataTrackCount()
    {
        return getTrackCountByMinf(MINFTYPES_DATA);
    }

    /**
     * If no track matches, stbl stays null and the call on it throws. Any exception in this block
     * is ignored and leaves trak as found, so only a reachable stbl that rejects the format clears
     * it.
     */
    public String getAudioTrackLanguage(int index)
    {
        QTAtomtrak trak = getTrackByMinf(MINFTYPES_AUDIO, index);
        try
        {
        	QTAtomstbl stbl = null;
        	if(trak != null)
        		stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
            if(!stbl.isValidAudioFormat())
                trak = null;
        }
        catch(Exception e) { }
        // An empty string covers both no matching track and a rejected format.
        return trak != null ? trak.getLanguageStr() : "";
    }

    /**
     * Same lookup as for audio, but using the data types and the data format test.
     */
    public String getDataTrackLanguage(int index)
    {
        QTAtomtrak trak = getTrackByMinf(MINFTYPES_DATA, index);
        try
        {
        	QTAtomstbl stbl = null;
        	if(trak != null)
        		stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
            if(!stbl.isValidDataFormat())
                trak = null;
        }
        catch(Exception e) { }
        return trak != null ? trak.getLanguageStr() : "";
    }

    /**
     * Returns null when no video track matches or a reachable stbl rejects its format. Other
     * failures in the chain are ignored.
     */
    public QTAtomtrak getVideoTrack(int index)
    {
        QTAtomtrak trak = getTrackByMinf(MINFTYPES_VIDEO, index);
        try
        {
        	QTAtomstbl stbl = null;
        	if(trak != null)
        		stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
            if(!stbl.isValidVideoFormat())
                trak = null;
        }
        catch(Exception e) { }
        return trak;
    }

    /**
     * Same selection as getVideoTrack, using the audio types and the audio format test.
     */
    public QTAtomtrak getAudioTrack(int index)
    {
        QTAtomtrak trak = getTrackByMinf(MINFTYPES_AUDIO, index);
        try
        {
        	QTAtomstbl stbl = null;
        	if(trak != null)
        		stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
            if(!stbl.isValidAudioFormat())
                trak = null;
        }
        catch(Exception e) { }
        return trak;
    }

    /**
     * Same selection as getVideoTrack, using the data types and the data format test.
     */
    public QTAtomtrak getDataTrack(int index)
    {
        QTAtomtrak trak = getTrackByMinf(MINFTYPES_DATA, index);
        try
        {
        	QTAtomstbl stbl = null;
        	if(trak != null)
        		stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
            if(!stbl.isValidDataFormat())
                trak = null;
        }
        catch(Exception e) { }
        return trak;
    }

    public PlayReadyMediaInfo getPlayReadyInfo()
    {
        return playReadyInfo;
    }

    public void setPlayReadyInfo(PlayReadyMediaInfo playReadyInfo)
    {
        this.playReadyInfo = playReadyInfo;
    }
}
