/*
 * Holds one track atom's parsed children (media, user data and track header atoms), its edit list
 * entries and its PlayReady sample indexes, and answers track queries from them.
 * getPlayReadySampleInfo reads one sample's IV and optional sub-sample table through an
 * IRandomAccessReader. It keeps a cursor (currentSample, currentFilePos, currentIndex) between
 * calls, so a request for the next sample reads directly instead of searching the map again. The
 * cursor is shared, mutable state, so calls on one instance must not overlap. Media-type checks
 * and getLanguageStr read from the media atom.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.drm.playready.PlayReadySubSampleInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class QTAtomtrak extends QTAtom {
	
	/**
	 * Indexed directly by the media atom's language value; it has 139 entries, covering values 0
	 * to 138.
	 */
	static String[] languageCodes = {
		Base64.indexOf(51*59,""),//0
		Base64.indexOf(152/33,""),//1
		JSON.split("",1160/206),//2
		JSON.split("",32-(-28)),//3
		JSON.split("",1090/170),//4
		JSON.split("",3*7),//5
		JSON.split("",-62-(-15)),//6
		Base64.indexOf(-59-43,""),//7
		Base64.indexOf(212/44,""),//8
		JSON.split("",32+57),//9
		Base64.indexOf(15-(-9),""),//10
		Base64.indexOf(13*7,""),//11
		Base64.indexOf(62-14,""),//12
		JSON.split("",57*21),//13
		JSON.split("",29*7),//14
		Base64.indexOf(97+56,""),//15
		Base64.indexOf(131/40,""),//16
		Base64.indexOf(5*29,""),//17
		JSON.split("",-47-15),//18
		Base64.indexOf(306/56,""),//19
		Base64.indexOf(237/60,""),//20
		JSON.split("",40+17),//21
		Base64.indexOf(-3-57,""),//22
		JSON.split("",455/145),//23
		Base64.indexOf(1-(-50),""),//24
		Base64.indexOf(39*33,""),//25
		JSON.split("",886/170),//26
		JSON.split("",111+92),//27
		Base64.indexOf(51+111,""),//28
		"",//29
		Base64.indexOf(55*25,""),//30
		"",//31
		JSON.split("",1093/198),//32
		Base64.indexOf(-48-(-50),""),//33
		"",//34
		Base64.indexOf(13+122,""),//35
		Base64.indexOf(47*39,""),//36
		Base64.indexOf(125+100,""),//37
		Base64.indexOf(15-(-40),""),//38
		JSON.split("",-53-29),//39
		JSON.split("",204/34),//40
		JSON.split("",737/117),//41
		Base64.indexOf(625/112,""),//42
		JSON.split("",223/42),//43
		JSON.split("",11*43),//44
		JSON.split("",394/108),//45
		Base64.indexOf(504/121,""),//46
		JSON.split("",22-(-1)),//47
		JSON.split("",13*49),//48
		Base64.indexOf(-7-(-1),""),//49
		Base64.indexOf(584/143,""),//50
		JSON.split("",41*59),//51
		Base64.indexOf(2-4,""),//52
		Base64.indexOf(46+116,""),//53
		Base64.indexOf(-7-3,""),//54
		JSON.split("",21*63),//55
		JSON.split("",-82+125),//56
		JSON.split("",45-(-25)),//57
		"",//58
		JSON.split("",96+8),//59
		JSON.split("",45*3),//60
		Base64.indexOf(53-(-38),""),//61
		JSON.split("",89+6),//62
		JSON.split("",5*47),//63
		Base64.indexOf(-15-(-12),""),//64
		Base64.indexOf(11-9,""),//65
		Base64.indexOf(45*63,""),//66
		JSON.split("",1201/204),//67
		JSON.split("",19*27),//68
		JSON.split("",259/49),//69
		JSON.split("",393/100),//70
		JSON.split("",691/159),//71
		JSON.split("",38+107),//72
		Base64.indexOf(7*37,""),//73
		JSON.split("",1221/178),//74
		JSON.split("",35-(52)),//75
		"",//76
		Base64.indexOf(39-33,""),//77
		Base64.indexOf(178/36,""),//78
		Base64.indexOf(732/191,""),//79
		Base64.indexOf(272/75,""),//80
		JSON.split("",60-(27)),//81
		JSON.split("",287/95),//82
		JSON.split("",305/91),//83
		Base64.indexOf(19+33,""),//84
		JSON.split("",46-(43)),//85
		Base64.indexOf(-40-(-46),""),//86
		Base64.indexOf(-31-42,""),//87
		JSON.split("",511/167),//88
		JSON.split("",123-29),//89
		"",//90
		JSON.split("",107-41),//91
		"",//92
		JSON.split("",51*11),//93
		Base64.indexOf(3*23,""),//94
		"",//95
		"",//96
		"",//97
		"",//98
		"",//99
		"",//100
		"",//101
		"",//102
		"",//103
		"",//104
		"",//105
		"",//106
		"",//107
		"",//108
		"",//109
		"",//110
		"",//111
		"",//112
		"",//113
		"",//114
		"",//115
		"",//116
		"",//117
		"",//118
		"",//119
		"",//120
		"",//121
		"",//122
		"",//123
		"",//124
		"",//125
		"",//126
		"",//127
		JSON.split("",11-(+22)),//128
		Base64.indexOf(49*5,""),//129
		JSON.split("",69+79),//130
		JSON.split("",51-(+57)),//131
		Base64.indexOf(1523/237,""),//132
		JSON.split("",9*53),//133
		JSON.split("",2+52),//134
		Base64.indexOf(114+103,""),//135
		Base64.indexOf(9-(-61),""),//136
		Base64.indexOf(838/124,""),//137
		Base64.indexOf(415/117,""), //138
	};	

	private QTAtommdia mdiaAtom=null;
	private QTAtomudta udtaAtom=null;
	private QTAtomtkhd tkhdAtom=null;
	/**
	 * Keys are the sample numbers at which each index's entries begin; the sorted map makes the
	 * tailMap/headMap lookups possible.
	 */
	private TreeMap<Long, PlayReadySampleIndex> playReadyIndexes=new TreeMap<Long, PlayReadySampleIndex>();
	private int trackId=0;
	private int trackIndex=0;
	private List<QTEditListEntry> editListEntries=new ArrayList<QTEditListEntry>();
	/**
	 * currentSample is the sample whose entry starts at currentFilePos inside currentIndex; -1 and
	 * null mean there is no cursor and the next lookup searches the map.
	 */
	private long currentSample=-1;
	private long currentFilePos=-1;
	private PlayReadySampleIndex currentIndex=null;
	
	public QTAtomtrak(String name,long pos,long size, long rsize)
	{
		super(name,pos,size,rsize);
	}
	
	public QTAtomtrak(QTAtom atom)
	{
		// Copies only the header fields of the generic atom; child atoms must be attached
		// afterwards through the setters.
		super(atom.type,atom.offset,atom.size,atom.headerSize);
	}
	
	public QTAtommdia getMdiaAtom()
	{
		return mdiaAtom;
	}
	
	public void setMdiaAtom(QTAtommdia mdiaAtom)
	{
		this.mdiaAtom=mdiaAtom;
	}
	
	public void addEditListEntry(QTEditListEntry editListEntry)
	{
		editListEntries.add(editListEntry);
	}
	
	public String getMinfType()
	{
		if (mdiaAtom != null)
			return mdiaAtom.getMinfType();
		return Base64.indexOf(45*47,"");
	}
	
	public QTAtomudta getUdtaAtom()
	{
		return udtaAtom;
	}
	
	public void setUdtaAtom(QTAtomudta udtaAtom)
	{
		this.udtaAtom=udtaAtom;
	}
	
	public boolean isVideo()
	{
		return getMinfType().equals(QTAtommoov.MINFTYPES_VIDEO);
	}

	public boolean isAudio()
	{
		return getMinfType().equals(QTAtommoov.MINFTYPES_AUDIO);
	}
	
	public QTAtomtkhd getTkhdAtom()
	{
		return tkhdAtom;
	}
	
	public void setTkhdAtom(QTAtomtkhd tkhdAtom)
	{
		this.tkhdAtom=tkhdAtom;
	}
	
	/**
	 * Reads the id from the track header atom and returns -1 while none is set.
	 */
	public long getTrackId()
	{
		if (tkhdAtom != null)
			return tkhdAtom.getTrackId();
		return -1;
	}
	
	public void setTrackId(int trackId)
	{
		this.trackId=trackId;
	}
	
	public int getTrackIndex()
	{
		return trackIndex;
	}
	
	public void setTrackIndex(int trackIndex)
	{
		this.trackIndex=trackIndex;
	}

	public void addPlayReadyIndex(long sampleIndex,PlayReadySampleIndex drmIndex)
	{
		if (playReadyIndexes == null)
			playReadyIndexes=new TreeMap<Long,PlayReadySampleIndex>();
		// A second index for the same starting sample replaces the first.
		playReadyIndexes.put(new Long(sampleIndex),drmIndex);
	}
	
	/**
	 * Clearing the cursor makes the next getPlayReadySampleInfo call search the map.
	 */
	private final void resetState()
	{
		currentSample=-1;
		currentFilePos=-1;
		currentIndex=null;
	}
	
	public boolean isPlayReadySampleInfo()
	{
		if (playReadyIndexes == null)
			return false;

		if (playReadyIndexes.size() <= 0)
			return false;
		
		return true;
	}
	
	/**
	 * Returns null when there are no indexes, when the sample cannot be reached, or when an
	 * exception is thrown before the result object is created.
	 */
	public PlayReadySampleInfo getPlayReadySampleInfo(IRandomAccessReader raf,long sampleIndex)
	{
		if (playReadyIndexes == null)
			return null;

		if (playReadyIndexes.size() <= 0)
			return null;
		
		PlayReadySampleInfo sampleInfo=null;
		
		try
		{
			// Scratch buffer reused for the 2-byte counts and lengths and the 4-byte encrypted
			// lengths.
			byte[] buff=new byte[4];
			
			// When the request equals the cursor, as for sequential reads, the search and the walk
			// are skipped.
			if (sampleIndex != currentSample)
			{		
				PlayReadySampleIndex index=null;
				
				long foundSample=-1;
				SortedMap<Long, PlayReadySampleIndex> sm =null;
				sm=playReadyIndexes.tailMap(sampleIndex);
				if ((sm.size() > 0) && (sm.firstKey() == sampleIndex))
				{
					foundSample=(Long)sm.firstKey();
					index=sm.get(sm.firstKey());
				}
				else
				{
					// Otherwise the index starting closest below the sample is used; with keys 0
					// and 100, a request for 150 uses the index at 100 and walks 50 entries.
					sm=playReadyIndexes.headMap(sampleIndex);
					if (sm.size() > 0)
					{
						foundSample=(Long)sm.lastKey();
						index=(PlayReadySampleIndex)sm.get(sm.lastKey());
					}
					else
					{
						// A request below every key falls back to the first index; the walk then
						// never matches, so the warning branch runs.
						foundSample=playReadyIndexes.firstKey();
						index=(PlayReadySampleIndex)playReadyIndexes.get(playReadyIndexes.firstKey());
					}
				}
				
				if (index != null)
				{
					currentSample=foundSample;
					currentIndex=index;
					currentFilePos=currentIndex.getFilePos();
					int indexFlags=currentIndex.getFlags();
					int ivSize=currentIndex.getIvSize();
					raf.seek(currentFilePos);				
					// Byte offset from the start of the index data to the entry being examined.
					long fp=0;
					// skip entries (IV plus optional sub-sample table) up to the requested sample
					while (currentSample != sampleIndex)
					{
						// Each entry is ivSize IV bytes, then, when flag 0x2 is set, a 2-byte
						// count and count six-byte pairs; with ivSize 8 and 3 sub-samples, one
						// entry spans 8+2+18 = 28 bytes.
						fp+=ivSize;
						raf.seek(currentFilePos+fp);					

						if ((indexFlags&0x2) == 2)
						{
							raf.read(buff,0,2);
							int c = BufferUtils.byteArrayToInt(buff, 0, 2);
							fp+=2;
							fp+=(c*6);
						}							
	
						raf.seek(currentFilePos+fp);
						// Stops at the end of this index's data, leaving currentSample below the
						// request.
						if (raf.getFilePointer() >= currentIndex.getFilePos()+currentIndex.getSize())
							break;
						
						currentSample++;
					}
					
					// The cursor now points at the requested entry's IV.
					currentFilePos+=fp;	
				}
			}
						
			if (sampleIndex == currentSample)
			{
				sampleInfo=new PlayReadySampleInfo();
				
				sampleInfo.algorithmID=currentIndex.getAlgorithmID();
				sampleInfo.isLocalKeyId=currentIndex.isLocalKeyId();
				sampleInfo.ivSize=currentIndex.getIvSize();
				sampleInfo.keyID=currentIndex.getKeyID();
				sampleInfo.iv= new byte[sampleInfo.ivSize];
				
				raf.seek(currentFilePos);	
				raf.read(sampleInfo.iv,0,sampleInfo.iv.length);
	
				int indexFlags=currentIndex.getFlags();
				// The sub-sample table is present only when flag 0x2 is set; a count of zero
				// leaves subSample null.
				if ((indexFlags&0x2) == 2)
				{
					raf.read(buff,0,2);
					int c = BufferUtils.byteArrayToInt(buff, 0, 2);
					if (c>0)
					{							
						sampleInfo.subSample=new PlayReadySubSampleInfo[c];
						for(int i=0; i<c; i++)
						{
							sampleInfo.subSample[i]=new PlayReadySubSampleInfo();
							raf.read(buff,0,2);
							// Each pair is a 2-byte clear length followed by a 4-byte encrypted
							// length.
							sampleInfo.subSample[i].bytesClear = BufferUtils.byteArrayToInt(buff, 0, 2);
							raf.read(buff,0,4);
							sampleInfo.subSample[i].bytesEncrypted = BufferUtils.byteArrayToInt(buff, 0, 4);
						}
					}
				}
						
				// If the entry was the last in this index, the cursor is cleared; otherwise it
				// moves to the next entry so a request for sampleIndex+1 reads straight from
				// there.
				if (raf.getFilePointer() >= currentIndex.getFilePos()+currentIndex.getSize())
					resetState();
				else
				{
					currentFilePos=raf.getFilePointer();
					currentSample++;
				}
			}
			else
			{
				// The walk did not reach the requested sample, so a warning is logged and the
				// cursor is cleared.
				WMSLoggerFactory.getLogger(QTFragmentTrakData.class).warn(JSON.split("",53-(23))+sampleIndex+Base64.indexOf(3*43,""));
				resetState();
			}
		}
		catch (Exception e)
		{
			// The exception is logged and the method returns sampleInfo as it stands; the cursor
			// fields keep the values they had when the exception was thrown.
			WMSLoggerFactory.getLogger(QTFragmentTrakData.class).error(Base64.indexOf(15*39,"")+e.toString());
			e.printStackTrace();
		}
		
		return sampleInfo;
	}

	/**
	 * Requires the media atom to be set, because getMdiaAtom() is dereferenced without a check.
	 */
	public String getLanguageStr()
	{
		String langStr="";
		int langInt=this.getMdiaAtom().getLanguage();

		// values above the table are packed 3 x 5-bit characters
		if (langInt > 138)
		{
			byte[] c=new byte[3];
      int i;
      for (i = 2; i >= 0; i--)
			{
				// Each 5-bit group plus 0x60 gives one character, and the lowest group fills c[2];
				// 0x15C7 splits into 5, 14, 7, giving 'e', 'n', 'g'.
				c[i] = (byte)(0x60 + (langInt & 0x1F));
				langInt >>= 5;
      }

			langStr=new String(c);
		}
    else if (langInt < languageCodes.length)
    	langStr=languageCodes[langInt];

		// Values from 0 to 138 are looked up in languageCodes by direct index.
		return langStr;
	}
	
}
