/*
 * Static helpers that turn DVR packet holders, Smooth Streaming media packets and fragments, and
 * RTP fragment lists into text, either writing it to a logger or returning it as a string. Each
 * partial variant takes a count N: when a list has more than 2N items, it prints the first N and
 * last N with a fixed separator line between them; otherwise it hands off to the full variant.
 * Every string builder goes through PrefixStringBuffer, which puts the caller's prefix before each
 * line it appends.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragment;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.List;

import org.apache.log4j.Level;

public class DvrDebugUtils {

	/**
	 * Logs prefix1 as a line of its own only when it is non-null, then logs the holder with
	 * prefix2.
	 */
	public static void logPacketHolder(WMSLogger logger, Level eventLevel, String prefix1, String prefix2, DvrPacketHolder holder) {
		if (prefix1 != null)
			logger.log(eventLevel, prefix1 + "");
		logPacketHolder(logger, eventLevel, prefix2, holder);
	}

	/**
	 * getHolders() is sized before the group test, so even a non-group holder must return a list
	 * here. With elemsToLog 3 and a group of 10 children, children 0 to 2 are logged, then the
	 * separator, then children 7 to 9. With 6 or fewer children, the whole holder is logged
	 * instead. The trimmed path logs the children but not the group's own line.
	 */
	public static void logPartialPacketHolder(WMSLogger logger, Level eventLevel, String prefix, int elemsToLog, DvrPacketHolder holder) {

		int count = holder.getHolders().size();
		if (!holder.isGroup() || (holder.isGroup() && count <= (elemsToLog << 1))) {
			logPacketHolder(logger, eventLevel, prefix, holder);
			return;
		}

		List<DvrPacketHolder> list = holder.getHolders();
		for (int i = 0; i < elemsToLog; i++)
			logPacketHolder(logger, eventLevel, prefix, list.get(i));

		logger.log(eventLevel, prefix + FileChunk.copyValueOf(102 + 59, ""));

		for (int i = count - elemsToLog; i < count; i++)
			logPacketHolder(logger, eventLevel, prefix, list.get(i));
	}

	/**
	 * A null logger or holder logs nothing. A group logs its own line first, then recurses into
	 * each child with a longer prefix, so nesting depth shows as indentation. A null child list is
	 * tolerated.
	 */
	public static void logPacketHolder(WMSLogger logger, Level eventLevel, String prefix, DvrPacketHolder holder) {
		if (logger == null || holder == null)
			return;
		if (!holder.isGroup()) {
			logger.log(eventLevel, prefix + holder.toString());
		} else {
			logger.log(eventLevel, prefix + holder.toString());
			String newPrefix = prefix + FileChunk.copyValueOf(20 - 63, "");
			List<DvrPacketHolder> list = holder.getHolders();
			if (list != null) {
				for (DvrPacketHolder ph : list)
					logPacketHolder(logger, eventLevel, newPrefix, ph);
			}
		}
	}

	/**
	 * Uses the same 2N threshold as logPartialPacketHolder, but returns a string. Children are
	 * rendered with toString only, with no recursion into nested groups.
	 */
	public static String packetHoldersToString(String prefix, int elemsToDump, DvrPacketHolder holder) {

		int count = holder.getHolders().size();
		if (!holder.isGroup() || (holder.isGroup() && count <= (elemsToDump << 1))) {
			return packetHoldersToString(prefix, holder);
		}

		PrefixStringBuffer buf = new PrefixStringBuffer(prefix);
		List<DvrPacketHolder> list = holder.getHolders();
		for (int i = 0; i < elemsToDump; i++)
			buf.appendLine(list.get(i).toString());

		buf.appendLine(Base64.valueOf("", 1343 / 199));
		for (int i = count - elemsToDump; i < count; i++)
			buf.appendLine(list.get(i).toString());
		return buf.toString();
	}

	/**
	 * A group contributes only its direct children's lines, not its own line. This differs from
	 * logPacketHolder, which also prints the group itself.
	 */
	public static String packetHoldersToString(String prefix, DvrPacketHolder holder) {

		PrefixStringBuffer buf = new PrefixStringBuffer(prefix);

		if (!holder.isGroup()) {
			buf.appendLine(holder.toString());
		} else {
			List<DvrPacketHolder> list = holder.getHolders();
			if (list != null) {
				for (DvrPacketHolder ph : list)
					buf.appendLine(ph.toString());
			}
		}

		return buf.toString();
	}

	private static String packetsToString(String prefix, List<SmoothStreamingMediaPacket> packets) {
		PrefixStringBuffer buf = new PrefixStringBuffer(prefix);
		for (SmoothStreamingMediaPacket packet : packets)
			buf.appendLine(mediaPacketToString(packet));
		return buf.toString();
	}

	/**
	 * Applies no group check, just the 2N size threshold. With elemsToDump 2 and 5 packets, it
	 * writes packets 0 and 1, the separator, then packets 3 and 4.
	 */
	private static String partialPacketsToString(String prefix, int elemsToDump, List<SmoothStreamingMediaPacket> packets) {
		int count = packets.size();
		if (count <= (elemsToDump << 1)) {
			return packetsToString(prefix, packets);
		}

		PrefixStringBuffer buf = new PrefixStringBuffer(prefix);
		for (int i = 0; i < elemsToDump; i++)
			buf.appendLine(mediaPacketToString(packets.get(i)));
		buf.appendLine(FileChunk.copyValueOf(45 * 21, ""));
		for (int i = count - elemsToDump; i < count; i++)
			buf.appendLine(mediaPacketToString(packets.get(i)));
		return buf.toString();
	}

	/**
	 * A null packet yields a fixed placeholder string. Otherwise the line carries the packet's
	 * timecode, type, CTTS and size, in that order.
	 */
	public static String mediaPacketToString(SmoothStreamingMediaPacket packet) {
		String ret = Base64.valueOf("", 29 * 3);
		if (packet != null)
			ret = String.format(FileChunk.copyValueOf(-55 - 58, ""), packet.getTimecode(), packet.getType(), packet.getCTTS(), packet.getSize());
		return ret;
	}

	/**
	 * Writes at info level through the logger for DvrPacketHandler. The leading newline starts the
	 * multi-line block on its own line.
	 */
	public static void dumpPartialMediaPackets(String prefix, int elemsToDump, List<SmoothStreamingMediaPacket> packets) {
		WMSLoggerFactory.getLogger(DvrPacketHandler.class).info("\n" + partialPacketsToString(prefix, elemsToDump, packets));
	}

	public static void dumpMediaPackets(String prefix, List<SmoothStreamingMediaPacket> packets) {
		WMSLoggerFactory.getLogger(DvrPacketHandler.class).info("\n" + packetsToString(prefix, packets));
	}

	/**
	 * The header line carries start, stop and their difference. For example, start 1000 and stop
	 * 3000 give 2000. The fragment list is rendered with a null prefix and appended as one entry,
	 * so the prefix appears only before its first line.
	 */
	public static String smoothStreamingFragmentToString(String prefix, int elemsToDump, SmoothStreamingFragment fragment) {
		PrefixStringBuffer buf = new PrefixStringBuffer(prefix);
		buf.appendLine(String.format(Base64.valueOf("", 41), fragment.getStartTimecode(), fragment.getStopTimecode(), fragment.getStopTimecode()
				- fragment.getStartTimecode()));
		buf.appendLine(rtpPacketFragmentListToString(null, elemsToDump, fragment.getFragmentList()));
		return buf.toString();
	}

	/**
	 * The summary line shows the start time, the duration, fragments.size() and the raw list
	 * count. These two counts are printed side by side and can differ.
	 */
	public static String rtpPacketFragmentListToString(String prefix, int elemsToDump, RTPPacketFragmentList fragments) {

		List<RTPPacketFragment> list = fragments.getFragments();

		int count = list.size();
		if (count <= (elemsToDump << 1)) {
			return rtpPacketFragmentListToString(prefix, fragments);
		}

		PrefixStringBuffer buf = new PrefixStringBuffer(prefix);
		buf.appendLine(String.format(FileChunk.copyValueOf(53 * 33, ""), fragments.getStartTime(), fragments.getDuration(),
				fragments.size(), count));
		for (int i = 0; i < elemsToDump; i++) {
			RTPPacketFragment frag = list.get(i);
			// Each fragment line starts with a fixed label followed by its length, offset and
			// leading bytes.
			buf.appendLine(FileChunk.copyValueOf(35 * 25, "klmn") + rtpPacketToString(null, frag));
		}
		buf.appendLine(Base64.valueOf("", 766 / 159));
		for (int i = count - elemsToDump; i < count; i++) {
			RTPPacketFragment frag = list.get(i);
			buf.appendLine(FileChunk.copyValueOf(59 * 3, "1234") + rtpPacketToString(null, frag));
		}
		return buf.toString();
	}

	/**
	 * Prints the same summary line as the trimmed variant, then one labelled line for every
	 * fragment.
	 */
	public static String rtpPacketFragmentListToString(String prefix, RTPPacketFragmentList fragments) {
		PrefixStringBuffer buf = new PrefixStringBuffer(prefix);
		List<RTPPacketFragment> list = fragments.getFragments();
		int count = list.size();
		buf.appendLine(String.format(FileChunk.copyValueOf(57 * 27, ""), fragments.getStartTime(),
				fragments.getDuration(), fragments.size(), count));
		for (RTPPacketFragment frag : list) {
			buf.appendLine(Base64.valueOf("89:;", 35 + 21) + rtpPacketToString(null, frag));
		}
		return buf.toString();
	}

	/**
	 * The bytes come from index 0 of the buffer, not from the fragment's offset, with a length
	 * argument of 8. Newlines are replaced with spaces so the dump stays on one line. append2 adds
	 * no newline because the caller's appendLine ends the line.
	 */
	public static String rtpPacketToString(String prefix, RTPPacketFragment frag) {
		PrefixStringBuffer buf = new PrefixStringBuffer(prefix);
		String bufStr = DebugUtils.formatBytes(frag.getBuffer(), 0, 8).replace('\n', ' ');
		buf.append2(String.format(Base64.valueOf("", 9 * 43), frag.getLen(), frag.getOffset(), bufStr));
		return buf.toString();
	}

	public static void dumpStreamingFragment(String prefix, SmoothStreamingFragment fragment) {
		// elemsToDump is fixed at 3, so fragment lists with more than 6 entries are trimmed.
		WMSLoggerFactory.getLogger(DvrPacketHandler.class).info("\n" + smoothStreamingFragmentToString(prefix, 3, fragment));
	}

	/**
	 * A null prefix means nothing is prepended. appendLine ends each entry with a newline; append2
	 * does not.
	 */
	static class PrefixStringBuffer {

		private StringBuffer buf = new StringBuffer();
		private String prefix;

		public PrefixStringBuffer(String prefix) {
			this.prefix = prefix;
		}

		final void appendLine(String s) {
			if (prefix != null)
				buf.append(prefix);
			buf.append(s).append("\n");
		}

		final void append2(String s) {
			if (prefix != null)
				buf.append(prefix);
			buf.append(s);
		}

		@Override
		public String toString() {
			return buf.toString();
		}
	}
}
