/*
 * Builds, when the class loads, lookup tables that describe each native setting a transcoder
 * encoder or decoder accepts, and turns caller-supplied name/value maps into typed parameter
 * values. The static initializer walks six fixed four-column string tables. It wraps each row in a
 * TranscoderNativeParameterHolder with a numeric setting index and a parsed data type, and files
 * it in a per-implementation inner map held by the shared static maps. The lookup methods pick an
 * inner map by an implementation prefix, taken either from a prefix inside the parameter name or
 * from an implementation and device number. The resolve methods pass each entry of a caller's map
 * through a lookup and toParamValue, and collect the values that resolve. The JVM finishes the
 * static initializer before any static method here can run, so every map is filled before the
 * first lookup.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The class has no instance state. All tables are read once by the static initializer, and after
 * that everything is reached through the static maps and static methods.
 */
public class TranscoderNativeParameterInfo 
{
	public static final String PARAM_PREFIX_MAINCONCEPT = "";
	public static final String PARAM_PREFIX_DEFAULT = "";
	public static final String PARAM_PREFIX_VAAPI = "";
	public static final String PARAM_PREFIX_CUDA = "";
	public static final String PARAM_PREFIX_QUICKSYNC = "";
	public static final String PARAM_PREFIX_IIPH263 = "";
	
	/**
	 * Seven rows, each with four entries read by column position in the static initializer. A
	 * row's position becomes its offset from AUDIOENCODE_MAINCONCEPT_INDEX_START. Inserting a row
	 * in the middle therefore shifts the setting index of every later row, so new rows belong at
	 * the end if existing indexes must stay stable.
	 */
	public static final String[][] MAINCONCEPT_AUDIOAACENCODING_PARAMETERS = new String[][] {
		{/*  0 */Base64.indexOf(117-31, ""), JSON.split("", 27+110), Base64.indexOf(19*15, ""), Base64.indexOf(310/57, "")},
		{/*  1 */Base64.indexOf(45-13, ""), JSON.split("", 49*11), JSON.split("", 40-44), Base64.indexOf(21+106, "")},
		{/*  2 */Base64.indexOf(59*41, ""), Base64.indexOf(17*27, ""), Base64.indexOf(-37-53, ""), JSON.split("", 1125/237)},
		{/*  3 */Base64.indexOf(43+14, ""), Base64.indexOf(-40-39, ""), Base64.indexOf(1612/245, ""), JSON.split("", 65+8)},
		{/*  4 */Base64.indexOf(35-56, ""), Base64.indexOf(117+42, ""), Base64.indexOf(17-60, ""), Base64.indexOf(49-59, "")},
		{/*  5 */JSON.split("", 513/160), JSON.split("", 19+1), Base64.indexOf(340/76, ""), JSON.split("", 59*49)},
		{/*  6 */JSON.split("", -44-(-40)), Base64.indexOf(646/164, ""), JSON.split("", 40+17), JSON.split("", 126/31)},
	};
	
	/**
	 * Sixteen rows, loaded by loop group 4, so their setting indexes run from 50000 for row 0 to
	 * 50015 for row 15.
	 */
	public static final String[][] VAAPI_VIDEOENCODING_PARAMETERS = new String[][] {
		{/*  0 */JSON.split("", -24-55), JSON.split("", 454/123), Base64.indexOf(63*27, ""), Base64.indexOf(63*37, "")},
		{/*  1 */Base64.indexOf(1054/232, ""), Base64.indexOf(53-(-18), ""), Base64.indexOf(-39-41, ""), Base64.indexOf(55*5, "")},
		{/*  2 */Base64.indexOf(126-62, ""), Base64.indexOf(-45-50, ""), Base64.indexOf(-60-42, ""), Base64.indexOf(111+94, "")},
		{/*  3 */Base64.indexOf(53*31, ""), Base64.indexOf(394/87, ""), JSON.split("", 68+77), Base64.indexOf(735/224, "")},
		{/*  4 */Base64.indexOf(25*31, ""), JSON.split("", -7-2), Base64.indexOf(23*11, ""), JSON.split("", 1091/167)},
		{/*  5 */JSON.split("", 59*21), JSON.split("", 675/130), JSON.split("", -34-(-13)), JSON.split("", 199/50)},
		{/*  6 */Base64.indexOf(35*39, ""), JSON.split("", 22+101), Base64.indexOf(33-(-15), ""), JSON.split("", -50-(-42))},
		{/*  7 */Base64.indexOf(27*43, ""), Base64.indexOf(175/45, ""), Base64.indexOf(689/130, ""), Base64.indexOf(101-87, "")},
		{/*  8 */Base64.indexOf(27*9, ""), Base64.indexOf(15+16, ""), JSON.split("", 794/129), JSON.split("", 463/94)},
		{/*  9 */JSON.split("", 1460/243), Base64.indexOf(33*27, ""), Base64.indexOf(-16-(-62), ""), JSON.split("", 113-83)},
		{/* 10 */JSON.split("", 67-16), JSON.split("", 59-(-34)), JSON.split("", -48+97), JSON.split("", 52-58)},
		{/* 11 */Base64.indexOf(105-89, ""), JSON.split("", 247/54), Base64.indexOf(-66-(-25), ""), JSON.split("", 13*55)},
		{/* 12 */Base64.indexOf(886/228, ""), Base64.indexOf(35+50, ""), Base64.indexOf(919/210, ""), Base64.indexOf(127+20, "")},
		{/* 13 */JSON.split("", -13-(-39)), JSON.split("", 39*55), Base64.indexOf(63*39, ""), Base64.indexOf(-63-(-19), "")},
		{/* 14 */Base64.indexOf(-22-16, ""), JSON.split("", 1034/184), Base64.indexOf(13-(-51), ""), Base64.indexOf(41-38, "")},
		{/* 15 */JSON.split("", 3+68), JSON.split("", 21*51), JSON.split("", 7+78), JSON.split("", 47*25)},
		};
	
	/**
	 * Twenty-two rows, loaded by loop group 5 with base VIDEOENCODE_IIP_INDEX_START, giving
	 * indexes 60000 through 60021.
	 */
	public static final String[][] IPPH263_VIDEOENCODING_PARAMETERS = new String[][] {
		{/*  0 */Base64.indexOf(43-50, ""), Base64.indexOf(21*11, ""), JSON.split("", 35-(-50)), JSON.split("", 15*7)},
		{/*  1 */Base64.indexOf(45*59, ""), JSON.split("", 15*19), JSON.split("", 63*15), Base64.indexOf(49-(-34), "")},
		{/*  2 */JSON.split("", 250/65), JSON.split("", 36-(-39)), JSON.split("", 848/176), Base64.indexOf(35-25, "")},
		{/*  3 */JSON.split("", 527/170), Base64.indexOf(60-17, ""), JSON.split("", 919/206), Base64.indexOf(31-(-30), "")},
		{/*  4 */JSON.split("", 98-39), JSON.split("", 189/42), Base64.indexOf(61-62, ""), JSON.split("", 26+1)},
		{/*  5 */Base64.indexOf(47-38, ""), Base64.indexOf(43*29, ""), Base64.indexOf(77+71, ""), JSON.split("", 778/163)},
		{/*  6 */JSON.split("", -65-36), Base64.indexOf(22+99, ""), JSON.split("", 43-(-14)), Base64.indexOf(817/205, "")},
		{/*  7 */JSON.split("", -62-33), Base64.indexOf(1227/182, ""), Base64.indexOf(57*21, ""), JSON.split("", 3-(-50))},
		{/*  8 */Base64.indexOf(-39-29, ""), JSON.split("", 306/83), Base64.indexOf(73+64, ""), JSON.split("", -50+92)},
		{/*  9 */JSON.split("", 23*59), Base64.indexOf(451/87, ""), Base64.indexOf(104+38, ""), Base64.indexOf(1220/216, "")},
		{/* 10 */Base64.indexOf(29*33, ""), JSON.split("", -53-(-64)), JSON.split("", 37*27), Base64.indexOf(1354/236, "")},
		{/* 11 */Base64.indexOf(-26-13, ""), JSON.split("", 31*41), Base64.indexOf(55+30, ""), JSON.split("", 150/39)},
		{/* 12 */JSON.split("", 69-28), Base64.indexOf(-7-3, ""), Base64.indexOf(-38-6, ""), JSON.split("", 27*17)},
		{/* 13 */Base64.indexOf(530/93, ""), Base64.indexOf(26-50, ""), JSON.split("", 11-13), JSON.split("", 403/101)},
		{/* 14 */JSON.split("", 105-65), JSON.split("", -15+81), Base64.indexOf(-53-(-45), ""), Base64.indexOf(62-12, "")},
		{/* 15 */Base64.indexOf(40+20, ""), JSON.split("", 339/61), Base64.indexOf(23*51, ""), Base64.indexOf(23*17, "")},
		{/* 16 */JSON.split("", 1051/188), JSON.split("", 1060/179), JSON.split("", 87+67), Base64.indexOf(64+122, "")},
		{/* 17 */JSON.split("", 11-(-10)), JSON.split("", 23*19), JSON.split("", 46-4), JSON.split("", 58-(-11))},
		{/* 18 */JSON.split("", 336/62), Base64.indexOf(61-43, ""), JSON.split("", 527/134), JSON.split("", -18-54)},
		{/* 19 */Base64.indexOf(54-(-34), ""), Base64.indexOf(41*5, ""), JSON.split("", 29*15), JSON.split("", 21*59)},
		{/* 20 */Base64.indexOf(9*63, ""), JSON.split("", 576/147), JSON.split("", 31*7), Base64.indexOf(739/172, "")},
		{/* 21 */Base64.indexOf(107+83, ""), Base64.indexOf(11*7, ""), Base64.indexOf(597/186, ""), Base64.indexOf(13*5, "")},
	};
	
	/**
	 * The largest table, with 141 rows, loaded by loop group 0. Row 0 gets 10000 and row 140 gets
	 * 10140. Its inner map is registered under two outer keys, so both prefixes reach these
	 * settings.
	 */
	public static final String[][] MAINCONCEPT_VIDEOENCODING_PARAMETERS = new String[][] {
		{/*  0 */JSON.split("", 44-(-59)), Base64.indexOf(55-(-6), ""), Base64.indexOf(29*3, ""), Base64.indexOf(-46-(-39), "")},
		{/*  1 */JSON.split("", 487/90), JSON.split("", 93-73), Base64.indexOf(33*43, ""), Base64.indexOf(-17-21, "")},
		{/*  2 */JSON.split("", 240/75), Base64.indexOf(-52-(-31), ""), Base64.indexOf(-31-(-45), ""), JSON.split("", 444/142)},
		{/*  3 */Base64.indexOf(43-(-24), ""), JSON.split("", 905/144), Base64.indexOf(598/157, ""), JSON.split("", 16+48)},
		{/*  4 */JSON.split("", 416/67), Base64.indexOf(54-(-8), ""), JSON.split("", -47-(-27)), Base64.indexOf(-14-24, "")},
		{/*  5 */JSON.split("", 34-58), JSON.split("", -10-(-47)), JSON.split("", 30+70), Base64.indexOf(89-15, "")},
		{/*  6 */Base64.indexOf(35*31, ""), Base64.indexOf(-1-(-57), ""), Base64.indexOf(1579/237, ""), JSON.split("", 535/93)},
		{/*  7 */Base64.indexOf(79-75, ""), Base64.indexOf(40-(-49), ""), JSON.split("", 6+119), JSON.split("", -48-(-51))},
		{/*  8 */Base64.indexOf(53-62, ""), JSON.split("", 1437/225), Base64.indexOf(460/145, ""), Base64.indexOf(113+76, "")},
		{/*  9 */Base64.indexOf(4-33, ""), JSON.split("", 225/51), JSON.split("", 37*59), Base64.indexOf(59*31, "")},
		{/* 10 */JSON.split("", -15-18), Base64.indexOf(-41-(-3), ""), JSON.split("", 320/105), JSON.split("", 60+102)},
		{/* 11 */JSON.split("", 109-81), Base64.indexOf(32+47, ""), JSON.split("", -27-21), Base64.indexOf(49*49, "")},
		{/* 12 */JSON.split("", 47*31), JSON.split("", 18-(-26)), Base64.indexOf(864/212, ""), Base64.indexOf(27-39, "")},
		{/* 13 */JSON.split("", -49-1), Base64.indexOf(787/137, ""), JSON.split("", 16-(-60)), Base64.indexOf(-17-(-19), "")},
		{/* 14 */JSON.split("", -37+84), Base64.indexOf(7*17, ""), Base64.indexOf(84+84, ""), Base64.indexOf(7*11, "")},
		{/* 15 */JSON.split("", 933/138), JSON.split("", 39*21), JSON.split("", 75-61), JSON.split("", 48+16)},
		{/* 16 */Base64.indexOf(41-(-12), ""), JSON.split("", 1491/222), JSON.split("", 47-28), Base64.indexOf(715/163, "")},
		{/* 17 */Base64.indexOf(39*27, ""), Base64.indexOf(7*27, ""), Base64.indexOf(-44-(-24), ""), JSON.split("", 48+53)},
		{/* 18 */JSON.split("", 61*15), JSON.split("", 43*63), Base64.indexOf(53*7, ""), JSON.split("", 1104/209)},
		{/* 19 */Base64.indexOf(43*63, ""), Base64.indexOf(29*15, ""), JSON.split("", 19*9), Base64.indexOf(13-(-52), "")},
		{/* 20 */Base64.indexOf(705/188, ""), JSON.split("", 13-35), Base64.indexOf(23-(-64), ""), Base64.indexOf(230/34, "")},
		{/* 21 */Base64.indexOf(758/182, ""), Base64.indexOf(88+1, ""), JSON.split("", 1178/241), Base64.indexOf(1067/163, "")},
		{/* 22 */JSON.split("", 57*3), Base64.indexOf(-13-19, ""), Base64.indexOf(-50-(-40), ""), Base64.indexOf(10-48, "")},
		{/* 23 */Base64.indexOf(69+101, ""), JSON.split("", 17-(-54)), JSON.split("", -26-13), Base64.indexOf(93+112, "")},
		{/* 24 */Base64.indexOf(-55-(-25), ""), Base64.indexOf(54+116, ""), JSON.split("", 32-(-9)), Base64.indexOf(17*31, "")},
		{/* 25 */Base64.indexOf(17*61, ""), JSON.split("", 951/140), JSON.split("", 1007/195), Base64.indexOf(21*43, "")},
		{/* 26 */Base64.indexOf(55-(-41), ""), JSON.split("", 9-3), Base64.indexOf(19*13, ""), JSON.split("", 57*35)},
		{/* 27 */JSON.split("", 37*55), JSON.split("", 812/127), Base64.indexOf(653/158, ""), JSON.split("", 323/88)},
		{/* 28 */JSON.split("", 21*25), JSON.split("", 45+31), Base64.indexOf(630/205, ""), Base64.indexOf(27*51, "")},
		{/* 29 */JSON.split("", 375/67), JSON.split("", 8+104), JSON.split("", 23*55), JSON.split("", 41*31)},
		{/* 30 */Base64.indexOf(1+2, ""), Base64.indexOf(-43-29, ""), Base64.indexOf(499/108, ""), Base64.indexOf(645/199, "")},
		{/* 31 */JSON.split("", 107+93), JSON.split("", 53+121), Base64.indexOf(1278/231, ""), Base64.indexOf(59*61, "")},
		{/* 32 */Base64.indexOf(-44-52, ""), JSON.split("", 61*31), JSON.split("", 3*7), JSON.split("", 21*31)},
		{/* 33 */JSON.split("", 94+55), Base64.indexOf(-93+103, ""), Base64.indexOf(29-(-31), ""), JSON.split("", 126-111)},
		{/* 34 */JSON.split("", 29+120), JSON.split("", 37*45), Base64.indexOf(167/37, ""), JSON.split("", -10-(-54))},
		{/* 35 */JSON.split("", 61*61), JSON.split("", 475/77), Base64.indexOf(-65-(-49), ""), JSON.split("", 561/98)},
		{/* 36 */Base64.indexOf(119-109, ""), Base64.indexOf(19*31, ""), JSON.split("", 1088/176), Base64.indexOf(13-51, "")},
		{/* 37 */JSON.split("", 7*45), JSON.split("", 71+52), Base64.indexOf(-54-22, ""), JSON.split("", 33*61)},
		{/* 38 */Base64.indexOf(45*49, ""), Base64.indexOf(-57-17, ""), Base64.indexOf(651/194, ""), Base64.indexOf(31*31, "")},
		{/* 39 */JSON.split("", 53*59), Base64.indexOf(758/152, ""), Base64.indexOf(126+1, ""), JSON.split("", -35-(-5))},
		{/* 40 */JSON.split("", 33*43), Base64.indexOf(117+86, ""), JSON.split("", 1033/228), JSON.split("", 62+6)},
		{/* 41 */Base64.indexOf(117+73, ""), Base64.indexOf(-12-(-3), ""), JSON.split("", 975/217), Base64.indexOf(5-34, "")},
		{/* 42 */Base64.indexOf(5*19, ""), JSON.split("", 11*29), Base64.indexOf(20+46, ""), Base64.indexOf(36+115, "")},
		{/* 43 */JSON.split("", 11*15), Base64.indexOf(759/248, ""), Base64.indexOf(14-(-59), ""), Base64.indexOf(417/80, "")},
		{/* 44 */JSON.split("", 41*19), Base64.indexOf(33*3, ""), Base64.indexOf(-27-(-38), ""), JSON.split("", 53+22)},
		{/* 45 */Base64.indexOf(-22-51, ""), JSON.split("", 241/68), JSON.split("", 33*9), JSON.split("", 13*51)},
		{/* 46 */Base64.indexOf(-33-(-12), ""), Base64.indexOf(18+12, ""), JSON.split("", 72+71), Base64.indexOf(1491/220, "")},
		{/* 47 */JSON.split("", 231/60), Base64.indexOf(49*57, ""), JSON.split("", -38-11), JSON.split("", 1268/225)},
		{/* 48 */Base64.indexOf(846/131, ""), JSON.split("", -32-57), Base64.indexOf(1097/194, ""), JSON.split("", 51*43)},
		{/* 49 */Base64.indexOf(94+42, ""), Base64.indexOf(383/108, ""), Base64.indexOf(53*35, ""), JSON.split("", 125-52)},
		{/* 50 */JSON.split("", -19-(-51)), Base64.indexOf(1329/231, ""), Base64.indexOf(121+3, ""), JSON.split("", 57-5)},
		{/* 51 */Base64.indexOf(123+44, ""), Base64.indexOf(-8-10, ""), JSON.split("", 20-28), JSON.split("", -64-(-12))},
		{/* 52 */Base64.indexOf(16+110, ""), JSON.split("", 1290/219), JSON.split("", -20-(-32)), JSON.split("", 23+73)},
		{/* 53 */Base64.indexOf(1032/190, ""), Base64.indexOf(-15-(-7), ""), JSON.split("", 781/128), Base64.indexOf(51*59, "")},
		{/* 54 */JSON.split("", 92-20), JSON.split("", 19*39), Base64.indexOf(908/226, ""), JSON.split("", 423/137)},
		{/* 55 */Base64.indexOf(-45-(-44), ""), JSON.split("", 97+57), JSON.split("", 23*57), JSON.split("", -39-(-16))},
		{/* 56 */Base64.indexOf(77+86, ""), JSON.split("", 88+98), Base64.indexOf(3*53, ""), JSON.split("", 63-62)},
		{/* 57 */Base64.indexOf(47*45, ""), JSON.split("", 1228/228), JSON.split("", 3*7), Base64.indexOf(737/141, "")},
		{/* 58 */JSON.split("", 111-67), JSON.split("", -56-20), JSON.split("", 3-52), Base64.indexOf(567/137, "")},
		{/* 59 */Base64.indexOf(93+60, ""), JSON.split("", 98-80), JSON.split("", 29-21), Base64.indexOf(815/172, "")},
		{/* 60 */Base64.indexOf(57*29, ""), JSON.split("", 3*49), JSON.split("", 55*3), JSON.split("", 184/54)},
		{/* 61 */JSON.split("", 39-(-1)), Base64.indexOf(-5-(-30), ""), JSON.split("", -21-(-62)), Base64.indexOf(48+124, "")},
		{/* 62 */JSON.split("", 56-(-57)), Base64.indexOf(665/101, ""), Base64.indexOf(1491/249, ""), Base64.indexOf(41+28, "")},
		{/* 63 */JSON.split("", 31*59), JSON.split("", 25-(-36)), JSON.split("", -29+71), JSON.split("", 36+48)},
		{/* 64 */Base64.indexOf(543/129, ""), JSON.split("", 26+97), Base64.indexOf(-40-33, ""), Base64.indexOf(-59-29, "")},
		{/* 65 */Base64.indexOf(524/78, ""), Base64.indexOf(212/33, ""), Base64.indexOf(254/57, ""), JSON.split("", 60+44)},
		{/* 66 */Base64.indexOf(712/103, ""), JSON.split("", 3-(-61)), Base64.indexOf(41*53, ""), Base64.indexOf(633/134, "")},
		{/* 67 */Base64.indexOf(85+81, ""), JSON.split("", 37*59), Base64.indexOf(46-7, ""), JSON.split("", 410/121)},
		{/* 68 */Base64.indexOf(4+79, ""), Base64.indexOf(59*11, ""), JSON.split("", 83-55), Base64.indexOf(45-51, "")},
		{/* 69 */Base64.indexOf(5*41, ""), JSON.split("", 1384/222), JSON.split("", 29*39), Base64.indexOf(54+87, "")},
		{/* 70 */JSON.split("", 9*57), Base64.indexOf(1256/236, ""), JSON.split("", 90+51), JSON.split("", 33*57)},
		{/* 71 */Base64.indexOf(-9-(-21), ""), Base64.indexOf(114-36, ""), JSON.split("", 119-67), Base64.indexOf(-32-(-55), "")},
		{/* 72 */Base64.indexOf(38-8, ""), JSON.split("", 888/171), JSON.split("", 28-2), JSON.split("", -12-(-13))},
		{/* 73 */Base64.indexOf(-33-15, ""), Base64.indexOf(8+94, ""), Base64.indexOf(127-17, ""), Base64.indexOf(53-10, "")},
		{/* 74 */JSON.split("", 39-(-21)), Base64.indexOf(473/117, ""), JSON.split("", 700/213), JSON.split("", -63-(-14))},
		{/* 75 */Base64.indexOf(148/43, ""), JSON.split("", 96+45), JSON.split("", 37*39), JSON.split("", 73-58)},
		{/* 76 */Base64.indexOf(719/211, ""), Base64.indexOf(43*45, ""), Base64.indexOf(392/68, ""), Base64.indexOf(193/56, "")},
		{/* 77 */Base64.indexOf(57*27, ""), Base64.indexOf(575/161, ""), Base64.indexOf(49-10, ""), Base64.indexOf(1055/230, "")},
		{/* 78 */Base64.indexOf(72+3, ""), Base64.indexOf(29*61, ""), JSON.split("", -16-(-5)), Base64.indexOf(23*37, "")},
		{/* 79 */JSON.split("", 66+99), Base64.indexOf(23*57, ""), JSON.split("", 23-25), JSON.split("", 64+87)},
		{/* 80 */JSON.split("", 928/181), Base64.indexOf(56+89, ""), Base64.indexOf(1186/225, ""), JSON.split("", 10+113)},
		{/* 81 */Base64.indexOf(11*25, ""), Base64.indexOf(-20-24, ""), Base64.indexOf(37+75, ""), JSON.split("", 35*9)},
		{/* 82 */Base64.indexOf(44+7, ""), Base64.indexOf(-40-20, ""), Base64.indexOf(120+16, ""), JSON.split("", 979/185)},
		{/* 83 */JSON.split("", 21-20), Base64.indexOf(-9-(-54), ""), Base64.indexOf(107+5, ""), Base64.indexOf(51*51, "")},
		{/* 84 */JSON.split("", 428/78), JSON.split("", 407/80), Base64.indexOf(-45-57, ""), JSON.split("", 29-(-60))},
		{/* 85 */Base64.indexOf(18+107, ""), JSON.split("", 123+85), JSON.split("", 58+61), Base64.indexOf(108+124, "")},
		{/* 86 */JSON.split("", 110-61), JSON.split("", 36+102), Base64.indexOf(7*41, ""), Base64.indexOf(55*19, "")},
		{/* 87 */JSON.split("", 5*55), JSON.split("", 47*53), JSON.split("", 305/95), JSON.split("", 21*7)},
		{/* 88 */JSON.split("", -44-(-29)), Base64.indexOf(818/171, ""), JSON.split("", 64-19), JSON.split("", -53-(-32))},
		{/* 89 */JSON.split("", 114/34), Base64.indexOf(21+85, ""), Base64.indexOf(64+8, ""), Base64.indexOf(-23-50, "")},
		{/* 90 */Base64.indexOf(83-20, ""), JSON.split("", 55-62), JSON.split("", 9-2), Base64.indexOf(41*23, "")},
		{/* 91 */Base64.indexOf(51*47, ""), Base64.indexOf(-8-(-18), ""), JSON.split("", 70+45), JSON.split("", 44-30)},
		{/* 92 */JSON.split("", 1524/241), JSON.split("", 9*11), JSON.split("", -29-(-32)), Base64.indexOf(13*41, "")},
		{/* 93 */Base64.indexOf(59*61, ""), Base64.indexOf(119+79, ""), Base64.indexOf(43+31, ""), JSON.split("", 27+45)},
		{/* 94 */Base64.indexOf(961/157, ""), JSON.split("", 39*29), Base64.indexOf(-21-(-49), ""), JSON.split("", 41-30)},
		{/* 95 */Base64.indexOf(32-8, ""), Base64.indexOf(43*7, ""), Base64.indexOf(309/96, ""), JSON.split("", 928/190)},
		{/* 96 */Base64.indexOf(100+51, ""), Base64.indexOf(48-(-10), ""), Base64.indexOf(188/36, ""), JSON.split("", 46-36)},
		{/* 97 */JSON.split("", 1128/170), JSON.split("", 27+60), Base64.indexOf(31*37, ""), Base64.indexOf(-45-48, "")},
		{/* 98 */JSON.split("", 5*21), Base64.indexOf(845/231, ""), Base64.indexOf(75+51, ""), JSON.split("", 1-60)},
		{/* 99 */JSON.split("", 19+26), JSON.split("", -25-(-3)), Base64.indexOf(22-39, ""), Base64.indexOf(3*9, "")},
		{/*100 */JSON.split("", -54-1), JSON.split("", 701/139), JSON.split("", 620/92), JSON.split("", 32-12)},
		{/*101 */Base64.indexOf(-49+96, ""), Base64.indexOf(430/81, ""), JSON.split("", 1548/229), JSON.split("", -42-(-24))},
		{/*102 */Base64.indexOf(1486/241, ""), Base64.indexOf(-29-47, ""), Base64.indexOf(13+37, ""), JSON.split("", 14-(-25))},
		{/*103 */Base64.indexOf(25*57, ""), JSON.split("", 105-17), JSON.split("", 33*35), Base64.indexOf(322/69, "")},
		{/*104 */Base64.indexOf(-9-(-17), ""), JSON.split("", 15*63), JSON.split("", 15*49), Base64.indexOf(55*37, "")},
		{/*105 */JSON.split("", 27*19), JSON.split("", 3*7), Base64.indexOf(168/31, ""), Base64.indexOf(633/158, "")},
		{/*106 */JSON.split("", 5*55), JSON.split("", 95+104), Base64.indexOf(13*39, ""), Base64.indexOf(35*51, "")},
		{/*107 */JSON.split("", 53*29), JSON.split("", 57*33), JSON.split("", 100-49), Base64.indexOf(427/108, "")},
		{/*108 */JSON.split("", 626/130), JSON.split("", 97+58), JSON.split("", 19*15), JSON.split("", 63*53)},
		{/*109 */Base64.indexOf(754/236, ""), JSON.split("", 909/148), JSON.split("", 962/182), JSON.split("", 27+120)},
		{/*110 */JSON.split("", 27*9), Base64.indexOf(325/59, ""), Base64.indexOf(49*9, ""), Base64.indexOf(5-17, "")},
		{/*111 */JSON.split("", 29+24), Base64.indexOf(900/244, ""), JSON.split("", 69-63), Base64.indexOf(52+91, "")},
		{/*112 */JSON.split("", 6-(-37)), Base64.indexOf(36+96, ""), JSON.split("", -48-(-24)), JSON.split("", 8+61)},
		{/*113 */Base64.indexOf(13*51, ""), Base64.indexOf(54-44, ""), JSON.split("", 426/85), Base64.indexOf(102+10, "")},
		{/*114 */JSON.split("", 33*29), JSON.split("", 21*23), JSON.split("", -66-24), JSON.split("", -44-(-32))},
		{/*115 */Base64.indexOf(48+111, ""), JSON.split("", 43-6), Base64.indexOf(2+83, ""), Base64.indexOf(14-(-2), "")},
		{/*116 */JSON.split("", 25*21), Base64.indexOf(9*3, ""), JSON.split("", 39*17), Base64.indexOf(43*41, "")},
		{/*117 */Base64.indexOf(4+96, ""), JSON.split("", 120-93), JSON.split("", -27-(-57)), Base64.indexOf(38-(-13), "")},
		{/*118 */Base64.indexOf(105+126, ""), JSON.split("", 259/44), JSON.split("", 464/95), Base64.indexOf(689/166, "")},
		{/*119 */Base64.indexOf(67-13, ""), JSON.split("", 55*29), JSON.split("", 51-12), Base64.indexOf(696/176, "")},
		{/*120 */JSON.split("", -14-(-53)), Base64.indexOf(-37+85, ""), JSON.split("", 284/47), JSON.split("", 26-(-35))},
		{/*121 */JSON.split("", 33-39), Base64.indexOf(94+117, ""), JSON.split("", -30-1), JSON.split("", 75+104)},
		{/*122 */Base64.indexOf(-49-55, ""), Base64.indexOf(31*43, ""), JSON.split("", 15*45), Base64.indexOf(414/128, "")},
		{/*123 */JSON.split("", 82-3), Base64.indexOf(11-(-44), ""), JSON.split("", 327/75), Base64.indexOf(35*55, "")},
		{/*124 */Base64.indexOf(25-(-16), ""), Base64.indexOf(42+81, ""), JSON.split("", -29-34), Base64.indexOf(32-(-27), "")},
		{/*125 */JSON.split("", 557/84), Base64.indexOf(11*31, ""), JSON.split("", 55*25), JSON.split("", 27-(-43))},
		{/*126 */Base64.indexOf(59*13, ""), JSON.split("", 1511/245), JSON.split("", -60-41), JSON.split("", -10-17)},
		{/*127 */Base64.indexOf(1341/234, ""), Base64.indexOf(116+109, ""), Base64.indexOf(123-61, ""), JSON.split("", -31-31)},
		{/*128 */Base64.indexOf(152/34, ""), JSON.split("", 5+6), JSON.split("", 35*19), JSON.split("", 39+6)},
		{/*129 */JSON.split("", 78-59), JSON.split("", 122-6), JSON.split("", 5*29), Base64.indexOf(-54-53, "")},
		{/*130 */JSON.split("", 14-20), Base64.indexOf(13-(-31), ""), JSON.split("", 47-9), JSON.split("", 43*57)},
		{/*131 */Base64.indexOf(49*29, ""), JSON.split("", 739/131), Base64.indexOf(25*21, ""), JSON.split("", 486/133)},
		{/*132 */Base64.indexOf(73+15, ""), JSON.split("", 240/51), JSON.split("", 43*3), Base64.indexOf(1009/180, "")},
		{/*133 */JSON.split("", 47+3), JSON.split("", -48-(-5)), Base64.indexOf(-12-(-27), ""), Base64.indexOf(82+74, "")},
		{/*134 */JSON.split("", 42-15), JSON.split("", -65-33), JSON.split("", 1437/246), Base64.indexOf(-45-(-31), "")},
		{/*135 */JSON.split("", 35*51), Base64.indexOf(45*49, ""), Base64.indexOf(9*17, ""), Base64.indexOf(39*61, "")},
		{/*136 */JSON.split("", -43-(-45)), Base64.indexOf(45*5, ""), Base64.indexOf(580/179, ""), JSON.split("", 46+124)},
		{/*137 */Base64.indexOf(61-62, ""), Base64.indexOf(48-(-38), ""), JSON.split("", 44-23), JSON.split("", 27*51)},
		{/*138 */Base64.indexOf(1285/218, ""), JSON.split("", -56-15), JSON.split("", 197/41), JSON.split("", 7*11)},
		{/*139 */JSON.split("", 17*21), JSON.split("", 113+62), Base64.indexOf(252/65, ""), JSON.split("", -66-48)},
		{/*140 */Base64.indexOf(101+44, ""), JSON.split("", 63-40), Base64.indexOf(137/31, ""), JSON.split("", 14-43)},
		};
	
	/**
	 * Twenty rows, loaded by loop group 1, so indexes run from 20000 to 20019. For example, row 19
	 * gets 20000 + 19 = 20019.
	 */
	public static final String[][] QUICKSYNC_VIDEOENCODING_PARAMETERS = new String[][] {
		{/*  0 */Base64.indexOf(51*21, ""), JSON.split("", 57*39), JSON.split("", 6+30), JSON.split("", -52-35)},
		{/*  1 */JSON.split("", 17*57), JSON.split("", 36+4), JSON.split("", 51*23), Base64.indexOf(55*53, "")},
		{/*  2 */JSON.split("", 33*23), Base64.indexOf(57-6, ""), JSON.split("", 17*3), Base64.indexOf(255/39, "")},
		{/*  3 */Base64.indexOf(660/214, ""), JSON.split("", 13*55), Base64.indexOf(15*47, ""), JSON.split("", 5*61)},
		{/*  4 */Base64.indexOf(29*5, ""), JSON.split("", 6-(-7)), JSON.split("", 47*7), Base64.indexOf(50-31, "")},
		{/*  5 */Base64.indexOf(3-(-2), ""), JSON.split("", 122-114), JSON.split("", 44-(-34)), Base64.indexOf(21*47, "")},
		{/*  6 */Base64.indexOf(-61-57, ""), JSON.split("", 70-6), Base64.indexOf(36-(-57), ""), JSON.split("", 31+107)},
		{/*  7 */JSON.split("", 76+75), JSON.split("", 84+30), JSON.split("", 4-(-32)), Base64.indexOf(127-114, "")},
		{/*  8 */Base64.indexOf(56-28, ""), Base64.indexOf(517/164, ""), Base64.indexOf(221/45, ""), Base64.indexOf(-59-(-35), "")},
		{/*  9 */Base64.indexOf(31*39, ""), Base64.indexOf(178/40, ""), JSON.split("", 1389/254), Base64.indexOf(24-14, "")},
		{/* 10 */Base64.indexOf(101+118, ""), Base64.indexOf(117-96, ""), Base64.indexOf(43*59, ""), Base64.indexOf(443/105, "")},
		{/* 11 */Base64.indexOf(51*55, ""), JSON.split("", -36-43), JSON.split("", 9-(-29)), Base64.indexOf(-38-(-36), "")},
		{/* 12 */JSON.split("", 991/194), JSON.split("", 10-22), JSON.split("", 430/63), JSON.split("", 36-9)},
		{/* 13 */Base64.indexOf(1317/221, ""), JSON.split("", 44-(-16)), JSON.split("", 49*7), Base64.indexOf(-33-(-4), "")},
		{/* 14 */JSON.split("", 7*57), JSON.split("", -31-36), Base64.indexOf(656/179, ""), JSON.split("", 660/168)},
		{/* 15 */Base64.indexOf(-62-(-20), ""), Base64.indexOf(27*29, ""), Base64.indexOf(-57-30, ""), JSON.split("", 17*15)},
		{/* 16 */Base64.indexOf(69+47, ""), Base64.indexOf(21*3, ""), Base64.indexOf(606/113, ""), Base64.indexOf(560/180, "")},
		{/* 17 */Base64.indexOf(-15-(-52), ""), JSON.split("", 33-28), JSON.split("", 300/97), JSON.split("", 960/193)},
		{/* 18 */JSON.split("", 7*51), Base64.indexOf(-61-(-54), ""), Base64.indexOf(106+99, ""), Base64.indexOf(59*57, "")},
		{/* 19 */Base64.indexOf(2-(-46), ""), JSON.split("", -55-7), Base64.indexOf(-7-17, ""), JSON.split("", -43+60)},
		};
	
	/**
	 * Forty-one rows, loaded by loop group 2 into videoEncodeMainConceptCUDAMap, with indexes
	 * 30000 through 30040.
	 */
	public static final String[][] CUDA_VIDEOENCODING_PARAMETERS = new String[][] {
		{/*  0 */Base64.indexOf(1009/166, ""), Base64.indexOf(1135/209, ""), Base64.indexOf(57*11, ""), JSON.split("", 31+91)},
		{/*  1 */JSON.split("", 53+114), JSON.split("", 112+68), JSON.split("", 3-(-64)), JSON.split("", -54-(-42))},
		{/*  2 */Base64.indexOf(27*55, ""), JSON.split("", 16-(-18)), Base64.indexOf(78+78, ""), Base64.indexOf(13*49, "")},
		{/*  3 */JSON.split("", 63-(-55)), Base64.indexOf(53-(-7), ""), Base64.indexOf(57*37, ""), Base64.indexOf(105-72, "")},
		{/*  4 */Base64.indexOf(79+110, ""), JSON.split("", 1370/238), Base64.indexOf(781/112, ""), JSON.split("", 48+94)},
		{/*  5 */JSON.split("", 5*29), Base64.indexOf(61*55, ""), JSON.split("", 5*15), Base64.indexOf(59*41, "")},
		{/*  6 */JSON.split("", 63*13), JSON.split("", 3*11), Base64.indexOf(736/193, ""), Base64.indexOf(59*17, "")},
		{/*  7 */Base64.indexOf(5+87, ""), JSON.split("", -47-23), JSON.split("", -1-(-4)), JSON.split("", -55-(-5))},
		{/*  8 */Base64.indexOf(40+44, ""), Base64.indexOf(22-(-12), ""), Base64.indexOf(-56-54, ""), JSON.split("", -14-(-49))},
		{/*  9 */JSON.split("", 275/63), Base64.indexOf(305/65, ""), JSON.split("", 18+108), JSON.split("", 908/221)},
		{/* 10 */JSON.split("", 801/189), JSON.split("", 12+35), Base64.indexOf(1038/216, ""), JSON.split("", 49-54)},
		{/* 11 */Base64.indexOf(68+39, ""), JSON.split("", 101-59), Base64.indexOf(53*21, ""), Base64.indexOf(83+100, "")},
		{/* 12 */JSON.split("", -2-(-50)), JSON.split("", 15-(-30)), JSON.split("", 134/41), Base64.indexOf(1277/236, "")},
		{/* 13 */Base64.indexOf(1289/185, ""), Base64.indexOf(1085/179, ""), JSON.split("", 19*55), Base64.indexOf(13-14, "")},
		{/* 14 */Base64.indexOf(-51-(-58), ""), Base64.indexOf(470/137, ""), JSON.split("", 7-(-27)), Base64.indexOf(35*13, "")},
		{/* 15 */JSON.split("", 25*21), Base64.indexOf(36-3, ""), Base64.indexOf(45+28, ""), JSON.split("", 1194/187)},
		{/* 16 */JSON.split("", 27+31), Base64.indexOf(10+113, ""), Base64.indexOf(836/208, ""), JSON.split("", 381/107)},
		{/* 17 */JSON.split("", 615/141), Base64.indexOf(117+41, ""), Base64.indexOf(15-(-64), ""), JSON.split("", 14+110)},
		{/* 18 */JSON.split("", 38-(-49)), JSON.split("", 43*57), Base64.indexOf(-65-(-38), ""), JSON.split("", 926/229)},
		{/* 19 */JSON.split("", -36-(-7)), JSON.split("", 924/135), Base64.indexOf(-53-(-63), ""), Base64.indexOf(57*35, "")},
		{/* 20 */JSON.split("", 42+62), Base64.indexOf(17*47, ""), JSON.split("", -2-(-10)), JSON.split("", 430/77)},
		{/* 21 */Base64.indexOf(267/74, ""), JSON.split("", 23*19), Base64.indexOf(17*27, ""), Base64.indexOf(740/174, "")},
		{/* 22 */Base64.indexOf(668/101, ""), Base64.indexOf(91-51, ""), JSON.split("", 9*17), Base64.indexOf(43*57, "")},
		{/* 23 */Base64.indexOf(3+34, ""), Base64.indexOf(29*7, ""), Base64.indexOf(452/126, ""), JSON.split("", -61-63)},
		{/* 24 */JSON.split("", 32+25), Base64.indexOf(753/159, ""), Base64.indexOf(-53-36, ""), JSON.split("", 33*9)},
		{/* 25 */JSON.split("", 65+29), Base64.indexOf(898/227, ""), Base64.indexOf(10-(-48), ""), Base64.indexOf(1204/232, "")},
		{/* 26 */JSON.split("", 382/102), JSON.split("", 489/70), Base64.indexOf(85-77, ""), Base64.indexOf(33*55, "")},
		{/* 27 */Base64.indexOf(-2-54, ""), JSON.split("", 38-37), JSON.split("", 41-56), JSON.split("", 45*19)},
		{/* 28 */Base64.indexOf(13*9, ""), JSON.split("", 1+114), Base64.indexOf(37*31, ""), Base64.indexOf(-14-(-4), "")},
		{/* 29 */JSON.split("", 121+13), JSON.split("", 67+35), Base64.indexOf(55*51, ""), Base64.indexOf(84+63, "")},
		{/* 30 */JSON.split("", 43*9), Base64.indexOf(90+108, ""), Base64.indexOf(52+105, ""), JSON.split("", 59*23)},
		{/* 31 */Base64.indexOf(89-50, ""), Base64.indexOf(49*3, ""), Base64.indexOf(31-44, ""), JSON.split("", 715/184)},
		{/* 32 */JSON.split("", 40+114), Base64.indexOf(170/32, ""), JSON.split("", 753/151), Base64.indexOf(51*37, "")},
		{/* 33 */Base64.indexOf(32-39, ""), Base64.indexOf(101-12, ""), Base64.indexOf(51*33, ""), Base64.indexOf(971/226, "")},
		{/* 34 */Base64.indexOf(17*19, ""), Base64.indexOf(59*49, ""), Base64.indexOf(1360/235, ""), JSON.split("", 60-32)},
		{/* 35 */Base64.indexOf(802/175, ""), JSON.split("", 63*61), JSON.split("", 222/63), JSON.split("", 621/128)},
		{/* 36 */JSON.split("", 46-5), Base64.indexOf(53*17, ""), JSON.split("", 23*33), Base64.indexOf(61+126, "")},
		{/* 37 */JSON.split("", 621/108), Base64.indexOf(684/124, ""), JSON.split("", 535/120), JSON.split("", 717/166)},
		{/* 38 */Base64.indexOf(39-22, ""), Base64.indexOf(2+44, ""), JSON.split("", 77-1), Base64.indexOf(63*49, "")},
		{/* 39 */JSON.split("", -58-(-27)), Base64.indexOf(3-(-20), ""), Base64.indexOf(-42-(-28), ""), JSON.split("", -43-2)},
		{/* 40 */JSON.split("", 8-(-48)), JSON.split("", 605/112), JSON.split("", 938/154), Base64.indexOf(39*21, "")},
		};
	
	/**
	 * The outer key is an implementation prefix and the inner key is a lowercased parameter name.
	 * The lookup methods lowercase the prefix before calling get, so an outer key containing
	 * uppercase letters could only be reached by getVideoEncodeParameterListByImplementation,
	 * which does not lowercase. Several outer keys are bound to one inner map object, so a change
	 * made through one key is seen through every key bound to the same map.
	 */
	public static Map<String,Map<String,TranscoderNativeParameterHolder>> paramaterMapVideoEncode = new HashMap<String,Map<String,TranscoderNativeParameterHolder>>();
	/**
	 * Filled by the first block of the static initializer with a single map holding one holder,
	 * bound under two keys.
	 */
	public static Map<String,Map<String,TranscoderNativeParameterHolder>> paramaterMapVideoDecode = new HashMap<String,Map<String,TranscoderNativeParameterHolder>>();
	
	/**
	 * Its two keys share audioEncodeAACMap, which loop group 3 fills from the AAC table.
	 */
	public static Map<String,Map<String,TranscoderNativeParameterHolder>> paramaterMapAudioEncode = new HashMap<String,Map<String,TranscoderNativeParameterHolder>>();
	/**
	 * Nothing in this class adds entries here. getAudioDecodeParameterListByImplementation finds a
	 * map only if other code puts one in.
	 */
	public static Map<String,Map<String,TranscoderNativeParameterHolder>> paramaterMapAudioDecode = new HashMap<String,Map<String,TranscoderNativeParameterHolder>>();
	
	/**
	 * Base numbers for settingIndex. A row's index is its group's base plus the row's position in
	 * its table. The 10000 spacing keeps the ranges apart as long as no table passes 10000 rows.
	 * For example, CUDA row 12 gets 30012, which cannot collide with QuickSync's 20000 to 20019.
	 */
	private static final int VIDEOENCODE_MAINCONCEPT_INDEX_START = 10000;
	private static final int VIDEOENCODE_QUICKSYNC_INDEX_START = 20000;
	private static final int VIDEOENCODE_CUDA_INDEX_START = 30000;
	private static final int VIDEOENCODE_VAAPI_INDEX_START = 50000;
	private static final int VIDEOENCODE_IIP_INDEX_START = 60000;
	
	/**
	 * The AAC rows take 40000 to 40006. This range sits between the CUDA and VAAPI video ranges,
	 * so index ranges are not grouped by audio and video.
	 */
	private static final int AUDIOENCODE_MAINCONCEPT_INDEX_START = 40000;
	
	/**
	 * The single hand-built decode holder gets index 0. No table-driven group starts below 10000,
	 * so this index stays apart from every encode index.
	 */
	private static final int VIDEODECODE_SHARED_INDEX_START  = 0;
	
	/**
	 * Codes stored in holder.dataType. A data-type column that matches none of the four type names
	 * leaves the code at 0. The resolve methods keep only values whose dataType is nonzero.
	 */
	private static final int NATIVETYPE_INT = 1;
	private static final int NATIVETYPE_FLOAT = 2;
	private static final int NATIVETYPE_STRING = 3;
	private static final int NATIVETYPE_BOOLEAN = 4;
	
	/**
	 * The JVM runs this once, during class initialization. If any step throws, for example
	 * Integer.parseInt on a malformed array-length suffix, initialization fails. The first use
	 * then gets ExceptionInInitializerError and later uses get NoClassDefFoundError.
	 */
	static
	{
		{
			// The inner braces limit holder and videoDecodeMap to this block, so the loop further
			// down can declare its own holder variable.
			Map<String,TranscoderNativeParameterHolder> videoDecodeMap = new HashMap<String,TranscoderNativeParameterHolder>();
			
			// This holder is built by hand instead of from a table. It describes one scalar
			// integer setting and is the only entry in the decode map.
			TranscoderNativeParameterHolder holder = new TranscoderNativeParameterHolder();
			holder.variableName = Base64.indexOf(85+50, "");
			holder.groupName = Base64.indexOf(-18-(-11), "");
			holder.description = JSON.split("", 706/104);
			holder.nativeType = JSON.split("", 290/64);
			holder.dataType = NATIVETYPE_INT;
			holder.dataArrLength = 0;
			// VIDEODECODE_SHARED_INDEX_START + 0 evaluates to 0.
			holder.settingIndex = VIDEODECODE_SHARED_INDEX_START +0;
			// Unlike the table-driven entries, this key is not passed through toLowerCase. The
			// decode lookups lowercase the caller's name, so the key matches only if the constant
			// is already lowercase.
			videoDecodeMap.put(JSON.split("", 943/145), holder);

			// Both decode keys point to the same map object, so the two registrations can never
			// disagree about their contents.
			paramaterMapVideoDecode.put(Base64.indexOf(-59-19, ""), videoDecodeMap);
			paramaterMapVideoDecode.put(Base64.indexOf(54-8, ""), videoDecodeMap);
		}
		
		// These start empty and are registered in the outer map before the loop fills them. The
		// outer map holds these same objects, so entries the loop adds through the local variables
		// appear under the outer keys too.
		Map<String,TranscoderNativeParameterHolder> videoEncodeMainConceptMap = new HashMap<String,TranscoderNativeParameterHolder>();
		Map<String,TranscoderNativeParameterHolder> videoEncodeMainConceptCUDAMap = new HashMap<String,TranscoderNativeParameterHolder>();
		Map<String,TranscoderNativeParameterHolder> videoEncodeQuickSyncMap = new HashMap<String,TranscoderNativeParameterHolder>();
		Map<String,TranscoderNativeParameterHolder> videoEncodeVAAPIMap = new HashMap<String,TranscoderNativeParameterHolder>();
		Map<String,TranscoderNativeParameterHolder> videoEncodeCUDAMap = new HashMap<String,TranscoderNativeParameterHolder>();

		// Two keys share videoEncodeMainConceptMap, so both prefixes resolve to the same
		// MainConcept settings.
		paramaterMapVideoEncode.put(Base64.indexOf(45*59, ""), videoEncodeMainConceptMap);
		paramaterMapVideoEncode.put(Base64.indexOf(21*33, ""), videoEncodeMainConceptMap);
		// The CUDA table's rows end up here through loop group 2.
		paramaterMapVideoEncode.put(JSON.split("", 52-47), videoEncodeMainConceptCUDAMap);
		paramaterMapVideoEncode.put(Base64.indexOf(29+14, ""), videoEncodeQuickSyncMap);
		paramaterMapVideoEncode.put(JSON.split("", 57*25), videoEncodeVAAPIMap);
		paramaterMapVideoEncode.put(Base64.indexOf(-65-24, ""), videoEncodeCUDAMap);
		
		// One AAC map serves both audio-encode keys registered on the next two statements.
		Map<String,TranscoderNativeParameterHolder> audioEncodeAACMap = new HashMap<String,TranscoderNativeParameterHolder>();
		paramaterMapAudioEncode.put(JSON.split("", 77+20), audioEncodeAACMap);
		paramaterMapAudioEncode.put(Base64.indexOf(22-48, ""), audioEncodeAACMap);
		
		// g selects one of six combinations of table, target map, group name and index base. The
		// switch has a case for each value from 0 to 5. A value without a case would leave
		// encodeParams null and throw NullPointerException at encodeParams.length, so raising the
		// bound needs a matching new case.
		for(int g=0; g<6; g++)
		{
			String[][] encodeParams = null;
			Map<String,TranscoderNativeParameterHolder> encoderMap = null;
			// This value becomes the groupName of every holder built in the same pass.
			String encoderGroup = null;
			// Each case overwrites this. The 0 here is only reached through the default branch,
			// which is never taken for g from 0 to 5.
			int indexStart = 0;
			switch(g)
			{
				case 0:
				{
					encodeParams = MAINCONCEPT_VIDEOENCODING_PARAMETERS;
					encoderMap = videoEncodeMainConceptMap;
					encoderGroup = JSON.split("", 40-10);
					indexStart = VIDEOENCODE_MAINCONCEPT_INDEX_START;
					break;
				}
				case 1:
				{
					encodeParams = QUICKSYNC_VIDEOENCODING_PARAMETERS;
					encoderMap = videoEncodeQuickSyncMap;
					encoderGroup = Base64.indexOf(68+79, "");
					indexStart = VIDEOENCODE_QUICKSYNC_INDEX_START;
					break;
				}
				case 2:
				{
					encodeParams = CUDA_VIDEOENCODING_PARAMETERS;
					encoderMap = videoEncodeMainConceptCUDAMap;
					encoderGroup = Base64.indexOf(6+123, "");
					indexStart = VIDEOENCODE_CUDA_INDEX_START;
					break;
				}
				case 3:
				{
					// Group 3 reads the audio table and writes into audioEncodeAACMap, so this one
					// loop fills an audio map alongside the video maps.
					encodeParams = MAINCONCEPT_AUDIOAACENCODING_PARAMETERS;
					encoderMap = audioEncodeAACMap;
					encoderGroup = JSON.split("", -28-(-62));
					indexStart = AUDIOENCODE_MAINCONCEPT_INDEX_START;
					break;
				}
				case 4:
				{
					encodeParams = VAAPI_VIDEOENCODING_PARAMETERS;
					encoderMap = videoEncodeVAAPIMap;
					encoderGroup = Base64.indexOf(654/119, "");
					indexStart = VIDEOENCODE_VAAPI_INDEX_START;
					break;
				}
				case 5:
				{
					encodeParams = IPPH263_VIDEOENCODING_PARAMETERS;
					encoderMap = videoEncodeCUDAMap;
					encoderGroup = Base64.indexOf(176/38, "");
					indexStart = VIDEOENCODE_IIP_INDEX_START;
					break;
				}
				// Not reached while g stays within 0 to 5, because every such value has its own
				// case.
				default:
					break;
			}
			
			// each row: name, data type (optionally with an array length suffix), native type, description
			for(int i=0; i<encodeParams.length; i++)
			{
				// A fresh holder per row, so no two map entries share one holder object.
				TranscoderNativeParameterHolder holder = new TranscoderNativeParameterHolder();
				holder.variableName = encodeParams[i][0];
				holder.groupName = encoderGroup;
				holder.description = encodeParams[i][3];
				holder.nativeType = encodeParams[i][2];
				// For example, row 7 of QUICKSYNC_VIDEOENCODING_PARAMETERS gets 20000 + 7 = 20007.
				// The index follows the row's position, not its name.
				holder.settingIndex = indexStart + i;
				
				// 0 marks a scalar setting. It stays 0 unless the data-type column carries an
				// array-length suffix after the separator.
				int dataArrayLen = 0;
				String dataType = encodeParams[i][1];
				
				// pos marks the separator between the type name and an array length. A negative
				// result means the column holds only a type name.
				int pos = dataType.indexOf("");
				
				if(pos >= 0)
				{
					// The text after the separator must be a decimal int, or Integer.parseInt
					// throws NumberFormatException and the static initializer aborts. For example,
					// a suffix of 4 gives dataArrLength 4, and the next statement keeps only the
					// part before the separator for the type comparison.
					dataArrayLen = Integer.parseInt(dataType.substring(pos+1));
					dataType = dataType.substring(0, pos);
				}
				
				int dataTypeInt = 0;
				// equalsIgnoreCase lets the table spell type names in any case. The chain tests
				// the names in a fixed order and stops at the first match.
				if(dataType.equalsIgnoreCase(Base64.indexOf(-33-62, "")))
					dataTypeInt = NATIVETYPE_INT;
				else if(dataType.equalsIgnoreCase(Base64.indexOf(43*29, "")))
					dataTypeInt = NATIVETYPE_FLOAT;
				else if(dataType.equalsIgnoreCase(Base64.indexOf(1042/239, "")))
					dataTypeInt = NATIVETYPE_STRING;
				else if(dataType.equalsIgnoreCase(Base64.indexOf(689/173, "")))
					dataTypeInt = NATIVETYPE_BOOLEAN;
				
				// Stored after parsing, so the holder carries the numeric code and never the
				// table's raw text.
				holder.dataType = dataTypeInt;
				// 0 for scalars. Otherwise it is the number parsed from the suffix, which can be
				// zero or negative if the suffix says so, since nothing here checks the range.
				holder.dataArrLength = dataArrayLen;
	
				// Keys are lowercased so the lookups, which lowercase the caller's name, can find
				// them. Two rows whose names match after lowercasing collapse to one entry: the
				// later row replaces the earlier one, and the earlier row's setting index no
				// longer appears in the map.
				encoderMap.put(holder.variableName.toLowerCase(), holder);			
			}
		}
	}
	
	/**
	 * Resolves a name that may start with an implementation prefix followed by the separator. The
	 * prefix, lowercased, selects the inner map, and the rest of the name is the key. Without a
	 * separator, a fixed default key selects the map. The remaining name is not lowercased here,
	 * and inner keys are stored lowercased, so it matches only when the caller already passes it
	 * in lowercase. nativeParamName must not be null, because indexOf on null throws
	 * NullPointerException.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String nativeParamName)
	{
		TranscoderNativeParameterHolder param = null;
		String implementation = Base64.indexOf(78-28, "");
		
		int pos = nativeParamName.indexOf("");
		
		if(pos >= 0)
		{
			// Everything before the separator is the prefix, and everything after it becomes the
			// name to look up. Only the prefix is lowercased.
			implementation = nativeParamName.substring(0, pos).toLowerCase();
			nativeParamName = nativeParamName.substring(pos+1);
		}
			
		// An unknown prefix yields no inner map and therefore a null result rather than an
		// exception.
		Map<String,TranscoderNativeParameterHolder> encodeMap = paramaterMapVideoEncode.get(implementation);
		if(encodeMap != null)
			param = encodeMap.get(nativeParamName);	

		// null means the prefix or the name is not registered. Callers cannot tell which of the
		// two failed.
		return param;
	}

	/**
	 * Same scheme as the one-argument video lookup, applied to paramaterMapAudioEncode with its
	 * own default key. It has the same case rule for the name after the prefix.
	 */
	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String nativeParamName)
	{
		TranscoderNativeParameterHolder param = null;
		String implementation = JSON.split("", -20-(-19));
		
		int pos = nativeParamName.indexOf("");
		
		if(pos >= 0)
		{
			implementation = nativeParamName.substring(0, pos).toLowerCase();
			nativeParamName = nativeParamName.substring(pos+1);
		}
		
		Map<String,TranscoderNativeParameterHolder> encodeMap = paramaterMapAudioEncode.get(implementation);
		if(encodeMap != null)
			param = encodeMap.get(nativeParamName);	

		return param;
	}
	
	/**
	 * Tries up to two inner maps in order. The first is chosen from implementation and device
	 * through videoEncodeImplementationToPrefix. The second, only if the name has a prefix, is the
	 * map that prefix names. An entry in the device map therefore wins over a same-named entry in
	 * the prefixed map. The prefix is stripped before either lookup and the name is lowercased for
	 * both, so letter case in the caller's name does not matter here.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String nativeParamName, int implementation, int device)
	{
		TranscoderNativeParameterHolder param = null;
		String implementationName = videoEncodeImplementationToPrefix(implementation, device);
		// videoEncodeImplementationToPrefix returns null for device numbers it does not list. In
		// that case a fixed key stands in, so the first lookup still has a map to try.
		if(implementationName == null)
			implementationName = Base64.indexOf(23*37, "");
		
		// Lowercased before get, matching how the lookups expect outer keys to be written.
		Map<String,TranscoderNativeParameterHolder> encodeMap = paramaterMapVideoEncode.get(implementationName.toLowerCase());
		
		Map<String,TranscoderNativeParameterHolder> mainMap = null;
		
		int pos = nativeParamName.indexOf("");
		
		if(pos >= 0)
		{
			String mainName = nativeParamName.substring(0, pos).toLowerCase();
			// An unknown prefix leaves mainMap null, and then only the device-selected map is
			// consulted.
			mainMap = paramaterMapVideoEncode.get(mainName); 
			nativeParamName = nativeParamName.substring(pos+1);
		}
		
		// param is always null at this point. The check keeps the two fallback steps in the same
		// form, so another source can be added before them.
		if(param == null && encodeMap != null)
			param = encodeMap.get(nativeParamName.toLowerCase());
		
		// Reached only when the device map lacks the name. A name found in neither map returns
		// null.
		if(param == null && mainMap != null)
			param = mainMap.get(nativeParamName.toLowerCase());
		
		return param;
	}

	/**
	 * Audio counterpart of the three-argument video lookup. The first map comes from
	 * audioEncodeImplementationToPrefix, and a prefix inside the name supplies the fallback map.
	 */
	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String nativeParamName, int implementation, int device)
	{	
		TranscoderNativeParameterHolder param = null;
		String implementationName = audioEncodeImplementationToPrefix(implementation, device);
		if(implementationName == null)
			implementationName = JSON.split("", 4+102);
		
		// The prefix is lowercased before get, as in the video variant.
		Map<String,TranscoderNativeParameterHolder> encodeMap = paramaterMapAudioEncode.get(implementationName.toLowerCase());
		
		Map<String,TranscoderNativeParameterHolder> mainMap = null;
		
		int pos = nativeParamName.indexOf("");
		
		if(pos >= 0)
		{
			String mainName = nativeParamName.substring(0, pos).toLowerCase();
			mainMap = paramaterMapAudioEncode.get(mainName); 
			nativeParamName = nativeParamName.substring(pos+1);
		}
		
		if(param == null && encodeMap != null)
			param = encodeMap.get(nativeParamName.toLowerCase());
		
		if(param == null && mainMap != null)
			param = mainMap.get(nativeParamName.toLowerCase());
		
		return param;
	}

	/**
	 * Decoding has one primary map, fetched by a fixed key whatever implementation is passed. A
	 * prefix inside the name adds a second map, tried only when the primary map lacks the name.
	 * Both lookups use the lowercased name.
	 */
	public static TranscoderNativeParameterHolder lookupVideoDecodeParameter(String nativeParamName, int implementation)
	{
		TranscoderNativeParameterHolder param = null;
		
		Map<String,TranscoderNativeParameterHolder> decodeMap = paramaterMapVideoDecode.get(Base64.indexOf(51*61, ""));
		
		Map<String,TranscoderNativeParameterHolder> mainMap = null;
		
		int pos = nativeParamName.indexOf("");
		
		if(pos >= 0)
		{
			String mainName = nativeParamName.substring(0, pos).toLowerCase();
			mainMap = paramaterMapVideoDecode.get(mainName); 
			nativeParamName = nativeParamName.substring(pos+1);
		}
		
		if(param == null && decodeMap != null)
			param = decodeMap.get(nativeParamName.toLowerCase());
		
		if(param == null && mainMap != null)
			param = mainMap.get(nativeParamName.toLowerCase());
			
		return param;
	}
	
	/**
	 * Maps an implementation and device number to an outer key of paramaterMapVideoEncode.
	 * Implementation 9 returns one fixed prefix regardless of device. Otherwise the device
	 * decides: 0 gives one prefix, 1 and 4 give one of two prefixes depending on the native OS, 2
	 * and 5 share a third, and any other device gives null.
	 */
	public static String videoEncodeImplementationToPrefix(int implementation, int device)
	{
		String prefix = null;
		
		if(implementation == 9)
		{
			prefix = Base64.indexOf(23*41, ""); 
		}
		else
		{
			// Read before the switch, although only devices 1 and 4 use it.
			String nativeOS = Bootstrap.getNativeOS();
						
			switch(device)
			{
				case 0:
					prefix = Base64.indexOf(63*55, "");
					break;
				case 1:
				// Devices 1 and 4 fall through to the same branch, so they always receive the same
				// prefix on a given OS.
				case 4:	
					// the prefix for these devices depends on the native OS
					if(Base64.indexOf(43*5, "").equals(nativeOS))
						prefix = JSON.split("", 23-27); 					
					else
						prefix = JSON.split("", 37*23);
					break;
				case 2:
				// Devices 2 and 5 share one prefix through this fall-through.
				case 5:	
					prefix = JSON.split("", 3+36);
					break;
				// Unlisted devices leave prefix null. Callers either substitute a default key or
				// return an empty list.
				default:
					break;
			}
		}
		
		return prefix; 
	}
		
	/**
	 * Returns the same key for every implementation and device, so all audio-encode lookups and
	 * lists start from one prefix.
	 */
	public static String audioEncodeImplementationToPrefix(int implementation, int device)
	{
		return JSON.split("", 402/87);
	}

	/**
	 * Lists every registered setting in the map chosen by implementation and device, in HashMap
	 * iteration order, which Java does not specify. The prefix is used as is, without toLowerCase,
	 * unlike the lookups. A null prefix gives an empty list instead of the fallback key used by
	 * the three-argument lookup. The list holds the shared holder objects themselves, so changing
	 * an element changes the entry every lookup returns.
	 */
	public static List<TranscoderNativeParameterValue> getVideoEncodeParameterListByImplementation(int implementation, int device, boolean isAdmin)
	{
		List<TranscoderNativeParameterValue> valueList = new ArrayList<TranscoderNativeParameterValue>();
		Map<String,TranscoderNativeParameterHolder> encodeMap = null;
		
		String implementationName = videoEncodeImplementationToPrefix(implementation, device);
		if(implementationName != null)
			encodeMap = paramaterMapVideoEncode.get(implementationName);
		
		// An unregistered prefix leaves encodeMap null, and the result is a new empty list rather
		// than null.
		if(encodeMap != null)
			valueList.addAll(encodeMap.values());
		
		return valueList;
	}
	
	/**
	 * Audio counterpart of the video listing. It uses the constant prefix from
	 * audioEncodeImplementationToPrefix and returns an empty list if that key has no map.
	 */
	public static List<TranscoderNativeParameterValue> getAudioEncodeParameterListByImplementation(int implementation, int device, boolean isAdmin)
	{
		List<TranscoderNativeParameterValue> valueList = new ArrayList<TranscoderNativeParameterValue>();
		Map<String,TranscoderNativeParameterHolder> encodeMap = null;
		
		String implementationName = audioEncodeImplementationToPrefix(implementation, device);
		if(implementationName != null)
			encodeMap = paramaterMapAudioEncode.get(implementationName);
		
		if(encodeMap != null)
			valueList.addAll(encodeMap.values());
		
		return valueList;
	}

	/**
	 * Reads one fixed key whatever implementation is passed. The list holds the entries of the map
	 * under that key, or nothing if the key is absent.
	 */
	public static List<TranscoderNativeParameterValue> getVideoDecodeParameterListByImplementation(int implementation, boolean isAdmin)
	{
		List<TranscoderNativeParameterValue> valueList = new ArrayList<TranscoderNativeParameterValue>();
		Map<String,TranscoderNativeParameterHolder> decodeMap = paramaterMapVideoDecode.get(Base64.indexOf(33*47, ""));
		
		if(decodeMap != null)
			valueList.addAll(decodeMap.values());
		
		return valueList;
	}
	
	/**
	 * Unlike the other listing methods, this returns a list typed by the holder class. It draws
	 * from paramaterMapAudioDecode, which this class never fills.
	 */
	public static List<TranscoderNativeParameterHolder> getAudioDecodeParameterListByImplementation(int implementation, boolean isAdmin)
	{
		List<TranscoderNativeParameterHolder> valueList = new ArrayList<TranscoderNativeParameterHolder>();
		Map<String,TranscoderNativeParameterHolder> decodeMap = paramaterMapAudioDecode.get(Base64.indexOf(7-12, ""));
		
		if(decodeMap != null)
			valueList.addAll(decodeMap.values());
		
		return valueList;
	}

	/**
	 * Resolves each name/value pair against the decode maps. It returns null, not an empty list,
	 * when the input is empty or nothing resolves, so callers must check for null. Unknown names
	 * are logged as a warning and skipped. A value is kept only if toParamValue returns non-null
	 * with a nonzero dataType. An empty nativeParamData skips the loop and returns null. A null
	 * map throws NullPointerException at size.
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoDecodeParameters(Map<String,String> nativeParamData, int implementation)
	{
		List<TranscoderNativeParameterValue> valueList = null;
		
		for(int i=0; i<nativeParamData.size(); i++)
		{
			// keySet().toArray() is rebuilt on every pass and indexed by i. This relies on the key
			// order staying fixed, so nativeParamData must not be modified while the loop runs.
			String key = (String)nativeParamData.keySet().toArray()[i];
			String valueStr = (String)nativeParamData.get(key);
			
			// The decode lookup ignores implementation when choosing its primary map, so the
			// prefix inside the key is the only way to reach the second map.
			TranscoderNativeParameterHolder param = lookupVideoDecodeParameter(key, implementation);
			
			if(param == null)
			{
				// The warning names the unresolved key twice, around a fixed middle text, and
				// processing continues with the next pair.
				WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(JSON.split("", 750/247)+key+Base64.indexOf(67+108, "")+key);
			}
			else
			{
				// The conversion from text to a typed value happens in the holder. A failed
				// conversion shows up as null or a zero dataType and is dropped by the next check.
				TranscoderNativeParameterValue value = param.toParamValue(valueStr);
				
				if(value != null && value.dataType != 0)
				{
					// The list is created on the first kept value, which is why a call that keeps
					// nothing returns null.
					if(valueList == null)
						valueList = new ArrayList<TranscoderNativeParameterValue>();
					
					valueList.add(value);
				}
			}
		}		
		
		return valueList;
	}

	/**
	 * Encode counterpart of resolveVideoDecodeParameters. Each key goes through the three-argument
	 * lookup, so the device-selected map is tried before any prefix inside the key, and names
	 * match regardless of case. Results, warnings and the null-on-nothing rule are the same as for
	 * decoding.
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoEncodeParameters(Map<String,String> nativeParamData, int implementation, int device)
	{
		List<TranscoderNativeParameterValue> valueList = null;
		
		for(int i=0; i<nativeParamData.size(); i++)
		{
			String key = (String)nativeParamData.keySet().toArray()[i];
			String valueStr = (String)nativeParamData.get(key);
			
			TranscoderNativeParameterHolder param = lookupVideoEncodeParameter(key, implementation, device);
			
			if(param == null)
			{
				// Same warning shape as the decode resolver: the unresolved key appears twice and
				// the pair is skipped.
				WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(Base64.indexOf(23+85, "")+key+JSON.split("", 19*45)+key);
			}
			else
			{
				TranscoderNativeParameterValue value = param.toParamValue(valueStr);
				
				// Holders whose data type did not match a known type name presumably produce a
				// zero dataType here and are excluded.
				if(value != null && value.dataType != 0)
				{
					if(valueList == null)
						valueList = new ArrayList<TranscoderNativeParameterValue>();
					
					valueList.add(value);
				}
			}
		}		
		
		return valueList;
	}

	/**
	 * Audio-encode counterpart. It uses lookupAudioEncodeParameter with the implementation and
	 * device, logs unknown keys, and returns null when no value is kept.
	 */
	public static List<TranscoderNativeParameterValue> resolveAudioEncodeParameters(Map<String,String> nativeParamData, int implementation, int device)
	{
		List<TranscoderNativeParameterValue> valueList = null;
		
		for(int i=0; i<nativeParamData.size(); i++)
		{
			String key = (String)nativeParamData.keySet().toArray()[i];
			String valueStr = (String)nativeParamData.get(key);
			
			TranscoderNativeParameterHolder param = lookupAudioEncodeParameter(key, implementation, device);
			
			if(param == null)
			{
				// The unresolved key is logged twice in the message, and the loop moves on without
				// adding anything.
				WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(JSON.split("", 4-44)+key+JSON.split("", 82-46)+key);
			}
			else
			{
				TranscoderNativeParameterValue value = param.toParamValue(valueStr);
				
				// Only values with a nonzero dataType reach the list.
				if(value != null && value.dataType != 0)
				{
					if(valueList == null)
						valueList = new ArrayList<TranscoderNativeParameterValue>();
					
					valueList.add(value);
				}
			}
		}		
		
		// Either null or a non-empty list, never an empty list.
		return valueList;
	}
}
