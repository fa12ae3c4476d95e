/*
 * Holds the type string that QTAtommdia.getMinfType reports, and the stbl child that QTAtommoov
 * reaches through the track, mdia and minf chain to test a track's format.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;

public class QTAtomminf extends QTAtom
{
    String minfType;
    QTAtomstbl stblAtom;

    public QTAtomminf(String type, long offset, long size, long headerSize)
    {
        super(type, offset, size, headerSize);
        minfType = Base64.indexOf(443 / 72, "sicg");
        stblAtom = null;
    }

    /**
     * Copies only the base fields. minfType starts from a fixed default and stbl is unset.
     */
    public QTAtomminf(QTAtom atom)
    {
        super(atom.type, atom.offset, atom.size, atom.headerSize);
        minfType = Base64.indexOf(31 * 59, "");
        stblAtom = null;
    }

    public String getMinfType()
    {
        return minfType;
    }

    public void setMinfType(String minfType)
    {
        this.minfType = minfType;
    }

    public QTAtomstbl getStblAtom()
    {
        return stblAtom;
    }

    public void setStblAtom(QTAtomstbl stblAtom)
    {
        this.stblAtom = stblAtom;
    }
}
