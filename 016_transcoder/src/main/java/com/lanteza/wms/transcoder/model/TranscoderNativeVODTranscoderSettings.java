package com.lanteza.wms.transcoder.model;

// Settings object handed to the native TranscoderSessionNative.vodTranscodeFrames call; no Java caller sets members on it.
public class TranscoderNativeVODTranscoderSettings
{
}
