package com.lanteza.wms.timedtext.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.timedtext.model.SampleTimeBiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Represents a collection of captions and metadata for a specific language id.<br>
 *
 */
public class TimedTextLanguageRenditionAMF
{

    @SuppressWarnings("unused")
    private final static Class<TimedTextLanguageRenditionAMF> classRef = TimedTextLanguageRenditionAMF.class;
    protected String languageID = null;
    SampleTimeBiMap<Long, Long> sampleTimeMap = null;
    private TreeMap<Long, TimedTextAMF> captions = new TreeMap<Long, TimedTextAMF>();
    protected int trackIndex = 99;

    public TimedTextLanguageRenditionAMF(String languageId)
    {
        this.languageID = languageId;
    }

    /**
     * Gets the language id for this set of captions
     *
     * @return language Id of caption entry
     */
    public String getLanguageID()
    {
        return languageID;
    }

    /**
     * The track index that this language rendition corresponds to on the subtitle track of the media file
     *
     * @return trakc index of subtitle track
     */
    public int getTrackIndex()
    {
        return trackIndex;
    }

    /**
     * Sets the track index that this language rendition corresponds to on the subtitle track of the media file
     *
     * @param trackIndex - track index of subtitle track
     */
    public void setTrackIndex(int trackIndex)
    {
        this.trackIndex = trackIndex;
    }

    /**
     * Returns the number of caption entries in this language rendition.
     *
     * @return number of caption entries
     */
    public synchronized int getNumberCaptions()
    {
        return this.captions == null ? 0 : this.captions.size();
    }

    public synchronized List<Long> getTimedTextKeys()
    {
        List<Long> keys = new ArrayList<Long>();
        keys.addAll(this.captions.keySet());
        return keys;
    }

    public synchronized void clearTimedText()
    {
        this.captions.clear();
    }

    /**
     * add timedtextamf to caption cache
     *
     * @param text - a caption
     */
    public synchronized void addTimedText(TimedTextAMF text)
    {
        if (text != null)
        {
            captions.put(text.getStartTime(), text);
        }
    }

    /**
     * Returns a copied list of caption entries ordered by start timecode between the timecoode specified
     *
     * @param timecodeStart start time
     * @param timecodeEnd end time
     * @return List of timedtextamf instances
     */
    public synchronized List<TimedTextAMF> getTimedText(long timecodeStart, long timecodeEnd)
    {
        TreeMap<Long, TimedTextAMF> map = TreeMapUtils.subMapCopy(captions, timecodeStart, true, timecodeEnd, true);
        return new ArrayList<TimedTextAMF>(map.values());
    }

    /**
     * returns a list of all caption entries.
     *
     * @return - List of TimedTextAMF objects
     */
    public synchronized List<TimedTextAMF> getTimedText()
    {
        return new ArrayList<TimedTextAMF>(this.captions.values());
    }

    /**
     * get the timedtext entry by seeking it by start timecode
     *
     * @param timecode
     * @return timedtext entry or null if no match on key was found
     */
    public synchronized TimedTextAMF getTimedText(long timecode)
    {
        if (captions != null && !captions.isEmpty())
        {
            return captions.get(timecode);
        }
        return null;
    }

    public synchronized void removeTimedText(long timecode)
    {
        this.captions.remove(timecode);
    }

    public synchronized void addTimedText(Collection<TimedTextAMF> textRendition)
    {
        if (textRendition == null)
        {
            return;
        }

        for (TimedTextAMF timedTextAMF : textRendition)
        {
            addTimedText(timedTextAMF);
        }
    }

    /**
     * Gets the geneartion sample number for a given timecode
     * @param timecode - the timeline place of the caption
     * @return the tick corresponding to the generation sample
     */
    public synchronized long timecodeToSample(long timecode)
    {
        long tick = -1;
        if (sampleTimeMap == null)
        {
            this.indexTimeToSample();
        }

        if (sampleTimeMap != null)
        {
            Long sampletime = null;
            SortedMap<Long, Long> headMap = sampleTimeMap.headMapByTime(timecode);
            if (headMap.size() > 0)
            {
                sampletime = headMap.get(headMap.lastKey());
            }

            if (sampletime == null)
            {
                Long maxTime = sampleTimeMap.lastTime();
                if (maxTime != null && maxTime > timecode)
                {
                    sampletime = maxTime;
                }
            }

            if (sampletime != null)
            {
                tick = (long) sampletime;
            }
        }

        return tick;
    }

    /**
     * builds up cache map of sampletimemap.
     *
     */
    public synchronized void indexTimeToSample()
    {
        if (captions != null && !captions.isEmpty())
        {
            long samplecount = 0;
            sampleTimeMap = new SampleTimeBiMap<Long, Long>();
            for (TimedTextAMF textAMF : captions.values())
            {
                sampleTimeMap.put(samplecount, textAMF.getStartTime());
                samplecount++;
            }
        }
    }

    /**
     * Given a sample # return the start time
     *
     * @param sample - a sample number
     * @return tick - a media tick in time scale for the given sample
     */
    public synchronized long sampleToTimecode(long sample)
    {
        long tick = -1;
        if (sampleTimeMap == null)
        {
            indexTimeToSample();
        }

        if (sampleTimeMap != null)
        {
            Long time = sampleTimeMap.getTime(sample);
            if (time != null)
            {
                tick = (long) time;
            }
        }

        return tick;
    }

    /**
     * Given a sample number returns the size of the text
     *
     * @param sample number to find size for
     * @return numberOfBytes in sample
     */
    public synchronized long sampleToSize(long sample)
    {
        long size = 0;
        if (sampleTimeMap == null)
        {
            this.indexTimeToSample();
        }

        if (sampleTimeMap != null)
        {
            if (captions != null)
            {
                long tick = sampleToTimecode(sample);
                TimedTextAMF textDurationItem = captions.get(tick);
                if (textDurationItem != null)
                {
                    size = textDurationItem.getSampleSize();
                }
            }
        }

        return size;
    }

    /**
     * The duration of the language rendition, taken as the end time of its last caption
     * @return duration in milliseconds
     *
     */
    public synchronized long getDuration()
    {
        long duration = 0;
        if (this.captions != null && !this.captions.isEmpty())
        {
            Long endKey = this.captions.lastKey();
            TimedTextAMF entry = this.captions.get(endKey);
            if (entry != null)
            {
                duration = entry.getEndTime();
            }
        }

        return duration;
    }

    @Override
    public String toString()
    {
        return String.format(Base64.indexOf(13 * 55, ""), Base64.indexOf(-41 - -59, ""), languageID, trackIndex);
    }
}
