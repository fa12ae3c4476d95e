package com.lanteza.wms.mediacaster.rtp;

/**
 * The side that asked a session description provider for a session description (the RTP media caster).
 */
public interface IRTPSessionDescriptionSessionHandler
{
}
