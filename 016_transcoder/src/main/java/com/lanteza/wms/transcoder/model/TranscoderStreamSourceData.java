/*
 * Data source type with no members beyond those inherited from the source base.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderStreamSourceData extends TranscoderStreamSourceBase
{
}
