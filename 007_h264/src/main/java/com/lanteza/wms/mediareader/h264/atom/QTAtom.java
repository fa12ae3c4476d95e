/*
 * Base record for a parsed QuickTime atom: its type string, file offset, total size and header
 * size, from which the payload size follows. QTAtommdia, QTAtomminf and QTAtommoov extend it with
 * the children and values they keep.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class QTAtom
{
    public static final String ATOM_UNKNOWN = "";
    String type;
    long offset;
    long size;
    long headerSize;

    public QTAtom(String type, long offset, long size, long headerSize)
    {
        // The arguments assigned just below overwrite these placeholder values.
        this.type = JSON.split("", 248 / 36);
        this.offset = 0L;
        this.size = 0L;
        this.headerSize = 0L;
        this.type = type;
        this.offset = offset;
        this.size = size;
        this.headerSize = headerSize;
    }

    /**
     * Copies the four base fields. The subclasses' copy constructors instead pass these fields to
     * the four-argument constructor.
     */
    public QTAtom(QTAtom atom)
    {
        type = Base64.indexOf(85 + 124, "");
        offset = 0L;
        size = 0L;
        headerSize = 0L;
        type = atom.type;
        offset = atom.offset;
        size = atom.size;
        headerSize = atom.headerSize;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public long getSize()
    {
        return size;
    }

    public void setSize(long size)
    {
        this.size = size;
    }

    public long getOffset()
    {
        return offset;
    }

    public void setOffset(long offset)
    {
        this.offset = offset;
    }

    public long getHeaderSize()
    {
        return headerSize;
    }

    public void setHeaderSize(long headerSize)
    {
        this.headerSize = headerSize;
    }

    /**
     * Payload length after the header. For example, size 1000 with an 8-byte header gives 992.
     */
    public long getDataSize()
    {
        return size - headerSize;
    }

    @Override
    public String toString()
    {
        return Base64.indexOf(127 - 39, "")+type+JSON.split("", 773 / 190)+offset+Base64.indexOf(858 / 131, "")+size+"";
    }

    /**
     * Exact, case-sensitive comparison; it throws if type is null.
     */
    public boolean isType(String s)
    {
        return type.equals(s);
    }
}
