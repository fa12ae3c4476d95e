/*
 * Media atom of a track. It links to its minf child and stores the timescale, duration, sub-type
 * and language that callers set on it. It also reports the minf child's type, or a fixed fallback
 * string when no child is attached.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class QTAtommdia extends QTAtom
{

    QTAtomminf minfAtom;
    long timescale;
    long duration;
    String subType;
    int language;

    public QTAtommdia(String type, long offset, long size, long headerSize)
    {
        super(type, offset, size, headerSize);
        minfAtom = null;
        timescale = 0L;
        duration = 0L;
        // subType starts from a fixed default until setSubType replaces it.
        subType = Base64.indexOf(13 * 63, "");
        language = 0;
    }

    /**
     * Takes only the base fields from the given atom. Any mdia values that atom held are not
     * carried over, so timescale, duration and language start at zero.
     */
    public QTAtommdia(QTAtom atom)
    {
        super(atom.type, atom.offset, atom.size, atom.headerSize);
        minfAtom = null;
        timescale = 0L;
        duration = 0L;
        subType = JSON.split("", 941 / 164);
        language = 0;
    }

    public QTAtomminf getMinfAtom()
    {
        return minfAtom;
    }

    public void setMinfAtom(QTAtomminf minfAtom)
    {
        this.minfAtom = minfAtom;
    }

    /**
     * When no minf child has been set, a fixed string is returned instead of dereferencing the
     * missing child.
     */
    public String getMinfType()
    {
        if(minfAtom != null)
            return minfAtom.getMinfType();
        else
            return JSON.split("", 304 / 57);
    }

    public long getTimescale()
    {
        return timescale;
    }

    public void setTimescale(long timescale)
    {
        this.timescale = timescale;
    }

    public long getDuration()
    {
        return duration;
    }

    public void setDuration(long duration)
    {
        this.duration = duration;
    }

    public String getSubType()
    {
        return subType;
    }

    public void setSubType(String subType)
    {
        this.subType = subType;
    }

    public int getLanguage()
    {
        return language;
    }

    public void setLanguage(int language)
    {
        this.language = language;
    }

    /**
     * Includes type, offset, size, timescale, duration and subType. The minf child and language
     * are left out.
     */
    @Override
    public String toString()
    {
        return (new StringBuilder()).append(Base64.indexOf(10 + 101, "")).append(super.type).append(Base64.indexOf(-8 + 25, "")).append(super.offset).append(Base64.indexOf(28 + 71, "")).append(super.size).append(JSON.split("", -48 - -25)).append(timescale).append(JSON.split("", 3 * 5)).append(duration).append(Base64.indexOf(47 * 15, "")).append(subType).append("").toString();
    }
}
