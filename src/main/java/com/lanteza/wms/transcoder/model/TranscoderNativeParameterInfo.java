/*
 * Builds static lookup tables that map textual native transcoder parameter names to
 * TranscoderNativeParameterHolder entries, for video encoding and video decoding. A static
 * initializer turns three four-column string tables into holders. It gives each holder a type
 * code, an optional array length and a setting index, and stores it in a per-implementation map
 * under its lowercased name. The lookup methods split an optional prefix from a caller's key to
 * choose a map, and the resolve methods use them to convert a map of raw string settings into
 * typed parameter values. All state is in public static maps that are filled once when the class
 * initializes and are shared by every caller.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Has only static members; every method reads the maps that the static initializer below fills, so
 * callers never need an instance.
 */
public class TranscoderNativeParameterInfo {

	/**
	 * The four PARAM_PREFIX constants are not read anywhere in this class; the initializer and the
	 * lookups get their prefixes from separately computed strings.
	 */
	public static final String PARAM_PREFIX_MAINCONCEPT = "";
	public static final String PARAM_PREFIX_DEFAULT = "";
	public static final String PARAM_PREFIX_CUDA = "";
	public static final String PARAM_PREFIX_QUICKSYNC = "";

	/**
	 * Each row describes one encoder parameter in four columns. The initializer reads column 0 as
	 * the variable name (also the lowercased map key), column 1 as the data type name with an
	 * optional array length after a separator, column 2 as the native type and column 3 as the
	 * description. Rows are numbered by position: row a gets setting index 10000 + a, so
	 * reordering or inserting rows changes the indexes of every later row.
	 */
	public static final String[][] MAINCONCEPT_VIDEOENCODING_PARAMETERS = new String[][] {
			{ Base64.valueOf("", 741 / 175), Base64.valueOf("", 116 / 36), Base64.valueOf("", 125 - 8),
				FileChunk.copyValueOf(547 / 172, "") },
			{ Base64.valueOf("", 43 * 5), Base64.valueOf("", 218 / 36), Base64.valueOf("", 759 / 143),
				FileChunk.copyValueOf(6 - 17, "") },
			{ FileChunk.copyValueOf(783 / 185, ""), Base64.valueOf("", 74 - 49), Base64.valueOf("", 13 * 29),
				Base64.valueOf("", 556 / 108) },
			{ Base64.valueOf("", 43 * 25), FileChunk.copyValueOf(-56 - -51, ""), Base64.valueOf("", 113 - 67),
				Base64.valueOf("", 72 + 120) },
			{ FileChunk.copyValueOf(31 * 63, ""), Base64.valueOf("", 45 * 19), FileChunk.copyValueOf(576 / 114, ""),
				FileChunk.copyValueOf(63 * 21, "") },
			{ Base64.valueOf("", -23 - -39), Base64.valueOf("", 981 / 141), FileChunk.copyValueOf(21 * 35, ""),
				FileChunk.copyValueOf(25 + 32, "") },
			{ FileChunk.copyValueOf(37 * 57, ""), Base64.valueOf("", 1040 / 254), Base64.valueOf("", 1288 / 254),
				Base64.valueOf("", 15 * 27) },
			{ Base64.valueOf("", 28 + 104), FileChunk.copyValueOf(9 - 17, ""), Base64.valueOf("", 37 + 40),
				Base64.valueOf("", 57 + 15) },
			{ Base64.valueOf("", 72 - 41), Base64.valueOf("", -10 - -39), Base64.valueOf("", 629 / 159),
				Base64.valueOf("", 111 + 18) },
			{ FileChunk.copyValueOf(12 - 8, ""), Base64.valueOf("", 117 + 33), FileChunk.copyValueOf(35 + 35, ""),
				FileChunk.copyValueOf(126 + 5, "") },
			{ Base64.valueOf("", -6 - -32), FileChunk.copyValueOf(11 * 27, ""), FileChunk.copyValueOf(700 / 175, ""),
				FileChunk.copyValueOf(93 - 53, "") },
			{ Base64.valueOf("", 45 * 51), Base64.valueOf("", 100 + 66), FileChunk.copyValueOf(-43 - 21, ""),
				FileChunk.copyValueOf(52 - 1, "") },
			{ FileChunk.copyValueOf(49 - 29, ""), FileChunk.copyValueOf(17 * 5, ""), Base64.valueOf("", 47 * 9),
				Base64.valueOf("", 6 + 91) },
			{ Base64.valueOf("", 397 / 127), Base64.valueOf("", 29 - 31), Base64.valueOf("", 949 / 219),
				FileChunk.copyValueOf(80 + 74, "") },
			{ FileChunk.copyValueOf(111 + 101, ""), Base64.valueOf("", 7 * 47), Base64.valueOf("", 15 * 31),
				FileChunk.copyValueOf(13 - 7, "") },
			{ Base64.valueOf("", 5 + 75), FileChunk.copyValueOf(29 * 57, ""), Base64.valueOf("", 142 / 35),
				FileChunk.copyValueOf(979 / 216, "") },
			{ FileChunk.copyValueOf(45 * 5, ""), Base64.valueOf("", 43 * 63), FileChunk.copyValueOf(390 / 72, ""),
				Base64.valueOf("", 29 * 25) },
			{ Base64.valueOf("", 5 * 17), Base64.valueOf("", -27 - 49), Base64.valueOf("", 1075 / 181),
				FileChunk.copyValueOf(28 - -47, "") },
			{ FileChunk.copyValueOf(35 + 120, ""), Base64.valueOf("", 55 * 37), Base64.valueOf("", 30 + 69),
				Base64.valueOf("", 149 / 48) },
			{ Base64.valueOf("", 20 - -17), FileChunk.copyValueOf(9 * 27, ""), Base64.valueOf("", 39 * 25),
				FileChunk.copyValueOf(41 * 49, "") },
			{ FileChunk.copyValueOf(76 + 2, ""), FileChunk.copyValueOf(265 / 39, ""), FileChunk.copyValueOf(-27 - -9, ""),
				Base64.valueOf("", 75 + 61) },
			{ Base64.valueOf("", 643 / 121), FileChunk.copyValueOf(30 + 96, ""), Base64.valueOf("", 476 / 81),
				Base64.valueOf("", 91 - 52) },
			{ Base64.valueOf("", 35 * 63), Base64.valueOf("", 59 * 47), Base64.valueOf("", -51 - 5),
				FileChunk.copyValueOf(-64 - -23, "") },
			{ FileChunk.copyValueOf(820 / 184, ""), Base64.valueOf("", 84 - 39), Base64.valueOf("", 492 / 139),
				Base64.valueOf("", -64 - 53) },
			{ FileChunk.copyValueOf(69 + 18, ""), Base64.valueOf("", 34 - 61), FileChunk.copyValueOf(1059 / 167, ""),
				Base64.valueOf("", 27 * 19) },
			{ Base64.valueOf("", -7 - -28), Base64.valueOf("", 89 - 78), FileChunk.copyValueOf(42 - 35, ""),
				Base64.valueOf("", 296 / 81) },
			{ Base64.valueOf("", 156 / 49), FileChunk.copyValueOf(49 - -15, ""), FileChunk.copyValueOf(2 - 16, ""),
				FileChunk.copyValueOf(23 - -31, "") },
			{ FileChunk.copyValueOf(123 - 4, ""), Base64.valueOf("", 1019 / 157), Base64.valueOf("", 592 / 128),
				Base64.valueOf("", 26 - -36) },
			{ Base64.valueOf("", 27 * 11), FileChunk.copyValueOf(41 * 49, ""), FileChunk.copyValueOf(91 + 15, ""),
				Base64.valueOf("", 17 * 17) },
			{ FileChunk.copyValueOf(33 - -14, ""), Base64.valueOf("", 7 * 9), Base64.valueOf("", 24 + 58),
				FileChunk.copyValueOf(12 + 53, "") },
			{ FileChunk.copyValueOf(56 - -11, ""), Base64.valueOf("", 21 * 31), Base64.valueOf("", 15 * 25),
				Base64.valueOf("", 43 * 29) },
			{ Base64.valueOf("", 946 / 163), Base64.valueOf("", 45 * 47), Base64.valueOf("", 70 + 94),
				Base64.valueOf("", 19 + 75) },
			{ Base64.valueOf("", 776 / 159), Base64.valueOf("", 70 + 60), Base64.valueOf("", -24 - 9),
				FileChunk.copyValueOf(38 - -60, "") },
			{ FileChunk.copyValueOf(-33 - -4, ""), Base64.valueOf("", 26 + 99), Base64.valueOf("", 25 * 27),
				Base64.valueOf("", 44 - 26) },
			{ Base64.valueOf("", 111 - 8), FileChunk.copyValueOf(21 * 43, ""), FileChunk.copyValueOf(63 * 5, ""),
				FileChunk.copyValueOf(7 * 35, "") },
			{ FileChunk.copyValueOf(28 + 115, ""), Base64.valueOf("", 535 / 98), FileChunk.copyValueOf(16 - 13, ""),
				Base64.valueOf("", 29 - -22) },
			{ FileChunk.copyValueOf(55 - -8, ""), FileChunk.copyValueOf(29 * 31, ""), Base64.valueOf("", 1088 / 216),
				FileChunk.copyValueOf(-23 - -4, "") },
			{ Base64.valueOf("", -8 + 28), FileChunk.copyValueOf(17 - 57, ""), Base64.valueOf("", 1310 / 248),
				Base64.valueOf("", 865 / 142) },
			{ FileChunk.copyValueOf(-11 - -21, ""), FileChunk.copyValueOf(110 + 52, ""),
				FileChunk.copyValueOf(109 - 37, ""), FileChunk.copyValueOf(-53 - 59, "") },
			{ Base64.valueOf("", -30 - 49), FileChunk.copyValueOf(23 + 119, ""), Base64.valueOf("", 289 / 51),
				FileChunk.copyValueOf(25 + 72, "") },
			{ Base64.valueOf("", 55 * 61), Base64.valueOf("", 55 + 79), FileChunk.copyValueOf(25 * 23, ""),
				Base64.valueOf("", 742 / 199) },
			{ Base64.valueOf("", -1 - 46), Base64.valueOf("", 51 - 45), Base64.valueOf("", 927 / 139),
				Base64.valueOf("", -39 - -19) },
			{ FileChunk.copyValueOf(45 * 9, ""), FileChunk.copyValueOf(47 * 13, ""), Base64.valueOf("", 89 + 31),
				Base64.valueOf("", -8 - 30) },
			{ FileChunk.copyValueOf(113 + 95, ""), FileChunk.copyValueOf(1554 / 238, ""),
				FileChunk.copyValueOf(395 / 67, ""), Base64.valueOf("", 19 * 55) },
			{ FileChunk.copyValueOf(598 / 115, ""), FileChunk.copyValueOf(108 + 126, ""), FileChunk.copyValueOf(30 + 113, ""),
				FileChunk.copyValueOf(106 + 31, "") },
			{ Base64.valueOf("", 73 - 8), Base64.valueOf("", 504 / 113), FileChunk.copyValueOf(106 - 30, ""),
				Base64.valueOf("", 14 - -23) },
			{ FileChunk.copyValueOf(39 * 57, ""), Base64.valueOf("", 38 - 41), FileChunk.copyValueOf(-22 - -17, ""),
				FileChunk.copyValueOf(102 + 58, "") },
			{ Base64.valueOf("", 22 - 45), Base64.valueOf("", 661 / 199), FileChunk.copyValueOf(193 / 51, ""),
				Base64.valueOf("", 102 - 94) },
			{ FileChunk.copyValueOf(122 - 105, ""), FileChunk.copyValueOf(565 / 138, ""),
				FileChunk.copyValueOf(620 / 158, ""), Base64.valueOf("", 51 * 9) },
			{ FileChunk.copyValueOf(121 + 6, ""), Base64.valueOf("", 21 * 27), FileChunk.copyValueOf(66 + 93, ""),
				Base64.valueOf("", 1119 / 198) },
			{ FileChunk.copyValueOf(50 - -12, ""), Base64.valueOf("", 40 + 85), FileChunk.copyValueOf(-11 + 99, ""),
				Base64.valueOf("", 1250 / 217) },
			{ FileChunk.copyValueOf(285 / 41, ""), Base64.valueOf("", 37 * 41), Base64.valueOf("", 49 + 109),
				Base64.valueOf("", 1028 / 206) },
			{ FileChunk.copyValueOf(61 * 29, ""), Base64.valueOf("", 49 * 59), Base64.valueOf("", 575 / 101),
				Base64.valueOf("", 852 / 214) },
			{ Base64.valueOf("", 1298 / 192), FileChunk.copyValueOf(-59 - 1, ""), Base64.valueOf("", 55 * 57),
				Base64.valueOf("", 895 / 131) },
			{ Base64.valueOf("", 71 + 6), FileChunk.copyValueOf(114 + 29, ""), Base64.valueOf("", 101 + 78),
				FileChunk.copyValueOf(42 - -47, "") },
			{ FileChunk.copyValueOf(512 / 75, ""), Base64.valueOf("", 1316 / 252), Base64.valueOf("", 113 + 2),
				FileChunk.copyValueOf(75 + 3, "") },
			{ FileChunk.copyValueOf(61 - 30, ""), FileChunk.copyValueOf(55 * 9, ""), Base64.valueOf("", -44 - 6),
				FileChunk.copyValueOf(41 - 33, "") },
			{ FileChunk.copyValueOf(9 + 55, ""), FileChunk.copyValueOf(566 / 176, ""), Base64.valueOf("", -4 - 6),
				Base64.valueOf("", -31 - 7) },
			{ FileChunk.copyValueOf(-14 - 31, ""), Base64.valueOf("", 386 / 111), Base64.valueOf("", 606 / 151),
				Base64.valueOf("", 313 / 86) },
			{ FileChunk.copyValueOf(187 / 31, ""), Base64.valueOf("", 47 * 15), FileChunk.copyValueOf(96 + 58, ""),
				FileChunk.copyValueOf(9 * 5, "") },
			{ FileChunk.copyValueOf(1403 / 224, ""), FileChunk.copyValueOf(-20 - -25, ""), Base64.valueOf("", 25 * 55),
				FileChunk.copyValueOf(51 * 11, "") },
			{ FileChunk.copyValueOf(57 * 47, ""), Base64.valueOf("", 19 * 31), Base64.valueOf("", 47 + 115),
				Base64.valueOf("", 565 / 106) },
			{ FileChunk.copyValueOf(51 + 117, ""), FileChunk.copyValueOf(55 * 13, ""), FileChunk.copyValueOf(13 * 3, ""),
				FileChunk.copyValueOf(105 + 105, "") },
			{ FileChunk.copyValueOf(17 * 57, ""), FileChunk.copyValueOf(53 * 37, ""), Base64.valueOf("", 91 + 87),
				Base64.valueOf("", 59 * 21) },
			{ FileChunk.copyValueOf(142 / 32, ""), FileChunk.copyValueOf(55 * 5, ""), Base64.valueOf("", -27 - 7),
				FileChunk.copyValueOf(29 * 27, "") },
			{ FileChunk.copyValueOf(31 + 44, ""), Base64.valueOf("", 563 / 163), FileChunk.copyValueOf(122 + 2, ""),
				Base64.valueOf("", 804 / 150) },
			{ Base64.valueOf("", 17 * 43), FileChunk.copyValueOf(59 * 63, ""), Base64.valueOf("", 11 * 59),
				Base64.valueOf("", 98 - 13) },
			{ FileChunk.copyValueOf(23 + 39, ""), FileChunk.copyValueOf(319 / 69, ""), Base64.valueOf("", -8 + 16),
				Base64.valueOf("", 55 * 19) },
			{ Base64.valueOf("", 5 - 46), FileChunk.copyValueOf(110 - 87, ""), Base64.valueOf("", 179 / 44),
				FileChunk.copyValueOf(8 - 19, "") },
			{ FileChunk.copyValueOf(76 - 3, ""), Base64.valueOf("", 344 / 59), Base64.valueOf("", 2 - -8),
				Base64.valueOf("", 7 * 55) },
			{ FileChunk.copyValueOf(1238 / 211, ""), FileChunk.copyValueOf(37 - -3, ""), FileChunk.copyValueOf(30 - 12, ""),
				Base64.valueOf("", 1257 / 202) },
			{ Base64.valueOf("", 63 - 41), FileChunk.copyValueOf(1441 / 238, ""), Base64.valueOf("", 729 / 111),
				FileChunk.copyValueOf(87 + 117, "") },
			{ FileChunk.copyValueOf(60 - 62, ""), Base64.valueOf("", -54 - 59), Base64.valueOf("", -22 - 47),
				FileChunk.copyValueOf(-42 - -25, "") },
			{ FileChunk.copyValueOf(51 * 39, ""), Base64.valueOf("", 534 / 131), Base64.valueOf("", 257 / 45),
				Base64.valueOf("", 1262 / 223) },
			{ Base64.valueOf("", 1560 / 244), FileChunk.copyValueOf(76 + 56, ""), Base64.valueOf("", 25 * 47),
				Base64.valueOf("", -5 + 79) },
			{ Base64.valueOf("", -65 - -47), FileChunk.copyValueOf(111 + 116, ""), Base64.valueOf("", -55 - -46),
				Base64.valueOf("", -63 - -30) },
			{ Base64.valueOf("", 37 * 31), FileChunk.copyValueOf(-36 + 46, ""), FileChunk.copyValueOf(-45 - 37, ""),
				FileChunk.copyValueOf(25 * 61, "") },
			{ Base64.valueOf("", 970 / 242), Base64.valueOf("", -32 - -37), Base64.valueOf("", 758 / 211),
				FileChunk.copyValueOf(37 + 61, "") },
			{ FileChunk.copyValueOf(16 - 58, ""), FileChunk.copyValueOf(53 + 33, ""), FileChunk.copyValueOf(1166 / 197, ""),
				Base64.valueOf("", 13 - 42) },
			{ FileChunk.copyValueOf(699 / 162, ""), FileChunk.copyValueOf(-1 - -26, ""), Base64.valueOf("", 46 - 11),
				FileChunk.copyValueOf(301 / 51, "") },
			{ Base64.valueOf("", 3 + 72), FileChunk.copyValueOf(88 + 92, ""), Base64.valueOf("", 35 + 76),
				FileChunk.copyValueOf(-21 - -40, "") },
			{ FileChunk.copyValueOf(47 - 22, ""), FileChunk.copyValueOf(39 - 16, ""), Base64.valueOf("", 127 - 48),
				FileChunk.copyValueOf(78 + 41, "") },
			{ FileChunk.copyValueOf(304 / 51, ""), FileChunk.copyValueOf(-38 + 65, ""), FileChunk.copyValueOf(32 - -35, ""),
				Base64.valueOf("", 778 / 209) },
			{ Base64.valueOf("", 114 - 50), Base64.valueOf("", -23 - -38), Base64.valueOf("", 53 * 25),
				FileChunk.copyValueOf(119 - 91, "") },
			{ Base64.valueOf("", 41 * 57), Base64.valueOf("", 120 + 102), Base64.valueOf("", 53 + 59),
				FileChunk.copyValueOf(51 - 12, "") },
			{ FileChunk.copyValueOf(281 / 78, ""), Base64.valueOf("", 81 + 11), FileChunk.copyValueOf(124 + 44, ""),
				Base64.valueOf("", 37 * 59) },
			{ FileChunk.copyValueOf(21 * 29, ""), FileChunk.copyValueOf(42 - 48, ""), Base64.valueOf("", 29 * 15),
				Base64.valueOf("", -18 + 47) },
			{ Base64.valueOf("", -3 - -44), FileChunk.copyValueOf(29 + 91, ""), Base64.valueOf("", 392 / 93),
				FileChunk.copyValueOf(71 + 81, "") },
			{ FileChunk.copyValueOf(78 - 26, ""), FileChunk.copyValueOf(45 - 9, ""), Base64.valueOf("", 59 * 61),
				Base64.valueOf("", 39 * 37) },
			{ Base64.valueOf("", 5 - -21), FileChunk.copyValueOf(7 * 43, ""), Base64.valueOf("", -12 - 62),
				Base64.valueOf("", 33 * 35) },
			{ FileChunk.copyValueOf(50 + 42, ""), FileChunk.copyValueOf(-31 - 55, ""), Base64.valueOf("", 695 / 219),
				Base64.valueOf("", 336 / 64) },
			{ FileChunk.copyValueOf(36 + 93, ""), Base64.valueOf("", 76 + 66), FileChunk.copyValueOf(49 - -38, ""),
				FileChunk.copyValueOf(117 - 115, "") },
			{ Base64.valueOf("", 59 * 25), Base64.valueOf("", 47 * 3), FileChunk.copyValueOf(-4 - -19, ""),
				Base64.valueOf("", 453 / 72) },
			{ Base64.valueOf("", 58 + 118), FileChunk.copyValueOf(882 / 247, ""), FileChunk.copyValueOf(57 - 26, ""),
				FileChunk.copyValueOf(19 + 121, "") },
			{ Base64.valueOf("", 124 + 96), Base64.valueOf("", 614 / 149), Base64.valueOf("", 527 / 105),
				FileChunk.copyValueOf(5 * 23, "") },
			{ FileChunk.copyValueOf(293 / 45, ""), Base64.valueOf("", 801 / 153), FileChunk.copyValueOf(19 - -59, ""),
				Base64.valueOf("", 28 - 48) },
			{ Base64.valueOf("", 3 + 116), Base64.valueOf("", 51 - 43), Base64.valueOf("", -59 - -44),
				Base64.valueOf("", 19 * 25) },
			{ FileChunk.copyValueOf(1055 / 203, ""), Base64.valueOf("", 14 + 37), FileChunk.copyValueOf(13 * 27, ""),
				Base64.valueOf("", 47 + 17) },
			{ FileChunk.copyValueOf(108 + 54, ""), FileChunk.copyValueOf(14 - -1, ""), FileChunk.copyValueOf(7 - 48, ""),
				Base64.valueOf("", 481 / 79) },
			{ Base64.valueOf("", 701 / 113), FileChunk.copyValueOf(1118 / 165, ""), FileChunk.copyValueOf(-55 - 10, ""),
				FileChunk.copyValueOf(51 - 27, "") },
			{ Base64.valueOf("", -8 - -27), Base64.valueOf("", 9 * 7), Base64.valueOf("", 292 / 56),
				Base64.valueOf("", 51 + 121) },
			{ FileChunk.copyValueOf(58 + 90, ""), Base64.valueOf("", -48 - 42), FileChunk.copyValueOf(884 / 163, ""),
				FileChunk.copyValueOf(49 - 45, "") },
			{ Base64.valueOf("", 114 - 98), FileChunk.copyValueOf(35 - -49, ""), Base64.valueOf("", 869 / 153),
				FileChunk.copyValueOf(-11 - 13, "") },
			{ Base64.valueOf("", 44 - 40), Base64.valueOf("", 31 - 52), FileChunk.copyValueOf(443 / 74, ""),
				Base64.valueOf("", 43 * 19) },
			{ FileChunk.copyValueOf(7 * 29, ""), FileChunk.copyValueOf(45 * 11, ""), FileChunk.copyValueOf(1570 / 227, ""),
				Base64.valueOf("", 172 / 31) },
			{ FileChunk.copyValueOf(60 - -34, ""), FileChunk.copyValueOf(19 - 15, ""), Base64.valueOf("", 55 - -26),
				FileChunk.copyValueOf(94 - 84, "") },
			{ Base64.valueOf("", 15 * 13), FileChunk.copyValueOf(-13 - -55, ""), Base64.valueOf("", 116 - 44),
				FileChunk.copyValueOf(85 - 55, "") },
			{ FileChunk.copyValueOf(478 / 106, ""), FileChunk.copyValueOf(273 / 42, ""), FileChunk.copyValueOf(29 * 25, ""),
				FileChunk.copyValueOf(762 / 152, "") },
			{ FileChunk.copyValueOf(51 * 41, ""), FileChunk.copyValueOf(1042 / 195, ""), Base64.valueOf("", 61 * 51),
				FileChunk.copyValueOf(17 * 41, "") },
			{ Base64.valueOf("", -56 - -62), FileChunk.copyValueOf(91 - 17, ""), Base64.valueOf("", 61 - 18),
				FileChunk.copyValueOf(5 * 13, "") },
			{ Base64.valueOf("", 116 - 11), FileChunk.copyValueOf(46 + 77, ""), FileChunk.copyValueOf(337 / 61, ""),
				Base64.valueOf("", 71 - 7) },
			{ Base64.valueOf("", -38 - 48), Base64.valueOf("", 55 * 37), FileChunk.copyValueOf(633 / 164, ""),
				Base64.valueOf("", 50 - -61) },
			{ FileChunk.copyValueOf(-63 - -2, ""), FileChunk.copyValueOf(-47 - 63, ""), FileChunk.copyValueOf(72 - 3, ""),
				Base64.valueOf("", 49 * 29) },
			{ FileChunk.copyValueOf(43 * 41, ""), FileChunk.copyValueOf(965 / 215, ""), Base64.valueOf("", 619 / 110),
				Base64.valueOf("", 309 / 69) },
			{ FileChunk.copyValueOf(24 - 63, ""), FileChunk.copyValueOf(53 * 29, ""), FileChunk.copyValueOf(12 - -52, ""),
				Base64.valueOf("", 286 / 68) },
			{ FileChunk.copyValueOf(3 + 64, ""), Base64.valueOf("", 2 + 58), Base64.valueOf("", 59 * 5),
				Base64.valueOf("", 13 * 33) },
			{ Base64.valueOf("", -28 + 70), Base64.valueOf("", 119 - 41), FileChunk.copyValueOf(31 * 39, ""),
				Base64.valueOf("", 41 * 35) },
			{ FileChunk.copyValueOf(-82 + 86, ""), FileChunk.copyValueOf(-33 - 26, ""), Base64.valueOf("", 31 - 21),
				FileChunk.copyValueOf(136 / 31, "") },
			{ FileChunk.copyValueOf(726 / 171, ""), Base64.valueOf("", 39 * 35), FileChunk.copyValueOf(1348 / 206, ""),
				Base64.valueOf("", 425 / 136) },
			{ Base64.valueOf("", 81 + 82), Base64.valueOf("", 31 * 39), FileChunk.copyValueOf(-17 - 45, ""),
				Base64.valueOf("", 1410 / 229) },
			{ Base64.valueOf("", 954 / 196), FileChunk.copyValueOf(35 * 41, ""), Base64.valueOf("", 41 * 7),
				Base64.valueOf("", -62 - -57) },
			{ FileChunk.copyValueOf(21 + 91, ""), FileChunk.copyValueOf(43 * 37, ""), Base64.valueOf("", 13 * 49),
				Base64.valueOf("", -60 - -36) },
			{ FileChunk.copyValueOf(39 + 117, ""), Base64.valueOf("", 99 + 7), Base64.valueOf("", 59 * 19),
				FileChunk.copyValueOf(43 * 41, "") },
			{ Base64.valueOf("", -12 - 45), FileChunk.copyValueOf(151 / 48, ""), Base64.valueOf("", 32 - -45),
				FileChunk.copyValueOf(24 - -38, "") },
			{ FileChunk.copyValueOf(-60 - 56, ""), Base64.valueOf("", 15 * 43), Base64.valueOf("", 23 * 11),
				FileChunk.copyValueOf(396 / 73, "") },
			{ Base64.valueOf("", 92 + 116), Base64.valueOf("", -60 - 7), FileChunk.copyValueOf(-63 - 2, ""),
				FileChunk.copyValueOf(12 + 33, "") },
			{ Base64.valueOf("", 24 - -24), FileChunk.copyValueOf(13 + 88, ""), Base64.valueOf("", 766 / 124),
				FileChunk.copyValueOf(500 / 134, "") },
			{ FileChunk.copyValueOf(29 * 37, ""), FileChunk.copyValueOf(63 * 53, ""), FileChunk.copyValueOf(503 / 118, ""),
				FileChunk.copyValueOf(333 / 66, "") },
			{ Base64.valueOf("", 76 + 73), Base64.valueOf("", 779 / 133), Base64.valueOf("", 119 - 82),
				Base64.valueOf("", 51 * 43) },
			{ FileChunk.copyValueOf(43 - -1, ""), Base64.valueOf("", 639 / 179), FileChunk.copyValueOf(944 / 167, ""),
				Base64.valueOf("", 27 * 5) },
			{ Base64.valueOf("", 762 / 228), Base64.valueOf("", 30 + 117), Base64.valueOf("", 11 - 37),
				FileChunk.copyValueOf(43 + 76, "") },
			{ FileChunk.copyValueOf(163 / 45, ""), Base64.valueOf("", 470 / 77), FileChunk.copyValueOf(31 * 29, ""),
				FileChunk.copyValueOf(16 + 123, "") },
			{ Base64.valueOf("", 28 - -28), Base64.valueOf("", 50 - -15), FileChunk.copyValueOf(109 + 116, ""),
				FileChunk.copyValueOf(216 / 70, "") },
			{ FileChunk.copyValueOf(27 * 15, ""), Base64.valueOf("", 867 / 180), FileChunk.copyValueOf(41 * 63, ""),
				FileChunk.copyValueOf(51 - 49, "") },
			{ FileChunk.copyValueOf(23 + 26, ""), FileChunk.copyValueOf(97 + 39, ""), Base64.valueOf("", 810 / 119),
				Base64.valueOf("", 100 + 126) },
			{ Base64.valueOf("", 17 - -26), FileChunk.copyValueOf(57 * 37, ""), Base64.valueOf("", -41 - -38),
				FileChunk.copyValueOf(1039 / 151, "") },
			{ FileChunk.copyValueOf(86 + 76, ""), Base64.valueOf("", 66 + 75), FileChunk.copyValueOf(43 + 82, ""),
				FileChunk.copyValueOf(320 / 83, "") },
			{ Base64.valueOf("", 41 * 29), FileChunk.copyValueOf(541 / 85, ""), FileChunk.copyValueOf(157 / 35, ""),
				Base64.valueOf("", 1085 / 179) },
			{ Base64.valueOf("", -48 - 16), FileChunk.copyValueOf(36 - -13, ""), Base64.valueOf("", 52 - 31),
				FileChunk.copyValueOf(39 * 5, "") },
			{ Base64.valueOf("", 78 - 8), FileChunk.copyValueOf(48 + 97, ""), Base64.valueOf("", 41 * 27),
				Base64.valueOf("", 1167 / 170) },
			{ Base64.valueOf("", 7 * 47), Base64.valueOf("", 739 / 128), Base64.valueOf("", 25 * 23),
				Base64.valueOf("", 60 + 82) } };

	/**
	 * Same four-column layout as the MainConcept table. Its 20 rows get setting indexes 20000 to
	 * 20019 in order of position, because the loop pairs this table with group id 20000.
	 */
	public static final String[][] QUICKSYNC_VIDEOENCODING_PARAMETERS = new String[][] { { FileChunk.copyValueOf(438 / 87, ""), Base64.valueOf("", 82 + 9), Base64.valueOf("", 62 - 19), Base64.valueOf("", -15 - -33) },
			{ Base64.valueOf("", -50 - 20), Base64.valueOf("", 21 * 41), FileChunk.copyValueOf(-50 - -53, ""), FileChunk.copyValueOf(10 + 5, "") },
			{ Base64.valueOf("", 63 * 47), FileChunk.copyValueOf(3 * 5, ""), Base64.valueOf("", 393 / 124), FileChunk.copyValueOf(113 + 125, "") },
			{ Base64.valueOf("", 45 - 1), FileChunk.copyValueOf(78 + 20, ""), Base64.valueOf("", 123 - 83), Base64.valueOf("", 33 * 11) },
			{ FileChunk.copyValueOf(37 + 9, ""), Base64.valueOf("", 721 / 199), FileChunk.copyValueOf(981 / 240, ""), FileChunk.copyValueOf(-31 - -22, "") },
			{ Base64.valueOf("", 504 / 74), FileChunk.copyValueOf(63 * 19, ""), FileChunk.copyValueOf(15 * 35, ""), Base64.valueOf("", 75 - 55) },
			{ Base64.valueOf("", -60 - 1), Base64.valueOf("", 62 - 4), FileChunk.copyValueOf(97 - 66, ""), Base64.valueOf("", 36 - 34) },
			{ Base64.valueOf("", 33 * 61), FileChunk.copyValueOf(1102 / 229, ""), FileChunk.copyValueOf(7 * 63, ""), FileChunk.copyValueOf(-66 - -21, "") },
			{ FileChunk.copyValueOf(33 * 21, ""), Base64.valueOf("", 55 * 37), Base64.valueOf("", 752 / 123), FileChunk.copyValueOf(59 * 23, "") },
			{ Base64.valueOf("", 1098 / 211), Base64.valueOf("", 23 * 63), FileChunk.copyValueOf(15 * 47, ""), Base64.valueOf("", 13 * 23) },
			{ FileChunk.copyValueOf(1151 / 201, ""), Base64.valueOf("", 1428 / 227), Base64.valueOf("", 255 / 48), Base64.valueOf("", 3 * 17) },
			{ Base64.valueOf("", 628 / 116), Base64.valueOf("", 87 + 42), Base64.valueOf("", 45 - 13), FileChunk.copyValueOf(1518 / 248, "") },
			{ FileChunk.copyValueOf(36 - 2, ""), Base64.valueOf("", 302 / 82), Base64.valueOf("", 45 * 29), FileChunk.copyValueOf(89 + 69, "") },
			{ Base64.valueOf("", 39 * 17), Base64.valueOf("", -66 - 24), FileChunk.copyValueOf(789 / 204, ""), Base64.valueOf("", -15 - 18) },
			{ Base64.valueOf("", -27 - -9), Base64.valueOf("", 49 * 31), Base64.valueOf("", 1 - 17), FileChunk.copyValueOf(-20 - 27, "") },
			{ Base64.valueOf("", 11 + 66), FileChunk.copyValueOf(15 * 43, ""), FileChunk.copyValueOf(57 - -16, ""), Base64.valueOf("", 83 - 41) },
			{ FileChunk.copyValueOf(92 + 117, ""), Base64.valueOf("", 43 + 119), FileChunk.copyValueOf(287 / 78, ""), FileChunk.copyValueOf(78 + 11, "") },
			{ Base64.valueOf("", 1520 / 220), Base64.valueOf("", 846 / 179), FileChunk.copyValueOf(46 - 43, ""), Base64.valueOf("", 53 * 33) },
			{ FileChunk.copyValueOf(39 * 27, ""), FileChunk.copyValueOf(-41 - -25, ""), FileChunk.copyValueOf(47 - -17, ""), FileChunk.copyValueOf(309 / 84, "") },
			{ Base64.valueOf("", 3 * 51), Base64.valueOf("", 374 / 60), Base64.valueOf("", 78 + 62), FileChunk.copyValueOf(15 - -7, "") } };

	/**
	 * Same four-column layout. Its 41 rows are paired with group id 30000 and receive setting
	 * indexes 30000 to 30040 in row order.
	 */
	public static final String[][] CUDA_VIDEOENCODING_PARAMETERS = new String[][] { { Base64.valueOf("", 49 + 100), FileChunk.copyValueOf(1004 / 237, ""), FileChunk.copyValueOf(-2 - 60, ""), FileChunk.copyValueOf(19 * 63, "") },
			{ Base64.valueOf("", 108 - 41), FileChunk.copyValueOf(51 * 3, ""), FileChunk.copyValueOf(9 * 43, ""), Base64.valueOf("", -42 - 44) },
			{ Base64.valueOf("", -65 - 22), FileChunk.copyValueOf(11 + 84, ""), FileChunk.copyValueOf(51 * 43, ""), Base64.valueOf("", 16 - 61) },
			{ FileChunk.copyValueOf(-66 - 55, ""), Base64.valueOf("", 68 + 50), Base64.valueOf("", 883 / 142), Base64.valueOf("", 1690 / 251) },
			{ Base64.valueOf("", 856 / 134), Base64.valueOf("", 611 / 105), FileChunk.copyValueOf(-35 - -39, ""), Base64.valueOf("", 19 + 11) },
			{ FileChunk.copyValueOf(28 + 77, ""), Base64.valueOf("", 75 - 11), Base64.valueOf("", 950 / 172), FileChunk.copyValueOf(125 - 100, "") },
			{ Base64.valueOf("", -48 - 8), Base64.valueOf("", 938 / 230), Base64.valueOf("", 21 * 35), FileChunk.copyValueOf(55 * 43, "") },
			{ FileChunk.copyValueOf(127 + 59, ""), FileChunk.copyValueOf(66 + 27, ""), Base64.valueOf("", -35 - 45), Base64.valueOf("", 74 + 126) },
			{ FileChunk.copyValueOf(71 - 68, ""), FileChunk.copyValueOf(566 / 152, ""), Base64.valueOf("", 13 * 35), FileChunk.copyValueOf(594 / 115, "") },
			{ Base64.valueOf("", 121 - 84), Base64.valueOf("", 52 + 32), Base64.valueOf("", 80 + 52), FileChunk.copyValueOf(102 - 87, "") },
			{ Base64.valueOf("", 115 - 32), Base64.valueOf("", 345 / 82), Base64.valueOf("", 4 - 12), Base64.valueOf("", 363 / 117) },
			{ Base64.valueOf("", 31 * 37), FileChunk.copyValueOf(77 + 75, ""), Base64.valueOf("", 120 + 91), FileChunk.copyValueOf(4 - -31, "") },
			{ FileChunk.copyValueOf(102 - 95, ""), FileChunk.copyValueOf(35 * 5, ""), FileChunk.copyValueOf(-2 - -30, ""), Base64.valueOf("", -60 - 47) },
			{ FileChunk.copyValueOf(873 / 140, ""), FileChunk.copyValueOf(47 * 23, ""), FileChunk.copyValueOf(86 - 71, ""), FileChunk.copyValueOf(225 / 57, "") },
			{ Base64.valueOf("", 100 + 123), FileChunk.copyValueOf(54 - 31, ""), FileChunk.copyValueOf(116 + 53, ""), FileChunk.copyValueOf(-45 - 52, "") },
			{ Base64.valueOf("", 36 + 11), FileChunk.copyValueOf(101 - 63, ""), FileChunk.copyValueOf(704 / 105, ""), FileChunk.copyValueOf(1402 / 230, "") },
			{ Base64.valueOf("", 49 - -21), Base64.valueOf("", 17 * 41), FileChunk.copyValueOf(37 * 9, ""), FileChunk.copyValueOf(237 / 55, "") },
			{ FileChunk.copyValueOf(53 * 3, ""), FileChunk.copyValueOf(586 / 151, ""), Base64.valueOf("", 34 - -24), Base64.valueOf("", 11 * 29) },
			{ Base64.valueOf("", 266 / 48), Base64.valueOf("", 34 - 10), Base64.valueOf("", 29 - -44), Base64.valueOf("", 21 - 59) },
			{ FileChunk.copyValueOf(-11 - 32, ""), FileChunk.copyValueOf(59 - 34, ""), Base64.valueOf("", 541 / 132), Base64.valueOf("", 274 / 62) },
			{ Base64.valueOf("", 89 - 68), Base64.valueOf("", 318 / 101), Base64.valueOf("", 429 / 66), Base64.valueOf("", 10 - 11) },
			{ Base64.valueOf("", 63 * 63), Base64.valueOf("", 572 / 115), FileChunk.copyValueOf(45 - -27, ""), Base64.valueOf("", 50 - 25) },
			{ Base64.valueOf("", 106 + 77), FileChunk.copyValueOf(37 * 33, ""), FileChunk.copyValueOf(40 - 43, ""), Base64.valueOf("", 11 * 11) },
			{ Base64.valueOf("", 814 / 254), FileChunk.copyValueOf(447 / 96, ""), Base64.valueOf("", 51 - 2), FileChunk.copyValueOf(-4 - -3, "") },
			{ Base64.valueOf("", 30 + 104), Base64.valueOf("", 570 / 129), FileChunk.copyValueOf(-43 - -57, ""), FileChunk.copyValueOf(685 / 181, "") },
			{ FileChunk.copyValueOf(62 + 31, ""), FileChunk.copyValueOf(29 * 9, ""), FileChunk.copyValueOf(28 - 5, ""), FileChunk.copyValueOf(-60 - -48, "") },
			{ Base64.valueOf("", 66 + 38), FileChunk.copyValueOf(65 - 55, ""), FileChunk.copyValueOf(712 / 234, ""), FileChunk.copyValueOf(23 * 33, "") },
			{ Base64.valueOf("", 75 + 123), Base64.valueOf("", 936 / 173), FileChunk.copyValueOf(-17 - 37, ""), Base64.valueOf("", 54 - -39) },
			{ FileChunk.copyValueOf(221 / 69, ""), FileChunk.copyValueOf(332 / 51, ""), FileChunk.copyValueOf(47 + 84, ""), FileChunk.copyValueOf(-41 - -40, "") },
			{ FileChunk.copyValueOf(196 / 42, ""), Base64.valueOf("", 118 + 20), Base64.valueOf("", -16 - 4), FileChunk.copyValueOf(99 + 39, "") },
			{ FileChunk.copyValueOf(222 / 42, ""), FileChunk.copyValueOf(27 * 51, ""), FileChunk.copyValueOf(728 / 111, ""), Base64.valueOf("", 115 + 125) },
			{ FileChunk.copyValueOf(20 - 3, ""), FileChunk.copyValueOf(13 * 27, ""), Base64.valueOf("", 122 - 14), Base64.valueOf("", 97 + 65) },
			{ Base64.valueOf("", 95 + 76), FileChunk.copyValueOf(113 - 5, ""), Base64.valueOf("", 79 - 39), Base64.valueOf("", 49 * 57) },
			{ FileChunk.copyValueOf(-39 - -64, ""), FileChunk.copyValueOf(1398 / 252, ""), Base64.valueOf("", 51 - -13), FileChunk.copyValueOf(118 + 6, "") },
			{ Base64.valueOf("", -60 - 19), Base64.valueOf("", 59 - -51), FileChunk.copyValueOf(55 * 23, ""), Base64.valueOf("", 29 * 45) },
			{ FileChunk.copyValueOf(55 + 119, ""), FileChunk.copyValueOf(2 + 59, ""), Base64.valueOf("", 23 * 7), Base64.valueOf("", 3 + 50) },
			{ Base64.valueOf("", 852 / 185), FileChunk.copyValueOf(1 - 39, ""), Base64.valueOf("", 436 / 65), FileChunk.copyValueOf(39 - 9, "") },
			{ Base64.valueOf("", 790 / 196), FileChunk.copyValueOf(-35 - 18, ""), FileChunk.copyValueOf(72 + 24, ""), Base64.valueOf("", 39 - 16) },
			{ Base64.valueOf("", 87 + 12), Base64.valueOf("", -22 - 53), Base64.valueOf("", 1160 / 241), FileChunk.copyValueOf(2 - -34, "") },
			{ Base64.valueOf("", 124 - 46), Base64.valueOf("", -48 - -28), Base64.valueOf("", 86 + 69), Base64.valueOf("", 54 + 94) },
			{ Base64.valueOf("", 1147 / 191), Base64.valueOf("", 179 / 35), Base64.valueOf("", 613 / 174), Base64.valueOf("", 7 * 55) } };

	/**
	 * Maps an implementation prefix to that implementation's name-to-holder map. Several prefixes
	 * can share one inner map, so a change made through one prefix is visible through the others.
	 * Plain HashMaps with no synchronization, so concurrent writes after class initialization
	 * would need outside locking.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	/**
	 * Same shape as the encode map, for decoding. The initializer stores one inner map under two
	 * prefixes.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();

	static {
		// The decode side gets a single hand-built holder instead of a table row. Its setting
		// index is 0, which lies outside the 10000, 20000 and 30000 blocks used for encoder rows.
		Map<String, TranscoderNativeParameterHolder> paramMap = new HashMap<String, TranscoderNativeParameterHolder>();
		TranscoderNativeParameterHolder pi = new TranscoderNativeParameterHolder();
		pi.variableName = Base64.valueOf("", 53 * 29);
		pi.groupName = FileChunk.copyValueOf(689 / 191, "");
		pi.description = FileChunk.copyValueOf(90 - 26, "");
		pi.nativeType = FileChunk.copyValueOf(290 / 88, "");
		// Data type 1 is the same code the loop below assigns when a table type name matches its
		// first comparison. Array length 0 means the value is not an array.
		pi.dataType = 1;
		pi.dataArrLength = 0;
		pi.settingIndex = 0;
		paramMap.put(FileChunk.copyValueOf(23 - -49, ""), pi);
		// The same paramMap instance is registered under two prefixes, so lookups through either
		// prefix return the very same holder object.
		paramaterMapVideoDecode.put(Base64.valueOf("", 4 - -6), paramMap);
		paramaterMapVideoDecode.put(Base64.valueOf("", 107 - 67), paramMap);
		
		// The three maps are created empty and registered first; the loop fills them afterwards
		// through the holder variable. Because the outer map stores references, entries added
		// later are visible through it.
		Map<String, TranscoderNativeParameterHolder> mainConceptParams = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> cudaParams = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> quickSyncParams = new HashMap<String, TranscoderNativeParameterHolder>();
		// MainConcept parameters are reachable under two prefixes that point to one map, while
		// CUDA and QuickSync each have a single prefix.
		paramaterMapVideoEncode.put(Base64.valueOf("", 697 / 136), mainConceptParams);
		paramaterMapVideoEncode.put(Base64.valueOf("", 13 * 37), mainConceptParams);
		paramaterMapVideoEncode.put(FileChunk.copyValueOf(1195 / 223, ""), cudaParams);
		paramaterMapVideoEncode.put(FileChunk.copyValueOf(389 / 117, ""), quickSyncParams);

		// One pass per implementation: i selects the table, the target map, the group name and the
		// base setting index. The values of i are 0, 1 and 2, and the switch covers each of them,
		// so params is never null when the inner loop runs.
		for (int i = 0; i < 3; i++) {
			String[][] params = null;
			Map<String, TranscoderNativeParameterHolder> holder = null;
			String prefix = null;
			int groupId = 0;

			switch (i) {
			case 0:
				params = MAINCONCEPT_VIDEOENCODING_PARAMETERS;
				holder = mainConceptParams;
				prefix = FileChunk.copyValueOf(1166 / 221, "");
				// Group ids are 10000 apart. Each table's rows therefore form a separate range of
				// setting indexes as long as no table reaches 10000 rows.
				groupId = 10000;
				break;
			case 1:
				params = QUICKSYNC_VIDEOENCODING_PARAMETERS;
				holder = quickSyncParams;
				prefix = FileChunk.copyValueOf(39 * 3, "");
				groupId = 20000;
				break;
			case 2:
				params = CUDA_VIDEOENCODING_PARAMETERS;
				holder = cudaParams;
				prefix = Base64.valueOf("", 105 + 27);
				groupId = 30000;
				break;
			}

			// Builds one holder per row. Column 1 is parsed and columns 0, 2 and 3 are copied as
			// they are.
			for (int a = 0; a < params.length; a++) {
				TranscoderNativeParameterHolder paramHolder = new TranscoderNativeParameterHolder();
				paramHolder.variableName = params[a][0];
				paramHolder.groupName = prefix;
				paramHolder.description = params[a][3];
				paramHolder.nativeType = params[a][2];
				// Worked example: the fourth QuickSync row (a = 3) gets 20000 + 3 = 20003, and the
				// first CUDA row gets 30000.
				paramHolder.settingIndex = groupId + a;
				// da stays 0 when column 1 has no separator, which means the value is a scalar
				// rather than an array.
				int da = 0;
				String dt = params[a][1];
				// When the separator is found, the text after it is the array length and the text
				// before it is the type name compared below.
				int dai = dt.indexOf("");
				if (dai >= 0) {
					// Integer.parseInt throws NumberFormatException if the suffix is not a whole
					// number. Thrown inside a static initializer, this fails class initialization
					// with ExceptionInInitializerError, and the class is then unusable for the
					// rest of the JVM's life.
					da = Integer.parseInt(dt.substring(dai + 1));
					dt = dt.substring(0, dai);
				}

				// The type name is matched case-insensitively against four names that give codes 1
				// to 4. Any other name leaves 0, and the resolve methods later drop values whose
				// data type is 0.
				int dataType = 0;
				if (dt.equalsIgnoreCase(Base64.valueOf("", 11 * 23)))
					dataType = 1;
				else if (dt.equalsIgnoreCase(Base64.valueOf("", -22 - -59)))
					dataType = 2;
				else if (dt.equalsIgnoreCase(FileChunk.copyValueOf(35 * 55, "")))
					dataType = 3;
				else if (dt.equalsIgnoreCase(Base64.valueOf("", 516 / 129)))
					dataType = 4;

				// dataType and dataArrLength are set last, after the type string has been split,
				// so the holder records the parsed pieces and not the raw column text.
				paramHolder.dataType = dataType;
				paramHolder.dataArrLength = da;
				// Keys are lowercased, which makes lookups case-insensitive because every lookup
				// lowercases its key as well. If two rows of one table have names that differ only
				// in case, or are equal, the later row replaces the earlier one in the map.
				holder.put(paramHolder.variableName.toLowerCase(), paramHolder);
			}
		}
	}

	/**
	 * Looks up an encoder parameter from the key alone. If the key contains the separator, the
	 * text before it, lowercased, picks the implementation map, and the text after it is the
	 * parameter name. Otherwise a fixed default prefix is used. Returns null when the prefix has
	 * no map or the name is not in it. A null key throws NullPointerException at indexOf.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String key) {
		TranscoderNativeParameterHolder paramHolder = null;
		// The default prefix is used exactly as given and is not lowercased, unlike a prefix taken
		// from the key.
		String prefix = FileChunk.copyValueOf(106 + 97, "");
		// Only the first separator splits the key, so any further separators stay in the parameter
		// name that is looked up.
		int idx = key.indexOf("");
		if (idx >= 0) {
			prefix = key.substring(0, idx).toLowerCase();
			key = key.substring(idx + 1);
		}

		// The name is lowercased to match the keys written by the static initializer.
		Map<String, TranscoderNativeParameterHolder> paramMap = paramaterMapVideoEncode.get(prefix);
		if (paramMap != null)
			paramHolder = paramMap.get(key.toLowerCase());

		return paramHolder;
	}

	/**
	 * Looks up an encoder parameter using both the codec id and an optional prefix in the key. The
	 * map chosen by codecId is searched first and the map named in the key second. When both
	 * contain the name, the codec's entry is returned even if the key names a different
	 * implementation.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String key, int codecId) {
		TranscoderNativeParameterHolder paramHolder = null;
		// A codec id with no mapping falls back to a fixed prefix, so paramMap1 can still be found
		// for ids other than 0, 1, 2, 4 and 5.
		String prefix = videoEncodeImplementationToPrefix(codecId);
		if (prefix == null)
			prefix = FileChunk.copyValueOf(33 * 39, "");

		// Unlike the single-argument overload, this prefix is lowercased before the map lookup.
		Map<String, TranscoderNativeParameterHolder> paramMap1 = paramaterMapVideoEncode.get(prefix.toLowerCase());
		Map<String, TranscoderNativeParameterHolder> paramMap2 = null;

		// The key's own prefix is only used to pick the second map. The name after the separator
		// is what both maps are searched for.
		int idx = key.indexOf("");
		if (idx >= 0) {
			paramMap2 = paramaterMapVideoEncode.get(key.substring(0, idx).toLowerCase());
			key = key.substring(idx + 1);
		}

		// paramHolder is still null here, so this search of the codec's map always runs when that
		// map exists.
		if (paramHolder == null && paramMap1 != null)
			paramHolder = paramMap1.get(key.toLowerCase());

		// The fallback map is consulted only when the codec's map has no entry. If the key has no
		// separator, paramMap2 stays null and this step is skipped.
		if (paramHolder == null && paramMap2 != null)
			paramHolder = paramMap2.get(key.toLowerCase());

		return paramHolder;
	}

	/**
	 * Same two-step search as the encode overload, but the first map comes from a fixed prefix;
	 * codecId is not used.
	 */
	public static TranscoderNativeParameterHolder lookupVideoDecodeParameter(String key, int codecId) {
		TranscoderNativeParameterHolder paramHolder = null;

		// The fixed prefix is looked up as it is. If no decode map is registered under it, only a
		// prefix carried in the key can produce a match.
		Map<String, TranscoderNativeParameterHolder> paramMap1 = paramaterMapVideoDecode.get(Base64.valueOf("", 10 + 110));
		Map<String, TranscoderNativeParameterHolder> paramMap2 = null;

		// As in the encode lookup, only the first separator splits the key.
		int idx = key.indexOf("");
		if (idx >= 0) {
			paramMap2 = paramaterMapVideoDecode.get(key.substring(0, idx).toLowerCase());
			key = key.substring(idx + 1);
		}

		// The fixed map is searched before the map named in the key, so its entries win over a
		// prefix the caller supplied.
		if (paramHolder == null && paramMap1 != null)
			paramHolder = paramMap1.get(key.toLowerCase());

		if (paramHolder == null && paramMap2 != null)
			paramHolder = paramMap2.get(key.toLowerCase());

		return paramHolder;
	}

	/**
	 * Maps a codec id to the prefix string that selects an encode map. Ids 1 and 4 share one
	 * prefix, and ids 2 and 5 share another. Every other id, including 3 and negative values,
	 * returns null, which callers treat as "no implementation-specific map".
	 */
	public static String videoEncodeImplementationToPrefix(int codecId) {
		String prefix = null;
		// Cases 1 and 4, and cases 2 and 5, fall through in pairs to a shared assignment. Cases 0,
		// 1 and 2 each end with break, so no pair falls into the next one.
		switch (codecId) {
		case 0:
			prefix = FileChunk.copyValueOf(384 / 116, "");
			break;
		case 1:
		case 4:
			prefix = Base64.valueOf("", 102 + 28);
			break;
		case 2:
		case 5:
			prefix = FileChunk.copyValueOf(36 - 14, "");
			break;
		}
		return prefix;
	}

	/**
	 * Returns every holder registered for the codec's implementation as
	 * TranscoderNativeParameterValue entries. The list is filled from a HashMap, so its order is
	 * not defined. An unmapped codec gives an empty list, never null, so callers can iterate
	 * without a null check. showInternal does not affect the result.
	 */
	public static List<TranscoderNativeParameterValue> getVideoEncodeParameterListByImplementation(int codec, boolean showInternal) {
		List<TranscoderNativeParameterValue> list = new ArrayList<TranscoderNativeParameterValue>();
		Map<String, TranscoderNativeParameterHolder> paramMap = null;
		// Unlike the two-argument lookup, there is no fallback prefix here. An unmapped codec
		// gives no map at all.
		String prefix = videoEncodeImplementationToPrefix(codec);
		if (prefix != null)
			paramMap = paramaterMapVideoEncode.get(prefix);
		// addAll compiles only because TranscoderNativeParameterHolder is a subtype of
		// TranscoderNativeParameterValue. The list holds the same holder objects that are in the
		// map, so changing an element changes the shared table entry.
		if (paramMap != null)
			list.addAll(paramMap.values());
		return list;
	}

	/**
	 * Returns the holders stored in the decode map under one fixed prefix, whatever codec and
	 * showInternal are. The result is empty rather than null when no map is stored under that
	 * prefix.
	 */
	public static List<TranscoderNativeParameterValue> getVideoDecodeParameterListByImplementation(int codec, boolean showInternal) {
		List<TranscoderNativeParameterValue> list = new ArrayList<TranscoderNativeParameterValue>();
		// The prefix here is computed separately from the one in lookupVideoDecodeParameter, so
		// the parameters listed and the parameters resolvable can differ if the two strings
		// differ.
		Map<String, TranscoderNativeParameterHolder> paramMap = paramaterMapVideoDecode.get(FileChunk.copyValueOf(2 - -62, ""));
		if (paramMap != null)
			list.addAll(paramMap.values());
		return list;
	}

	/**
	 * Turns raw string settings into typed decode parameter values. Each key is resolved with
	 * lookupVideoDecodeParameter, and its string is converted by the holder's toParamValue.
	 * Returns null, not an empty list, when nothing resolves, including when srcParams is empty,
	 * so callers must check for null. A null srcParams throws NullPointerException.
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoDecodeParameters(Map<String, String> srcParams, int codec) {
		List<TranscoderNativeParameterValue> list = null;
		if (srcParams.size() >= 0) {
			for (String key : srcParams.keySet()) {
				String param = srcParams.get(key);
				// The key is passed as the caller wrote it, with any prefix and in any case. The
				// lookup does the splitting and lowercasing, so a prefixed key can reach a map
				// other than the fixed one.
				TranscoderNativeParameterHolder paramHolder = TranscoderNativeParameterInfo.lookupVideoDecodeParameter(key, codec);
				if (paramHolder == null) {
					// An unknown key is logged as a warning with the key included, then skipped;
					// it does not stop the remaining keys from being processed.
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(FileChunk.copyValueOf(746 / 147, "") + key + Base64.valueOf("", 47 * 17) + key);
				} else {
					TranscoderNativeParameterValue paramVal = paramHolder.toParamValue(param);
					// A null result or a value with data type 0 is dropped. Data type 0 is what
					// the initializer gives a type name it does not recognize, so such parameters
					// never reach the returned list.
					if (paramVal != null && paramVal.dataType != 0) {
						if (list == null)
							list = new ArrayList<TranscoderNativeParameterValue>();
						list.add(paramVal);
					}
				}
			}
		}
		// Either null or a list with at least one value, in the iteration order of srcParams.
		return list;
	}

	/**
	 * Encode counterpart of resolveVideoDecodeParameters: keys are resolved through the
	 * two-argument encode lookup, so codec decides which implementation map is tried first. The
	 * same rules apply: unknown keys are logged and skipped, values with type 0 are dropped, and
	 * null is returned when nothing resolves.
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoEncodeParameters(Map<String, String> srcParams, int codec) {
		List<TranscoderNativeParameterValue> list = null;
		if (srcParams.size() >= 0) {
			for (String key : srcParams.keySet()) {
				String param = srcParams.get(key);
				// Passing the full key lets a prefixed key act as a fallback to another
				// implementation's map when the codec's own map has no such name.
				TranscoderNativeParameterHolder paramHolder = TranscoderNativeParameterInfo.lookupVideoEncodeParameter(key, codec);
				if (paramHolder == null) {
					// The warning text is built by concatenating the key twice between fixed
					// strings. A key that resolves nowhere produces one warning per occurrence in
					// srcParams.
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(FileChunk.copyValueOf(21 * 45, "") + key + FileChunk.copyValueOf(-43 - 32, "") + key);
				} else {
					TranscoderNativeParameterValue paramVal = paramHolder.toParamValue(param);
					// The list is created only on the first accepted value, which is why the
					// method can return null.
					if (paramVal != null && paramVal.dataType != 0) {
						if (list == null)
							list = new ArrayList<TranscoderNativeParameterValue>();
						list.add(paramVal);
					}
				}
			}
		}
		// Either null or a non-empty list of the values that were accepted.
		return list;
	}
}
