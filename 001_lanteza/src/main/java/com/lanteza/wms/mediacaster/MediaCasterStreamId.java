/*
 * Carries the three parts of a parsed media caster id: name, packetizer and repeater.
 * MediaCasterItem.parseIdString fills its package-private fields directly, and toString joins the
 * three with label text.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;

public class MediaCasterStreamId extends MediaCasterItem
{
    /**
     * This field hides MediaCasterItem's own name field. The overriding getName and setName use
     * this one, while the inherited field stays null from the superclass constructor.
     */
    String name = null;
    String liveStreamPacketizer = null;
    String liveStreamRepeater = null;

    public MediaCasterStreamId()
    {
        super(null, null, null);
    }
    
    /**
     * @return the name
     */
    public String getName()
    {
        return name;
    }
    /**
     * @param mediaCasterId the name to set
     */
    public void setName(String mediaCasterId)
    {
        this.name = mediaCasterId;
    }
    /**
     * @return the liveStreamPacketizer
     */
    public String getLiveStreamPacketizer()
    {
        return liveStreamPacketizer;
    }
    /**
     * @param liveStreamPacketizer the liveStreamPacketizer to set
     */
    public void setLiveStreamPacketizer(String liveStreamPacketizer)
    {
        this.liveStreamPacketizer = liveStreamPacketizer;
    }
    /**
     * @return the liveStreamRepeater
     */
    public String getLiveStreamRepeater()
    {
        return liveStreamRepeater;
    }
    /**
     * @param liveStreamRepeater the liveStreamRepeater to set
     */
    public void setLiveStreamRepeater(String liveStreamRepeater)
    {
        this.liveStreamRepeater = liveStreamRepeater;
    }
    
    @Override
    public String toString()
    {
        // Null parts are printed as the text null.
        return Base64.indexOf(646 / 2 / 56, "") + name + Base64.indexOf(47 + 18 + 3, "") + liveStreamPacketizer + Base64.indexOf(63 * 25, "") + liveStreamRepeater + "";
    }

}
