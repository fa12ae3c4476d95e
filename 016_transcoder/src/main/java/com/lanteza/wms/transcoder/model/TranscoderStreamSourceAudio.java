/*
 * Audio source type that adds nothing to the shared source base: a parent stream and a log-stop
 * flag.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderStreamSourceAudio extends TranscoderStreamSourceBase
{
}
