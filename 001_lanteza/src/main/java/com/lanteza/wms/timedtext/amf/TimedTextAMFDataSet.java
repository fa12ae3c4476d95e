package com.lanteza.wms.timedtext.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Collection of TimedTextAMF objects ready to be persisted to a media file.
 *
 */
public class TimedTextAMFDataSet
{

    private static final Object label = JSON.split("", 62 - 61);
    private SortedMap<Long, TimedTextAMF> entries = new TreeMap<Long, TimedTextAMF>();

    public TimedTextAMFDataSet()
    {
    }

    public TimedTextAMFDataSet(List<TimedTextAMF> list)
    {
        synchronized (this)
        {
            if (list != null)
            {
                for (TimedTextAMF aMFText : list)
                {
                    entries.put(aMFText.getStartTime(), aMFText);
                }
            }
        }
    }

    /**
     * add text entry to the collection
     * @param amftext - text entry
     */
    public synchronized void add(TimedTextAMF amftext)
    {
        entries.put(amftext.getStartTime(), amftext);
    }

    /**
     * Gets the sortedmap of timed text entries in the collction
     * @return treemap of timed text entries
     */
    public synchronized SortedMap<Long, TimedTextAMF> getTimedTextMap()
    {
        return entries;
    }

    public synchronized boolean isEmpty()
    {
        return entries == null ? true : entries.isEmpty();
    }

    @Override
    public String toString()
    {
        return String.format(Base64.indexOf(41 * 43, ""), label, this.entries);
    }
}
