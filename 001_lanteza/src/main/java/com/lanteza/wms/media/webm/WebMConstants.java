/*
 * Gathers, as static finals, the constants for WebM (Matroska/EBML) data: track type codes,
 * crop-side indices, timing and size limits, header version values and the element IDs. The only
 * behaviour is idToName, which looks up an element ID in ALLIDS and returns the entry at the same
 * index in ALLNAMES, or a default. The two arrays are therefore read in step and must be kept in
 * matching order. Every field is set once when the class loads, including the ALLNAMES entries,
 * which come from calls into the imported helpers at that moment.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

/**
 * The class has no instance members, so everything is reached statically, as in
 * WebMConstants.idToName(id).
 */
public class WebMConstants
{
	/**
	 * These codes follow the Matroska TrackType numbering: 1 is video, 2 audio and 3 complex. The
	 * values 0x10, 0x11, 0x12 and 0x20 are written here in decimal as 16, 17, 18 and 32, and 0 is
	 * kept for an unknown type.
	 */
	public static final int TRACKTYPE_UNKNOWN = 0;
	public static final int TRACKTYPE_VIDEO = 1;
	public static final int TRACKTYPE_AUDIO = 2;
	public static final int TRACKTYPE_COMPLEX = 3;
	public static final int TRACKTYPE_LOGO = 16;
	public static final int TRACKTYPE_SUBTITLE = 17;
	public static final int TRACKTYPE_BUTTONS = 18;
	public static final int TRACKTYPE_CONTROL = 32;

	public static final String CODECID_VIDEO_VP8 = "";
	public static final String CODECID_AUDIO_VORBIS = "";
	
	public static final String TRACKNAME_VIDEO = "";		
	public static final String TRACKNAME_AUDIO = "";		

	/**
	 * Indices 0 to 3 name the four crop sides in the order bottom, top, left, right, the same
	 * order as the VIDEOPIXELCROPB/T/L/R IDs further down. PIXELCROP_TOTAL is their count, so an
	 * array of that length holds one value per side.
	 */
	public static final int PIXELCROP_BOTTOM = 0;
	public static final int PIXELCROP_TOP = 1;
	public static final int PIXELCROP_LEFT = 2;
	public static final int PIXELCROP_RIGHT = 3;
	public static final int PIXELCROP_TOTAL = 4;
	
	/**
	 * One second expressed in nanoseconds. A nanosecond value divided by this gives seconds, so
	 * 1,500,000,000 / NANOSECONDS is 1 in long arithmetic and 1.5 in floating point.
	 */
	public static final long NANOSECONDS = 1000000000L;
	/**
	 * This value has the low 56 bits set, which is 2^56 − 1 = 72,057,594,037,927,935. It is the
	 * widest size an eight-byte EBML length field can carry: the first byte is all marker (0x01),
	 * leaving seven bytes of 56 value bits. In EBML the all-ones pattern of a given width is
	 * reserved to mean an unknown size.
	 */
	public static final long MAXEBMLGROUPSIZE = 0x00FFFFFFFFFFFFFFL;

	/**
	 * These three numbers pair by name with the header's EBMLVersion, DocTypeVersion and
	 * DocTypeReadVersion elements whose IDs follow. Under EBML rules, a read version of 2 means a
	 * reader must support at least version 2 of the document type to parse the file.
	 */
	public static final long EBML_VERSION = 1L;
	public static final String DOCTYPE_WEBM = "";		
	public static final int DOCTYPE_VERSION = 2;
	public static final int DOCTYPE_READVERSION = 2;

	public static final long[] LENGTH_DESCRIPTOR = {};

	public static final long[] VALUE_MASK = {};

	/**
	 * EBML IDs keep their length-marker bits, so an ID's byte width shows in its leading byte.
	 * 0x1A45DFA3 starts with 0x1A (0001 1010), whose first set bit is the fourth, so it is four
	 * bytes long. 0x4286 starts with 0x42 (0100 0010), giving two bytes, and 0xEC is a single
	 * byte.
	 */
	public static final long EBML_ID_HEADER = 0x1A45DFA3L;
	public static final long EBML_ID_EBMLVERSION = 0x4286L;
	public static final long EBML_ID_EBMLREADVERSION = 0x42F7L;
	public static final long EBML_ID_EBMLMAXIDLENGTH = 0x42F2L;
	public static final long EBML_ID_EBMLMAXSIZELENGTH = 0x42F3L;
	public static final long EBML_ID_DOCTYPE = 0x4282L;
	public static final long EBML_ID_DOCTYPEVERSION = 0x4287L;
	public static final long EBML_ID_DOCTYPEREADVERSION = 0x4285L;
	/**
	 * Void and CRC-32 are global EBML elements that may appear inside any master element; Void
	 * fills reserved space that can be overwritten later.
	 */
	public static final long EBML_ID_VOID = 0xECL;
	public static final long EBML_ID_CRC32 = 0xBFL;
	/**
	 * Segment is the top-level container after the EBML header. The IDs from Info through Chapters
	 * are its direct children, each a four-byte ID whose first byte is 0x1_.
	 */
	public static final long MATROSKA_ID_SEGMENT = 0x18538067L;
	public static final long MATROSKA_ID_INFO = 0x1549A966L;
	public static final long MATROSKA_ID_TRACKS = 0x1654AE6BL;
	public static final long MATROSKA_ID_CUES = 0x1C53BB6BL;
	public static final long MATROSKA_ID_TAGS = 0x1254C367L;
	public static final long MATROSKA_ID_SEEKHEAD = 0x114D9B74L;
	public static final long MATROSKA_ID_ATTACHMENTS = 0x1941A469L;
	public static final long MATROSKA_ID_CLUSTER = 0x1F43B675L;
	public static final long MATROSKA_ID_CHAPTERS = 0x1043A770L;
	/**
	 * TimecodeScale, inside Info, gives the nanoseconds per timestamp tick. With the common value
	 * 1,000,000, a cluster timestamp of 2500 means 2.5 seconds.
	 */
	public static final long MATROSKA_ID_TIMECODESCALE = 0x2AD7B1L;
	public static final long MATROSKA_ID_DURATION = 0x4489L;
	public static final long MATROSKA_ID_TITLE = 0x7BA9L;
	public static final long MATROSKA_ID_WRITINGAPP = 0x5741L;
	public static final long MATROSKA_ID_MUXINGAPP = 0x4D80L;
	public static final long MATROSKA_ID_DATEUTC = 0x4461L;
	public static final long MATROSKA_ID_SEGMENTUID = 0x73A4L;
	/**
	 * The IDs from here to the encoding settings belong inside a TrackEntry. TrackVideo (0xE0) and
	 * TrackAudio (0xE1) are master elements holding the video and audio settings listed below.
	 */
	public static final long MATROSKA_ID_TRACKENTRY = 0xAEL;
	public static final long MATROSKA_ID_TRACKNUMBER = 0xD7L;
	public static final long MATROSKA_ID_TRACKUID = 0x73C5L;
	public static final long MATROSKA_ID_TRACKTYPE = 0x83L;
	public static final long MATROSKA_ID_TRACKAUDIO = 0xE1L;
	public static final long MATROSKA_ID_TRACKVIDEO = 0xE0L;
	public static final long MATROSKA_ID_CODECID = 0x86L;
	public static final long MATROSKA_ID_CODECPRIVATE = 0x63A2L;
	public static final long MATROSKA_ID_CODECNAME = 0x258688L;
	public static final long MATROSKA_ID_CODECINFOURL = 0x3B4040L;
	public static final long MATROSKA_ID_CODECDOWNLOADURL = 0x26B240L;
	public static final long MATROSKA_ID_CODECDECODEALL = 0xAAL;
	public static final long MATROSKA_ID_TRACKNAME = 0x536EL;
	public static final long MATROSKA_ID_TRACKLANGUAGE = 0x22B59CL;
	public static final long MATROSKA_ID_TRACKFLAGENABLED = 0xB9L;
	public static final long MATROSKA_ID_TRACKFLAGDEFAULT = 0x88L;
	public static final long MATROSKA_ID_TRACKFLAGFORCED = 0x55AAL;
	public static final long MATROSKA_ID_TRACKFLAGLACING = 0x9CL;
	public static final long MATROSKA_ID_TRACKMINCACHE = 0x6DE7L;
	public static final long MATROSKA_ID_TRACKMAXCACHE = 0x6DF8L;
	public static final long MATROSKA_ID_TRACKDEFAULTDURATION = 0x23E383L;
	public static final long MATROSKA_ID_TRACKCONTENTENCODINGS = 0x6D80L;
	public static final long MATROSKA_ID_TRACKCONTENTENCODING = 0x6240L;
	public static final long MATROSKA_ID_TRACKTIMECODESCALE = 0x23314FL;
	public static final long MATROSKA_ID_TRACKMAXBLKADDID = 0x55EEL;
	public static final long MATROSKA_ID_VIDEOFRAMERATE = 0x2383E3L;
	public static final long MATROSKA_ID_VIDEODISPLAYWIDTH = 0x54B0L;
	public static final long MATROSKA_ID_VIDEODISPLAYHEIGHT = 0x54BAL;
	/**
	 * Pixel width and height give the coded frame size. The display width and height above give
	 * the size to show it at, after the four crop values are removed.
	 */
	public static final long MATROSKA_ID_VIDEOPIXELWIDTH = 0xB0L;
	public static final long MATROSKA_ID_VIDEOPIXELHEIGHT = 0xBAL;
	public static final long MATROSKA_ID_VIDEOPIXELCROPB = 0x54AAL;
	public static final long MATROSKA_ID_VIDEOPIXELCROPT = 0x54BBL;
	public static final long MATROSKA_ID_VIDEOPIXELCROPL = 0x54CCL;
	public static final long MATROSKA_ID_VIDEOPIXELCROPR = 0x54DDL;
	public static final long MATROSKA_ID_VIDEODISPLAYUNIT = 0x54B2L;
	public static final long MATROSKA_ID_VIDEOFLAGINTERLACED = 0x9AL;
	public static final long MATROSKA_ID_VIDEOSTEREOMODE = 0x53B9L;
	public static final long MATROSKA_ID_VIDEOASPECTRATIO = 0x54B3L;
	public static final long MATROSKA_ID_VIDEOCOLORSPACE = 0x2EB524L;
	public static final long MATROSKA_ID_AUDIOSAMPLINGFREQ = 0xB5L;
	public static final long MATROSKA_ID_AUDIOOUTSAMPLINGFREQ = 0x78B5L;
	public static final long MATROSKA_ID_AUDIOBITDEPTH = 0x6264L;
	public static final long MATROSKA_ID_AUDIOCHANNELS = 0x9FL;
	/**
	 * ContentEncoding children: order, scope and type describe one encoding step, and the
	 * compression master carries its algorithm and settings.
	 */
	public static final long MATROSKA_ID_ENCODINGORDER = 0x5031L;
	public static final long MATROSKA_ID_ENCODINGSCOPE = 0x5032L;
	public static final long MATROSKA_ID_ENCODINGTYPE = 0x5033L;
	public static final long MATROSKA_ID_ENCODINGCOMPRESSION = 0x5034L;
	public static final long MATROSKA_ID_ENCODINGCOMPALGO = 0x4254L;
	public static final long MATROSKA_ID_ENCODINGCOMPSETTINGS = 0x4255L;
	/**
	 * Cue IDs: each PointEntry pairs a CueTime with CueTrackPositions naming a track and the
	 * position of the cluster holding that time, which lets a reader seek without scanning
	 * clusters.
	 */
	public static final long MATROSKA_ID_POINTENTRY = 0xBBL;
	public static final long MATROSKA_ID_CUETIME = 0xB3L;
	public static final long MATROSKA_ID_CUETRACKPOSITION = 0xB7L;
	public static final long MATROSKA_ID_CUETRACK = 0xF7L;
	public static final long MATROSKA_ID_CUECLUSTERPOSITION = 0xF1L;
	public static final long MATROSKA_ID_CUEBLOCKNUMBER = 0x5378L;
	/**
	 * Tag IDs: a Tag holds Targets, saying what it applies to by type or by track, chapter or
	 * attachment UID, plus SimpleTag name and value pairs.
	 */
	public static final long MATROSKA_ID_TAG = 0x7373L;
	public static final long MATROSKA_ID_SIMPLETAG = 0x67C8L;
	public static final long MATROSKA_ID_TAGNAME = 0x45A3L;
	public static final long MATROSKA_ID_TAGSTRING = 0x4487L;
	public static final long MATROSKA_ID_TAGLANG = 0x447AL;
	public static final long MATROSKA_ID_TAGDEFAULT = 0x44B4L;
	public static final long MATROSKA_ID_TAGTARGETS = 0x63C0L;
	public static final long MATROSKA_ID_TAGTARGETS_TYPE = 0x63CAL;
	public static final long MATROSKA_ID_TAGTARGETS_TYPEVALUE = 0x68CAL;
	public static final long MATROSKA_ID_TAGTARGETS_TRACKUID = 0x63C5L;
	public static final long MATROSKA_ID_TAGTARGETS_CHAPTERUID = 0x63C4L;
	public static final long MATROSKA_ID_TAGTARGETS_ATTACHUID = 0x63C6L;
	/**
	 * A SeekEntry holds a SeekID, the ID of a top-level element, and a SeekPosition, its offset
	 * from the start of the Segment's data.
	 */
	public static final long MATROSKA_ID_SEEKENTRY = 0x4DBBL;
	public static final long MATROSKA_ID_SEEKID = 0x53ABL;
	public static final long MATROSKA_ID_SEEKPOSITION = 0x53ACL;
	/**
	 * Cluster children: the timestamp that block times are relative to, and the blocks themselves.
	 * A SimpleBlock (0xA3) carries its flags inline, while a Block (0xA1) sits inside a BlockGroup
	 * next to BlockDuration and BlockReference.
	 */
	public static final long MATROSKA_ID_CLUSTERTIMECODE = 0xE7L;
	public static final long MATROSKA_ID_CLUSTERPOSITION = 0xA7L;
	public static final long MATROSKA_ID_CLUSTERPREVSIZE = 0xABL;
	public static final long MATROSKA_ID_BLOCKGROUP = 0xA0L;
	public static final long MATROSKA_ID_SIMPLEBLOCK = 0xA3L;
	public static final long MATROSKA_ID_BLOCK = 0xA1L;
	public static final long MATROSKA_ID_BLOCKDURATION = 0x9BL;
	public static final long MATROSKA_ID_BLOCKREFERENCE = 0xFBL;
	/**
	 * Attachment IDs describe one embedded file: its description, name, MIME type, bytes and UID.
	 */
	public static final long MATROSKA_ID_ATTACHEDFILE = 0x61A7L;
	public static final long MATROSKA_ID_FILEDESC = 0x467EL;
	public static final long MATROSKA_ID_FILENAME = 0x466EL;
	public static final long MATROSKA_ID_FILEMIMETYPE = 0x4660L;
	public static final long MATROSKA_ID_FILEDATA = 0x465CL;
	public static final long MATROSKA_ID_FILEUID = 0x46AEL;
	/**
	 * Chapter IDs: an EditionEntry groups ChapterAtoms, each with start and end times, flags and
	 * ChapterDisplay strings in a given language.
	 */
	public static final long MATROSKA_ID_EDITIONENTRY = 0x45B9L;
	public static final long MATROSKA_ID_CHAPTERATOM = 0xB6L;
	public static final long MATROSKA_ID_CHAPTERTIMESTART = 0x91L;
	public static final long MATROSKA_ID_CHAPTERTIMEEND = 0x92L;
	public static final long MATROSKA_ID_CHAPTERDISPLAY = 0x80L;
	public static final long MATROSKA_ID_CHAPSTRING = 0x85L;
	public static final long MATROSKA_ID_CHAPLANG =0x437CL;
	public static final long MATROSKA_ID_EDITIONUID = 0x45BCL;
	public static final long MATROSKA_ID_EDITIONFLAGHIDDEN = 0x45BDL;
	public static final long MATROSKA_ID_EDITIONFLAGDEFAULT = 0x45DBL;
	public static final long MATROSKA_ID_EDITIONFLAGORDERED = 0x45DDL;
	public static final long MATROSKA_ID_CHAPTERUID = 0x73C4L;
	public static final long MATROSKA_ID_CHAPTERFLAGHIDDEN = 0x98L;
	public static final long MATROSKA_ID_CHAPTERFLAGENABLED = 0x4598L;
	public static final long MATROSKA_ID_CHAPTERPHYSEQUIV = 0x63C3L;

	/**
	 * idToName takes the index where an id is found in this array and uses it as the index into
	 * ALLNAMES. The two arrays must therefore list matching entries in the same order, and adding
	 * an ID means adding its name at the same position there.
	 */
	public static final long ALLIDS[] = {};

	/**
	 * Each entry is the string returned by a Base64.indexOf or JSON.split call with a constant int
	 * argument, run once during class initialization. If any call throws, initialization fails
	 * with ExceptionInInitializerError and the class cannot be used.
	 */
	public static final String ALLNAMES[] = {Base64.indexOf(85-53,""),
																Base64.indexOf(29*25,""),
																JSON.split("",49*7),
																Base64.indexOf(885/165,""),
																JSON.split("",50+111),
																Base64.indexOf(379/57,""),
																Base64.indexOf(4- -30,""),
																JSON.split("",26+1),
																JSON.split("",897/205),
																Base64.indexOf(531/126,""),
																JSON.split("",71+75),
																JSON.split("",-50- -47),
																JSON.split("",50-30),
																Base64.indexOf(29*35,""),
																Base64.indexOf(713/159,""),
																Base64.indexOf(568/117,""),
																JSON.split("",48-62),
																Base64.indexOf(118+84,""),
																JSON.split("",69+16),
																JSON.split("",25*27),
																JSON.split("",55*47),
																JSON.split("",17+19),
																Base64.indexOf(135/36,""),
																Base64.indexOf(42- -4,""),
																Base64.indexOf(-59- -41,""),
																JSON.split("",54+11),
																Base64.indexOf(5-31,""),
																JSON.split("",18+27),
																Base64.indexOf(23+121,""),
																Base64.indexOf(-54-59,""),
																JSON.split("",-3- -1),
																Base64.indexOf(49-11,""),
																Base64.indexOf(5- -29,""),
																JSON.split("",23*51),
																JSON.split("",85-77),
																JSON.split("",25*13),
																Base64.indexOf(746/128,""),
																JSON.split("",59*59),
																Base64.indexOf(57- -2,""),
																JSON.split("",53-14),
																JSON.split("",79+25),
																JSON.split("",51*55),
																JSON.split("",5+71),
																JSON.split("",5+15),
																Base64.indexOf(63+90,""),
																Base64.indexOf(31*53,""),
																Base64.indexOf(485/87,""),
																Base64.indexOf(7*9,""),
																JSON.split("",-49- -59),
																JSON.split("",168/35),
																Base64.indexOf(-45- -62,""),
																JSON.split("",63*43),
																Base64.indexOf(1016/147,""),
																JSON.split("",27*47),
																JSON.split("",334/74),
																Base64.indexOf(15+105,""),
																Base64.indexOf(26- -43,""),
																JSON.split("",37*15),
																Base64.indexOf(606/132,""),
																JSON.split("",-7- -34),
																JSON.split("",59*53),
																JSON.split("",563/151),
																Base64.indexOf(40+99,""),
																JSON.split("",592/112),
																JSON.split("",50+49),
																JSON.split("",-27- -49),
																JSON.split("",27*9),
																JSON.split("",-51-18),
																Base64.indexOf(23*53,""),
																Base64.indexOf(66+53,""),
																Base64.indexOf(122-119,""),
																JSON.split("",13*15),
																Base64.indexOf(33*57,""),
																JSON.split("",17*45),
																JSON.split("",61+104),
																Base64.indexOf(-33- -15,""),
																Base64.indexOf(16-25,""),
																JSON.split("",-59-58),
																Base64.indexOf(62+10,""),
																Base64.indexOf(113+53,""),
																Base64.indexOf(86+114,""),
																Base64.indexOf(-11- -14,""),
																JSON.split("",990/152),
																Base64.indexOf(23+37,""),
																JSON.split("",-2- -45),
																Base64.indexOf(20+3,""),
																Base64.indexOf(1258/211,""),
																Base64.indexOf(47-28,""),
																Base64.indexOf(49*41,""),
																JSON.split("",1025/247),
																Base64.indexOf(789/234,""),
																Base64.indexOf(47*49,""),
																Base64.indexOf(1422/213,""),
																JSON.split("",-43-51),
																Base64.indexOf(418/134,""),
																Base64.indexOf(27*17,""),
																JSON.split("",-1- -57),
																Base64.indexOf(94+51,""),
																Base64.indexOf(-40- -62,""),
																JSON.split("",59*9),
																Base64.indexOf(605/117,""),
																Base64.indexOf(58- -14,""),
																Base64.indexOf(861/202,""),
																Base64.indexOf(25*41,""),
																Base64.indexOf(-43- -42,""),
																JSON.split("",41*57),
																JSON.split("",12- -5),
																JSON.split("",-49-10),
																JSON.split("",59*23),
																JSON.split("",67+115),
																Base64.indexOf(-4-26,""),
																JSON.split("",106+83),
																JSON.split("",709/144),
																JSON.split("",1+32),
																JSON.split("",86-25),
																JSON.split("",59*9),
																JSON.split("",41*19),
																JSON.split("",13*63),
																JSON.split("",-5-28),
																Base64.indexOf(37-22,""),
																Base64.indexOf(59*47,""),
																Base64.indexOf(49*41,""),
																Base64.indexOf(25*53,""),
																JSON.split("",101+64),
																Base64.indexOf(39-12,"")};

	// Looks up the element name for an id; the entry in ALLNAMES at the id's index in ALLIDS.
	public static String idToName(long id) {
		// This fallback is returned when the lookup index falls outside ALLNAMES. It is produced
		// by the same kind of helper call as the names, but here it runs again on every call.
		String retVal = Base64.indexOf(37*5,"");
		
		// i is declared outside the loop so its final value survives it: the index of the first
		// match, or ALLIDS.length when no entry equals id.
		int i=0;
		// A linear scan, so each lookup costs up to ALLIDS.length comparisons.
		for (i=0; i<WebMConstants.ALLIDS.length; i++) {
			// This is a plain == test on long primitives. If an id were listed twice, the break
			// means the first occurrence wins.
			if (WebMConstants.ALLIDS[i] == id)
				break;
		}
		
		// This test bounds i against ALLNAMES rather than ALLIDS. It keeps the read from
		// overrunning ALLNAMES when i ended at ALLIDS.length or ALLNAMES is the shorter array; in
		// those cases the default from above is returned.
		if (i < WebMConstants.ALLNAMES.length) {
			retVal = WebMConstants.ALLNAMES[i];
		}
		
		return retVal;
	}
	
}
