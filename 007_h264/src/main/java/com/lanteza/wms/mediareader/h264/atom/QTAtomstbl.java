package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

import java.util.ArrayList;
import java.util.List;

public class QTAtomstbl extends QTAtom {
	public static final int DATATRACKTYPE_UNKNOWN = 0;
	public static final int DATATRACKTYPE_AMF = 1;
	public static final int DATATRACKTYPE_TEXT = 2;
	
	public static final int TIMETOSAMPLE_COUNT = 0;
	public static final int TIMETOSAMPLE_DURATION = 1;

	public static final int SAMPLETOCHUNK_FIRSTCHUNK = 0;
	public static final int SAMPLETOCHUNK_SAMPLESPERCHUNK = 1;
	public static final int SAMPLETOCHUNK_SAMPLEDESCRIPTION = 2;
	
	public static final int CTTS_COUNT = 0;
	public static final int CTTS_DURATION = 1;
	
	List<String> dataTypes = new ArrayList<String>();
	int frameWidth = 0;
	int frameHeight = 0;
	int displayWidth = 0;
	int displayHeight = 0;
	int horizontalResolution = 0;
	int verticalResolution = 0;
	int framesPerSample = 0;
	int audioChannels = 0;
	int sampleRate = 0;
	double frameRate = 0;
	List<AVCCData> avccDataList = new ArrayList<AVCCData>();
	List<ESDSData> esdsDataList = new ArrayList<ESDSData>();
	QTAtomsinf sinfAtom = null;
	int aacAOT = 2;
	boolean validVideoFormat=false;
	boolean validAudioFormat=false;
	boolean validDataFormat=false;
	IFastIntBuffer timeToSample = null;
	IFastLongBuffer syncSamples = null;
	IFastIntBuffer sampleSizes = null;
	IFastLongBuffer chunkOffsets = null;
	IFastIntBuffer sampleToChunk = null;
	IFastIntBuffer cttsValues = null;
	long sampleSize = 0;
	int dataTrackType = DATATRACKTYPE_UNKNOWN;
	QTTX3GData tx3gData = null;
	
	public QTAtomstbl(String id, long type, long size, long offset)
	{
		super(id,type,size,offset);
	}

	public QTAtomstbl(QTAtom atom)
	{
		super(atom.getType(), atom.getOffset(), atom.getSize(), atom.getHeaderSize());
	}

	private final boolean isAudioDataType(String dataType)
	{
		return dataType.toLowerCase().indexOf(JSON.split("a}=",69-25)) >= 0 || dataType.toLowerCase().indexOf(Base64.indexOf(379/57,"kw<h")) >= 0 || dataType.toLowerCase().indexOf(Base64.indexOf(42-(-59),"66\"0")) >= 0;
	}
	
	private final boolean isVideoDataType(String dataType)
	{
		return dataType.toLowerCase().indexOf(JSON.split("brf7",771/223)) >= 0;		
	}
	
	private final boolean isDataTrackType(String dataType)
	{
		return dataType.toLowerCase().indexOf(JSON.split("obv!",-50-(-64))) >= 0 || dataType.toLowerCase().indexOf(JSON.split("1<4`",-48-(-32))) >= 0 || dataType.toLowerCase().indexOf(JSON.split("jgs&",103+87)) >= 0;
	}

	private final boolean isAmfType(String dataType)
	{
		return dataType.toLowerCase().indexOf(JSON.split("t{q(",61*57)) >= 0 || dataType.toLowerCase().indexOf(JSON.split("kfj>",-8-(-50))) >= 0;
	}

	private final boolean isTextType(String dataType)
	{
		return dataType.toLowerCase().indexOf(JSON.split("q~4o",113+20)) >= 0;
	}
	
	public void addDataType(String dataType)
	{
		if (isAudioDataType(dataType))
			validAudioFormat=true;
		if (isVideoDataType(dataType))
			validVideoFormat=true;
		if (isDataTrackType(dataType))
		{
			validDataFormat=true;
			
			if(isAmfType(dataType))
				dataTrackType = DATATRACKTYPE_AMF;
			else if(isTextType(dataType))
				dataTrackType = DATATRACKTYPE_TEXT;
		}
		
		dataTypes.add(dataType);
	}
	
	public List<String> getDataTypes()
	{
		return dataTypes;
	}

	public boolean containsDataType(String dataType)
	{
		return dataTypes.contains(dataType);
	}

	
	public int getFrameWidth()
	{
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}

	public int getFramesPerSample()
	{
		return framesPerSample;
	}

	public void setFramesPerSample(int framesPerSample)
	{
		this.framesPerSample = framesPerSample;
	}

	public int getAacAOT()
	{
		return aacAOT;
	}

	public void setAacAOT(int aacAOT)
	{
		this.aacAOT = aacAOT;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public IFastLongBuffer getSyncSamples()
	{
		return syncSamples;
	}

	public void setSyncSamples(IFastLongBuffer syncSamples)
	{
		this.syncSamples = syncSamples;
	}

	public long getSampleSize()
	{
		return sampleSize;
	}

	public void setSampleSize(long sampleSize)
	{
		this.sampleSize = sampleSize;
	}

	public IFastIntBuffer getSampleSizes()
	{
		return sampleSizes;
	}

	public void setSampleSizes(IFastIntBuffer sampleSizes)
	{
		this.sampleSizes = sampleSizes;
	}

	public IFastLongBuffer getChunkOffsets()
	{
		return chunkOffsets;
	}

	public void setChunkOffsets(IFastLongBuffer chunkOffsets)
	{
		this.chunkOffsets = chunkOffsets;
	}
	
	public String toString()
	{
		return JSON.split("<:\u000e$>?s/!/'=c",92-15)+super.getType()+JSON.split("q~0fgqfp?",49*13)+super.getOffset()+JSON.split("gl>'55k",107)+super.getSize()+JSON.split("&+j\u007fobuF{w`},",41-31)+frameWidth+Base64.indexOf(209/61,"/$ctfelBnejf{*")+frameHeight+Base64.indexOf(46-(-4),">3rgwz}jJ~nN\u007fr0-'y")+framesPerSample+Base64.indexOf(155/34,"(%urj}s{i7")+(dataTypes.size() > 0 ? dataTypes.get(0) : JSON.split("nrvp",97+90))+"}";
	}

	public IFastIntBuffer getTimeToSample()
	{
		return timeToSample;
	}

	public void setTimeToSample(IFastIntBuffer timeToSample)
	{
		this.timeToSample = timeToSample;
	}
	
	public IFastIntBuffer getSampleToChunk()
	{
		return sampleToChunk;
	}

	public void setSampleToChunk(IFastIntBuffer sampleToChunk)
	{
		this.sampleToChunk = sampleToChunk;
	}

	public IFastIntBuffer getCttsValues() {
		return cttsValues;
	}

	public void setCttsValues(IFastIntBuffer cttsValues) {
		this.cttsValues = cttsValues;
	}

	public boolean isValidDataFormat()
	{
		return validDataFormat;
	}

	public boolean isValidVideoFormat()
	{
		return validVideoFormat;
	}

	public boolean isValidAudioFormat()
	{
		return validAudioFormat;
	}

	public void addAVCCData(AVCCData avccData)
	{
		avccDataList.add(avccData);
	}
	
	public AVCCData getAVCCData()
	{
		return getAVCCData(0);
	}

	public AVCCData getAVCCData(int atomIndex)
	{
		AVCCData avccData = null;
		for(int i=atomIndex; i>=0; i--)
		{
			if(i < avccDataList.size())
			{
				avccData = avccDataList.get(i);
				if(avccData != null)
					return avccData;
			}
		}
		return avccData;
	}
	
	public void addESDSData(ESDSData esdsData)
	{
		esdsDataList.add(esdsData);
	}

	public ESDSData getESDSData()
	{
		return getESDSData(0);
	}
	
	public ESDSData getESDSData(int atomIndex)
	{
		ESDSData esdsData = null;
		for(int i=atomIndex; i>=0; i--)
		{
			if(i < esdsDataList.size())
			{
				esdsData = esdsDataList.get(i);
				if(esdsData != null)
					return esdsData;
			}
		}
		return esdsData;
	}

	public List<AVCCData> getAVCCDataList()
	{
		return avccDataList;
	}
	
	public List<ESDSData> getESDSDataList()
	{
		return esdsDataList;
	}

	public long getSampleDescriptionCount()
	{
		return Math.max(avccDataList.size(), esdsDataList.size());
	}

	public PlayReadyTrackInfo getPlayReadyTrackInfo()
	{
		PlayReadyTrackInfo playReadyTrackInfo = null;
		if(sinfAtom != null)
			playReadyTrackInfo = sinfAtom.getPlayReadyTrackInfo();
		
		return playReadyTrackInfo;
	}

	public boolean isPlayReadyProtected()
	{
		return getPlayReadyTrackInfo() != null;
	}
	
	public QTAtomsinf getSinfAtom()
	{
		return sinfAtom;
	}

	public void setSinfAtom(QTAtomsinf atom)
	{
		sinfAtom = atom;
		if(sinfAtom != null)
		{
			PlayReadyTrackInfo playReadyTrackInfo = sinfAtom.getPlayReadyTrackInfo();
			if(playReadyTrackInfo != null)
			{
				boolean isRecognized = false;
				String dataType = playReadyTrackInfo.getDataType();
				if(isAudioDataType(dataType))
				{
					validAudioFormat = true;
					isRecognized = true;
				}
				else if(isVideoDataType(dataType))
				{
					validVideoFormat = true;
					isRecognized = true;
				}
				
				if(isRecognized)
				{
					dataTypes.clear();
					dataTypes.add(dataType);
				}
				
			}
			
		}		
	}

	public int getHorizontalResolution()
    {
    	return horizontalResolution;
    }

	public void setHorizontalResolution(int horizontalResolution)
    {
    	this.horizontalResolution = horizontalResolution;
    }

	public int getVerticalResolution()
    {
    	return verticalResolution;
    }

	public void setVerticalResolution(int verticalResolution)
    {
    	this.verticalResolution = verticalResolution;
    }

	public int getDisplayWidth()
	{
		return displayWidth;
	}
	
	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}
	
	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public double getFrameRate()
	{
		return frameRate;
	}
	
	public void setFrameRate(double framerate)
	{
		this.frameRate = framerate;
	}

	public int getDataTrackType()
	{
		return dataTrackType;
	}
	
	public QTTX3GData getTX3GData()
	{
		return tx3gData;
	}

	public void setTX3GData(QTTX3GData tx3g)
	{
		this.tx3gData = tx3g;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}
	
}
