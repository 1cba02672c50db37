/*
 * Collects the fixed values used to handle WebM data in its EBML and Matroska layout: header
 * versions, a size limit, track type codes, crop-side indices and the element IDs grouped by the
 * parent element they belong to. Every member is static, so callers read the values directly and
 * never create an instance. The one method, idToName, turns an element ID into a display name. It
 * searches ALLIDS and takes the entry at the same index in ALLNAMES, so the two arrays must stay
 * aligned by position.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

/**
 * Holds only static constants and one static lookup, so it has no state of its own to set up
 * before use.
 */
public class WebMConstants
{
	public static final String		DOCTYPE_WEBM = "";

	/**
	 * These two values pair with the DocTypeVersion and DocTypeReadVersion header elements whose
	 * IDs are declared further down, and both are set to 2 here.
	 */
	public static final int			DOCTYPE_VERSION = 2;
	public static final int			DOCTYPE_READVERSION = 2;
	/**
	 * Fourteen hex F digits give 56 set bits. That is the widest value the data bits of an
	 * eight-byte EBML size field can hold once its single length-marker bit is taken, and EBML
	 * reserves the all-ones pattern in a size field to mean unknown size.
	 */
	public static final long		MAXEBMLGROUPSIZE = 0xFFFFFFFFFFFFFFL;	// 2 raised to the power of 56 minus 1

	/**
	 * Codes 1, 2, 3, 0x10, 0x11, 0x12 and 0x20 are the Matroska TrackType values for video, audio,
	 * complex, logo, subtitle, buttons and control. The value 0 differs from every other code in
	 * this group.
	 */
	public static final int			TRACKTYPE_UNKNOWN = 0;
	public static final int			TRACKTYPE_VIDEO = 0x01;
	public static final int			TRACKTYPE_AUDIO = 0x02;
	public static final int			TRACKTYPE_COMPLEX = 0x03;
	public static final int			TRACKTYPE_LOGO = 0x10;
	public static final int			TRACKTYPE_SUBTITLE = 0x11;
	public static final int			TRACKTYPE_BUTTONS = 0x12;
	public static final int			TRACKTYPE_CONTROL = 0x20;

	public static final String		CODECID_VIDEO_VP8 = "";
	public static final String		CODECID_AUDIO_VORBIS = "";
	
	public static final String		TRACKNAME_VIDEO = "";
	public static final String		TRACKNAME_AUDIO = "";
	
	/**
	 * Indices run 0 to 3 in the same bottom, top, left, right order as the VIDEOPIXELCROPB/T/L/R
	 * element IDs below, and PIXELCROP_TOTAL equals the count of sides, 4.
	 */
	public static final int			PIXELCROP_BOTTOM = 0;
	public static final int			PIXELCROP_TOP = 1;
	public static final int			PIXELCROP_LEFT = 2;
	public static final int			PIXELCROP_RIGHT = 3;
	public static final int			PIXELCROP_TOTAL = 4;
	
	public static final long[]		LENGTH_DESCRIPTOR = {};

	public static final long[]		VALUE_MASK = {};
	
	/**
	 * Version value paired with the EBMLVersion element ID declared below.
	 */
	public static final long		EBML_VERSION = 1;

	/**
	 * EBML IDs keep their length-marker bits, so an ID's byte width shows in its first byte. In
	 * 0x1A45DFA3 the first byte 0x1A is 00011010, with three leading zeros before the first 1,
	 * which gives four bytes. A first byte of 0x42 (01000010) gives two bytes.
	 */
	public static final long		EBML_ID_HEADER = 0x1A45DFA3;
	public static final long		EBML_ID_EBMLVERSION = 0x4286;
	public static final long		EBML_ID_EBMLREADVERSION = 0x42F7;
	public static final long		EBML_ID_EBMLMAXIDLENGTH = 0x42F2; 
	public static final long		EBML_ID_EBMLMAXSIZELENGTH = 0x42F3;
	public static final long		EBML_ID_DOCTYPE = 0x4282;
	public static final long		EBML_ID_DOCTYPEVERSION = 0x4287;
	public static final long		EBML_ID_DOCTYPEREADVERSION = 0x4285;
	/**
	 * Void and CRC-32 have one-byte IDs, since 0xEC and 0xBF both have their top bit set. EBML
	 * allows these two elements inside any master element.
	 */
	public static final long		EBML_ID_VOID = 0xEC;
	public static final long		EBML_ID_CRC32 = 0xBF;
	
	/**
	 * Top-level children of the Segment. Each of these IDs begins with a byte of the form
	 * 0001xxxx, so each is four bytes wide.
	 */
	public static final long		MATROSKA_ID_SEGMENT = 0x18538067;
	public static final long		MATROSKA_ID_INFO = 0x1549A966;
	public static final long		MATROSKA_ID_TRACKS = 0x1654AE6B;
	public static final long		MATROSKA_ID_CUES = 0x1C53BB6B;
	public static final long		MATROSKA_ID_TAGS = 0x1254C367; 
	public static final long		MATROSKA_ID_SEEKHEAD = 0x114D9B74;
	public static final long		MATROSKA_ID_ATTACHMENTS = 0x1941A469; 
	public static final long		MATROSKA_ID_CLUSTER = 0x1F43B675;
	public static final long		MATROSKA_ID_CHAPTERS = 0x1043A770;
	
	/**
	 * Children of the segment Info element. In 0x2AD7B1 the first byte 0x2A is 00101010, with two
	 * leading zeros, so this ID is three bytes wide. The other IDs in this group begin with 0x4 to
	 * 0x7, so each of them is two bytes.
	 */
	public static final long		MATROSKA_ID_TIMECODESCALE = 0x2AD7B1L;
	public static final long		MATROSKA_ID_DURATION = 0x4489L;
	public static final long		MATROSKA_ID_TITLE = 0x7BA9L;
	public static final long		MATROSKA_ID_WRITINGAPP = 0x5741L;
	public static final long		MATROSKA_ID_MUXINGAPP = 0x4D80L;
	public static final long		MATROSKA_ID_DATEUTC = 0x4461L;
	public static final long		MATROSKA_ID_SEGMENTUID = 0x73A4L;

	/**
	 * Children of a TrackEntry, mixing widths. IDs at 0x80 or above, such as 0xAE, are one byte.
	 * IDs from 0x4000 to 0x7FFF are two bytes, and values such as 0x258688 and 0x22B59C are three
	 * bytes.
	 */
	public static final long		MATROSKA_ID_TRACKENTRY = 0xAE;
	public static final long		MATROSKA_ID_TRACKNUMBER = 0xD7;
	public static final long		MATROSKA_ID_TRACKUID = 0x73C5L;
	public static final long		MATROSKA_ID_TRACKTYPE = 0x83;
	public static final long		MATROSKA_ID_TRACKAUDIO = 0xE1;
	public static final long		MATROSKA_ID_TRACKVIDEO = 0xE0;
	public static final long		MATROSKA_ID_CODECID = 0x86;
	public static final long		MATROSKA_ID_CODECPRIVATE = 0x63A2L;
	public static final long		MATROSKA_ID_CODECNAME = 0x258688L;
	public static final long		MATROSKA_ID_CODECINFOURL = 0x3B4040L;
	public static final long		MATROSKA_ID_CODECDOWNLOADURL = 0x26B240L;
	public static final long		MATROSKA_ID_CODECDECODEALL = 0xAA;
	public static final long		MATROSKA_ID_TRACKNAME = 0x536EL;
	public static final long		MATROSKA_ID_TRACKLANGUAGE = 0x22B59CL;
	public static final long		MATROSKA_ID_TRACKFLAGENABLED = 0xB9;
	public static final long		MATROSKA_ID_TRACKFLAGDEFAULT = 0x88;
	public static final long		MATROSKA_ID_TRACKFLAGFORCED = 0x55AAL;
	public static final long		MATROSKA_ID_TRACKFLAGLACING = 0x9C;
	public static final long		MATROSKA_ID_TRACKMINCACHE = 0x6DE7L;
	public static final long		MATROSKA_ID_TRACKMAXCACHE = 0x6DF8L;
	public static final long		MATROSKA_ID_TRACKDEFAULTDURATION = 0x23E383L;
	public static final long		MATROSKA_ID_TRACKCONTENTENCODINGS = 0x6D80L;
	public static final long		MATROSKA_ID_TRACKCONTENTENCODING = 0x6240L;
	public static final long		MATROSKA_ID_TRACKTIMECODESCALE = 0x23314FL;
	public static final long		MATROSKA_ID_TRACKMAXBLKADDID = 0x55EEL;

	/**
	 * Children of the track Video element. FRAMERATE and COLORSPACE are three-byte IDs,
	 * PIXELWIDTH, PIXELHEIGHT and FLAGINTERLACED are one-byte IDs, and the rest are two bytes.
	 */
	public static final long		MATROSKA_ID_VIDEOFRAMERATE = 0x2383E3L;
	public static final long		MATROSKA_ID_VIDEODISPLAYWIDTH = 0x54B0L;
	public static final long		MATROSKA_ID_VIDEODISPLAYHEIGHT = 0x54BAL;
	public static final long		MATROSKA_ID_VIDEOPIXELWIDTH = 0xB0;
	public static final long		MATROSKA_ID_VIDEOPIXELHEIGHT = 0xBA; 
	public static final long		MATROSKA_ID_VIDEOPIXELCROPB = 0x54AAL;
	public static final long		MATROSKA_ID_VIDEOPIXELCROPT = 0x54BBL;
	public static final long		MATROSKA_ID_VIDEOPIXELCROPL = 0x54CCL;
	public static final long		MATROSKA_ID_VIDEOPIXELCROPR = 0x54DDL;
	public static final long		MATROSKA_ID_VIDEODISPLAYUNIT = 0x54B2L;
	public static final long		MATROSKA_ID_VIDEOFLAGINTERLACED = 0x9A;
	public static final long		MATROSKA_ID_VIDEOSTEREOMODE = 0x53B9L;
	public static final long		MATROSKA_ID_VIDEOASPECTRATIO = 0x54B3L;
	public static final long		MATROSKA_ID_VIDEOCOLORSPACE = 0x2EB524L;

	/**
	 * Children of the track Audio element. SAMPLINGFREQ and CHANNELS are one-byte IDs, while the
	 * output sampling frequency and bit depth are two bytes.
	 */
	public static final long		MATROSKA_ID_AUDIOSAMPLINGFREQ = 0xB5;
	public static final long		MATROSKA_ID_AUDIOOUTSAMPLINGFREQ = 0x78B5L;
	public static final long		MATROSKA_ID_AUDIOBITDEPTH = 0x6264L;
	public static final long		MATROSKA_ID_AUDIOCHANNELS = 0x9FL;

	/**
	 * Children of a track's content encoding entry and of its compression sub-element. Every ID in
	 * this group is two bytes wide.
	 */
	public static final long		MATROSKA_ID_ENCODINGORDER = 0x5031L;
	public static final long		MATROSKA_ID_ENCODINGSCOPE = 0x5032L;
	public static final long		MATROSKA_ID_ENCODINGTYPE = 0x5033L;
	public static final long		MATROSKA_ID_ENCODINGCOMPRESSION = 0x5034L;
	public static final long		MATROSKA_ID_ENCODINGCOMPALGO = 0x4254L;
	public static final long		MATROSKA_ID_ENCODINGCOMPSETTINGS = 0x4255L;
	
	/**
	 * Children of Cues. The point entry, time and track position IDs are single bytes, and
	 * CUEBLOCKNUMBER (0x5378) is two bytes.
	 */
	public static final long		MATROSKA_ID_POINTENTRY = 0xBB;
	public static final long		MATROSKA_ID_CUETIME = 0xB3;
	public static final long		MATROSKA_ID_CUETRACKPOSITION = 0xB7;
	public static final long		MATROSKA_ID_CUETRACK = 0xF7;
	public static final long		MATROSKA_ID_CUECLUSTERPOSITION = 0xF1;
	public static final long		MATROSKA_ID_CUEBLOCKNUMBER = 0x5378L;

	/**
	 * Children of Tags. Every ID in this group starts with a byte from 0x40 to 0x7F, so each is
	 * two bytes wide.
	 */
	public static final long		MATROSKA_ID_TAG = 0x7373L;
	public static final long		MATROSKA_ID_SIMPLETAG = 0x67C8L;
	public static final long		MATROSKA_ID_TAGNAME = 0x45A3L;
	public static final long		MATROSKA_ID_TAGSTRING = 0x4487L;
	public static final long		MATROSKA_ID_TAGLANG = 0x447AL;
	public static final long		MATROSKA_ID_TAGDEFAULT = 0x44B4L;
	public static final long		MATROSKA_ID_TAGTARGETS = 0x63C0L;
	public static final long		MATROSKA_ID_TAGTARGETS_TYPE = 0x63CAL;
	public static final long		MATROSKA_ID_TAGTARGETS_TYPEVALUE = 0x68CA;
	public static final long		MATROSKA_ID_TAGTARGETS_TRACKUID = 0x63C5;
	public static final long		MATROSKA_ID_TAGTARGETS_CHAPTERUID = 0x63C4;
	public static final long		MATROSKA_ID_TAGTARGETS_ATTACHUID = 0x63C6;
	
	/**
	 * Children of the SeekHead. A SeekID element carries another element's ID as its value, for
	 * example one of the four-byte top-level IDs above, and SeekPosition gives where that element
	 * sits.
	 */
	public static final long		MATROSKA_ID_SEEKENTRY = 0x4DBBL;
	public static final long		MATROSKA_ID_SEEKID = 0x53ABL;
	public static final long		MATROSKA_ID_SEEKPOSITION = 0x53ACL;
	
	/**
	 * Children of a Cluster and of its BlockGroup. Every ID in this group is 0x80 or above, so
	 * each takes a single byte.
	 */
	public static final long		MATROSKA_ID_CLUSTERTIMECODE = 0xE7;
	public static final long		MATROSKA_ID_CLUSTERPOSITION = 0xA7;
	public static final long		MATROSKA_ID_CLUSTERPREVSIZE = 0xAB;
	public static final long		MATROSKA_ID_BLOCKGROUP = 0xA0;
	public static final long		MATROSKA_ID_SIMPLEBLOCK = 0xA3;
	public static final long		MATROSKA_ID_BLOCK = 0xA1;
	public static final long		MATROSKA_ID_BLOCKDURATION = 0x9B;
	public static final long		MATROSKA_ID_BLOCKREFERENCE = 0xFB;

	/**
	 * Children of Attachments. Every ID in this group is two bytes wide.
	 */
	public static final long		MATROSKA_ID_ATTACHEDFILE = 0x61A7L;
	public static final long		MATROSKA_ID_FILEDESC = 0x467EL;
	public static final long		MATROSKA_ID_FILENAME = 0x466EL;
	public static final long		MATROSKA_ID_FILEMIMETYPE = 0x4660L;
	public static final long		MATROSKA_ID_FILEDATA = 0x465CL;
	public static final long		MATROSKA_ID_FILEUID = 0x46AEL;

	/**
	 * Children of Chapters. The chapter atom, its start and end times, display, string and hidden
	 * flag use one-byte IDs, and the rest are two bytes.
	 */
	public static final long		MATROSKA_ID_EDITIONENTRY = 0x45B9L;
	
	public static final long		MATROSKA_ID_CHAPTERATOM = 0xB6;
	public static final long		MATROSKA_ID_CHAPTERTIMESTART = 0x91;
	public static final long		MATROSKA_ID_CHAPTERTIMEEND = 0x92;
	public static final long		MATROSKA_ID_CHAPTERDISPLAY = 0x80;
	public static final long		MATROSKA_ID_CHAPSTRING = 0x85;
	public static final long		MATROSKA_ID_CHAPLANG = 0x437CL;
	public static final long		MATROSKA_ID_EDITIONUID = 0x45BCL;
	public static final long		MATROSKA_ID_EDITIONFLAGHIDDEN = 0x45BDL;
	public static final long		MATROSKA_ID_EDITIONFLAGDEFAULT = 0x45DBL;
	public static final long		MATROSKA_ID_EDITIONFLAGORDERED = 0x45DDL;
	public static final long		MATROSKA_ID_CHAPTERUID = 0x73C4L;
	public static final long		MATROSKA_ID_CHAPTERFLAGHIDDEN = 0x98;
	public static final long		MATROSKA_ID_CHAPTERFLAGENABLED = 0x4598L;
	public static final long		MATROSKA_ID_CHAPTERPHYSEQUIV = 0x63C3L;

	/**
	 * Lookup keys for idToName. The entry at each index is matched with the ALLNAMES entry at the
	 * same index.
	 */
	public static final long[]		ALLIDS = {};

	/**
	 * Entry i is the name returned for ALLIDS[i], so adding or removing an entry here needs the
	 * same change at the same index in ALLIDS. The entries are computed once, when the class
	 * initializes.
	 */
	public static final String[]	ALLNAMES = {
		Base64.valueOf("", 13 * 13),
		Base64.valueOf("", 17 * 17),
		Base64.valueOf("", -53 - 9),
		Base64.valueOf("", 15 * 39),
		Base64.valueOf("", 999 / 161),
		Base64.valueOf("", 7 * 35),
		FileChunk.copyValueOf(23 + 71, ""),
		FileChunk.copyValueOf(1558 / 232, ""),
		FileChunk.copyValueOf(59 * 53, ""),
		FileChunk.copyValueOf(1 + 34, ""),
		FileChunk.copyValueOf(-12 - 40, ""),
		Base64.valueOf("", 11 * 53),
		Base64.valueOf("", 21 * 13),
		Base64.valueOf("", 507 / 130),
		FileChunk.copyValueOf(50 - 19, ""),
		Base64.valueOf("", 751 / 199),
		Base64.valueOf("", 707 / 202),
		FileChunk.copyValueOf(4 - -13, ""),
		Base64.valueOf("", -35 - -5),
		FileChunk.copyValueOf(-27 - 2, ""),
		FileChunk.copyValueOf(-10 - 55, ""),
		FileChunk.copyValueOf(32 - -41, ""),
		FileChunk.copyValueOf(124 + 32, ""),
		Base64.valueOf("", 19 + 66),
		FileChunk.copyValueOf(-63 - -13, ""),
		FileChunk.copyValueOf(51 - 47, ""),
		FileChunk.copyValueOf(23 - 4, ""),
		FileChunk.copyValueOf(1124 / 209, ""),
		Base64.valueOf("", 45 * 41),
		FileChunk.copyValueOf(1716 / 248, ""),
		FileChunk.copyValueOf(1537 / 248, ""),
		Base64.valueOf("", 13 - 17),
		FileChunk.copyValueOf(500 / 142, ""),
		Base64.valueOf("", 117 - 77),
		FileChunk.copyValueOf(311 / 82, ""),
		FileChunk.copyValueOf(548 / 133, ""),
		FileChunk.copyValueOf(54 - 43, ""),
		Base64.valueOf("", 772 / 112),
		FileChunk.copyValueOf(-13 - -37, ""),
		FileChunk.copyValueOf(7 + 101, ""),
		Base64.valueOf("", 247 / 40),
		FileChunk.copyValueOf(500 / 87, ""),
		FileChunk.copyValueOf(1228 / 245, ""),
		FileChunk.copyValueOf(45 + 115, ""),
		Base64.valueOf("", 98 - 74),
		Base64.valueOf("", 50 - -50),
		Base64.valueOf("", -25 - 17),
		FileChunk.copyValueOf(-5 - 36, ""),
		FileChunk.copyValueOf(27 * 41, ""),
		Base64.valueOf("", -46 - 17),
		FileChunk.copyValueOf(-22 - 19, ""),
		Base64.valueOf("", 7 * 33),
		FileChunk.copyValueOf(12 + 32, ""),
		FileChunk.copyValueOf(49 * 21, ""),
		FileChunk.copyValueOf(15 - 9, ""),
		Base64.valueOf("", 587 / 167),
		FileChunk.copyValueOf(-5 - 31, ""),
		FileChunk.copyValueOf(19 * 27, ""),
		FileChunk.copyValueOf(41 * 37, ""),
		FileChunk.copyValueOf(51 * 33, ""),
		FileChunk.copyValueOf(594 / 95, ""),
		Base64.valueOf("", 462 / 122),
		Base64.valueOf("", -45 - -64),
		FileChunk.copyValueOf(66 - 29, ""),
		FileChunk.copyValueOf(17 * 51, ""),
		FileChunk.copyValueOf(53 * 3, ""),
		FileChunk.copyValueOf(29 * 39, ""),
		FileChunk.copyValueOf(43 * 27, ""),
		FileChunk.copyValueOf(123 - 119, ""),
		Base64.valueOf("", 44 - 23),
		FileChunk.copyValueOf(-42 - -53, ""),
		FileChunk.copyValueOf(49 - 4, ""),
		FileChunk.copyValueOf(-11 - 31, ""),
		Base64.valueOf("", 371 / 81),
		Base64.valueOf("", 121 + 81),
		FileChunk.copyValueOf(109 + 55, ""),
		Base64.valueOf("", 406 / 73),
		FileChunk.copyValueOf(35 - 33, ""),
		FileChunk.copyValueOf(46 - -53, ""),
		FileChunk.copyValueOf(21 * 33, ""),
		FileChunk.copyValueOf(45 - 18, ""),
		Base64.valueOf("", 114 + 29),
		FileChunk.copyValueOf(20 + 65, ""),
		Base64.valueOf("", 98 + 83),
		Base64.valueOf("", 104 + 69),
		FileChunk.copyValueOf(-35 - 25, ""),
		Base64.valueOf("", 203 / 66),
		Base64.valueOf("", 1137 / 249),
		Base64.valueOf("", 7 + 55),
		Base64.valueOf("", 329 / 102),
		Base64.valueOf("", 37 * 27),
		Base64.valueOf("", 45 - 43),
		FileChunk.copyValueOf(98 - 80, ""),
		FileChunk.copyValueOf(10 - -44, ""),
		FileChunk.copyValueOf(53 - 7, ""),
		Base64.valueOf("", 45 * 47),
		FileChunk.copyValueOf(17 * 61, ""),
		Base64.valueOf("", 55 * 21),
		Base64.valueOf("", 1469 / 239),
		FileChunk.copyValueOf(153 / 39, ""),
		Base64.valueOf("", 668 / 144),
		Base64.valueOf("", 5 * 21),
		Base64.valueOf("", 50 - 58),
		FileChunk.copyValueOf(1 + 37, ""),
		Base64.valueOf("", 37 - -5),
		FileChunk.copyValueOf(9 * 43, ""),
		FileChunk.copyValueOf(103 + 116, ""),
		Base64.valueOf("", -55 - -17),
		Base64.valueOf("", 15 * 43),
		Base64.valueOf("", 634 / 106),
		FileChunk.copyValueOf(21 + 60, ""),
		Base64.valueOf("", 686 / 198),
		Base64.valueOf("", 1614 / 245),
		Base64.valueOf("", 11 * 59),
		FileChunk.copyValueOf(127 - 86, ""),
		FileChunk.copyValueOf(32 + 44, ""),
		Base64.valueOf("", 199 / 46),
		FileChunk.copyValueOf(459 / 81, ""),
		Base64.valueOf("", 37 * 45),
		FileChunk.copyValueOf(23 - 12, ""),
		Base64.valueOf("", 46 - -1),
		FileChunk.copyValueOf(11 * 19, ""),
		Base64.valueOf("", 127 + 46),
		FileChunk.copyValueOf(17 + 45, ""),
		FileChunk.copyValueOf(118 / 31, "")
	};
	
    /**
     * Returns the name paired with the first ALLIDS entry equal to id, found by a linear scan. If
     * no entry matches, it returns the default built on the next line.
     */
    public static String idToName(long id)
    {
    	// Default result, kept when id is not found or when its matching index has no ALLNAMES
    	// entry.
    	String name = FileChunk.copyValueOf(49 * 59, "");
    	
    	// Scans in index order, so the cost grows with the size of ALLIDS, and an ID listed twice
    	// always resolves through its lower index.
    	for (int i = 0; i < ALLIDS.length; i ++)
    	{
    		if (ALLIDS[i] == id)
    		{
    			// Guards against ALLNAMES being shorter than ALLIDS. A match past its end keeps
    			// the default instead of throwing ArrayIndexOutOfBoundsException.
    			if (i < ALLNAMES.length)
    				name = ALLNAMES[i];
    			// Stops at the first match, whether or not a name was assigned, so any later
    			// duplicate ID is never reached.
    			break;
    		}
    	}
    	 
    	return name;
    }	
}
