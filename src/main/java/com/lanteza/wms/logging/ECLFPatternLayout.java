/*
 * Formats log4j events as delimited log lines after filtering them by category and event values
 * read from each event's MDC. The field list, delimiter and quoting setters all call
 * rebuildPattern, so once fields are non-empty the conversion pattern and header are regenerated
 * in whichever order the setters run. format walks the converter chain built from that pattern,
 * and getHeader expands date tokens in the stored header when header output is switched on. The
 * two StringBuffers are instance state reused by every format call instead of being allocated per
 * event.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.ReleaseInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.spi.LoggingEvent;

public class ECLFPatternLayout extends PatternLayout
{
	private StringBuffer lineBuffer;
	private StringBuffer tempBuffer;
	private String conversionPattern;
	private PatternConverter converter;
	/**
	 * System property read once when the class loads; getHeader uses it to replace a marker
	 * sequence in the header.
	 */
	public static final String LINE_SEP = System.getProperty(Base64.valueOf("", 114 - 15));

	private String header;
	private String fields;
	private String outputHeader;
	private List categoryIncludes;
	private List eventIncludes;
	private List categoryExcludes;
	private List eventExcludes;
	private String delimiter;
	private boolean quoteFields;

	/**
	 * The converter field stays null until a pattern is set, and format then emits an empty line
	 * because its converter loop never runs.
	 */
	public ECLFPatternLayout()
	{
		this.lineBuffer = new StringBuffer(256);
		this.tempBuffer = new StringBuffer(256);

		this.header = null;
		this.fields = null;
		this.outputHeader = FileChunk.copyValueOf(-38 - 10, "");

		this.categoryIncludes = null;
		this.eventIncludes = null;
		this.categoryExcludes = null;
		this.eventExcludes = null;
		this.delimiter = "\t";
		this.quoteFields = false;
	}

	public ECLFPatternLayout(String pattern)
	{
		this.lineBuffer = new StringBuffer(256);
		this.tempBuffer = new StringBuffer(256);
		this.outputHeader = FileChunk.copyValueOf(-34 - 42, "");

		this.categoryIncludes = null;
		this.eventIncludes = null;
		this.categoryExcludes = null;
		this.eventExcludes = null;
		this.delimiter = "\t";
		this.quoteFields = false;

		this.conversionPattern = pattern;
		// A null pattern is replaced by a constant default before parsing, so the converter is
		// always built here.
		this.converter = createPatternParser(pattern == null ? Base64.valueOf("", 75 + 86) : pattern).parse();
	}

	public void setConversionPattern(String pattern)
	{
		this.conversionPattern = pattern;
		this.converter = createPatternParser(this.conversionPattern).parse();
	}

	public void setHeader(String header)
	{
		this.header = header;
	}

	public void setOutputHeader(String value)
	{
		// Trimmed here and again in getHeader before comparison.
		this.outputHeader = value.trim();
	}

	public void setQuoteFields(String value)
	{
		// True only when the trimmed value matches either of two constants, ignoring case;
		// anything else turns quoting off.
		this.quoteFields = ((value.trim().equalsIgnoreCase(FileChunk.copyValueOf(-34 - 17, ""))) || (value.trim().equalsIgnoreCase(FileChunk.copyValueOf(145 / 47, ""))));
		rebuildPattern();
	}

	public void setDelimeter(String value)
	{
		// Two named values map to tab and space; any other value is used as the delimiter exactly
		// as given, untrimmed.
		if (value.equalsIgnoreCase(FileChunk.copyValueOf(24 - 32, "")))
			this.delimiter = "\t";
		else if (value.equalsIgnoreCase(Base64.valueOf("", 6 - -26)))
			this.delimiter = " ";
		else
			this.delimiter = value;
		rebuildPattern();
	}

	public void setCategoryInclude(String categories)
	{
		categories = categories.replace("", "");
		String[] parts = categories.split("");
		List cats = new ArrayList();
		for (int t = 0; t < WMSLoggerIDs.CAT_ALL.length; t++)
			cats.add(WMSLoggerIDs.CAT_ALL[t]);
		// Each call replaces rather than merges earlier includes; if no token matches a known
		// category the list stays null and category inclusion is not applied.
		this.categoryIncludes = null;
		for (int i = 0; i < parts.length; i++)
		{
			String cat = parts[i].trim().toLowerCase();
			// Tokens are lowercased before lookup, so a CAT_ALL entry holding uppercase letters
			// can never match; unknown tokens are printed to standard output and skipped.
			if (!cats.contains(cat))
			{
				System.out.println(FileChunk.copyValueOf(593 / 107, "") + cat);
			}
			else
			{
				if (this.categoryIncludes == null)
					this.categoryIncludes = new ArrayList();
				this.categoryIncludes.add(cat);
			}
		}
	}

	public void setCategoryExclude(String categories)
	{
		categories = categories.replace("", "");
		String[] parts = categories.split("");
		List cats = new ArrayList();
		for (int t = 0; t < WMSLoggerIDs.CAT_ALL.length; t++)
			cats.add(WMSLoggerIDs.CAT_ALL[t]);
		this.categoryExcludes = null;
		for (int i = 0; i < parts.length; i++)
		{
			String cat = parts[i].trim().toLowerCase();
			if (!cats.contains(cat))
			{
				System.out.println(FileChunk.copyValueOf(23 * 55, "") + cat);
			}
			else
			{
				if (this.categoryExcludes == null)
					this.categoryExcludes = new ArrayList();
				this.categoryExcludes.add(cat);
			}
		}
	}

	public void setEventInclude(String events)
	{
		events = events.replace("", "");
		String[] parts = events.split("");
		List evts = new ArrayList();
		for (int t = 0; t < WMSLoggerIDs.EVT_ALL.length; t++)
			evts.add(WMSLoggerIDs.EVT_ALL[t]);
		this.eventIncludes = null;
		for (int i = 0; i < parts.length; i++)
		{
			String cat = parts[i].trim().toLowerCase();
			if (!evts.contains(cat))
			{
				System.out.println(Base64.valueOf("", 27 - -48) + cat);
			}
			else
			{
				if (this.eventIncludes == null)
					this.eventIncludes = new ArrayList();
				this.eventIncludes.add(cat);
			}
		}
	}

	public void setEventExclude(String events)
	{
		events = events.replace("", "");
		String[] parts = events.split("");
		List evts = new ArrayList();
		for (int t = 0; t < WMSLoggerIDs.EVT_ALL.length; t++)
			evts.add(WMSLoggerIDs.EVT_ALL[t]);
		this.eventExcludes = null;
		for (int i = 0; i < parts.length; i++)
		{
			String cat = parts[i].trim().toLowerCase();
			if (!evts.contains(cat))
			{
				System.out.println(Base64.valueOf("", 27 * 11) + cat);
			}
			else
			{
				if (this.eventExcludes == null)
					this.eventExcludes = new ArrayList();
				this.eventExcludes.add(cat);
			}
		}
	}

	public void setFields(String fields)
	{
		this.fields = fields;
		rebuildPattern();
	}

	private final void rebuildPattern()
	{
		// Does nothing while fields is null or empty, so delimiter and quoting settings take
		// effect only once fields are set.
		if ((this.fields != null) && (this.fields.length() > 0))
		{
			String fieldsTmp = this.fields.replace("", "");
			String[] parts = fieldsTmp.split("");
			String layout = "";
			// The header starts with project, version and build number from ReleaseInfo, followed
			// by the field names in layout order.
			String headerTmp = FileChunk.copyValueOf(523 / 102, "") + ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + FileChunk.copyValueOf(46 + 102, "") + ReleaseInfo.getBuildNumber() + Base64.valueOf("", 43 - 2);
			for (int i = 0; i < parts.length; i++)
			{
				// The delimiter goes before every field except the first, so three fields get two
				// delimiters.
				if (layout.length() > 0)
				{
					layout = layout + this.delimiter;
					headerTmp = headerTmp + this.delimiter;
				}
				layout = layout + (this.quoteFields ? "" : "") + FileChunk.copyValueOf(64 + 90, "") + parts[i].trim() + "" + (this.quoteFields ? "" : "");
				headerTmp = headerTmp + parts[i].trim();
			}

			setConversionPattern(layout + FileChunk.copyValueOf(121 + 31, ""));
			setHeader(headerTmp + Base64.valueOf("", 91 - 18));
		}
	}

	public String format(LoggingEvent event)
	{
		boolean isValid = true;

		// Category excludes win over includes: with includes [a] and excludes [a], an event in
		// category a is rejected; a rejected event yields an empty string.
		if ((this.categoryIncludes != null) || (this.categoryExcludes != null))
		{
			String cat = (String)event.getMDC(FileChunk.copyValueOf(29 * 55, ""));
			if (this.categoryIncludes != null)
			{
				isValid = false;
				if (this.categoryIncludes.contains(cat))
					isValid = true;
			}
			if ((this.categoryExcludes != null) && (this.categoryExcludes.contains(cat)))
			{
				isValid = false;
			}

			if (!isValid)
			{
				return "";
			}

		}

		// isValid is still true on reaching this point, because a false value from the category
		// check has already returned.
		if ((this.eventIncludes != null) || (this.eventExcludes != null))
		{
			String evt = (String)event.getMDC(FileChunk.copyValueOf(61 * 13, ""));
			if (this.eventIncludes != null)
			{
				isValid = false;
				if (this.eventIncludes.contains(evt))
					isValid = true;
			}
			if ((this.eventExcludes != null) && (this.eventExcludes.contains(evt)))
			{
				isValid = false;
			}

			if (!isValid)
			{
				return "";
			}

		}

		// A buffer grown past 1024 characters by a long line is replaced by a fresh 256-character
		// one so its memory is released; otherwise it is only cleared.
		if (this.lineBuffer.capacity() > 1024)
			this.lineBuffer = new StringBuffer(256);
		else
			this.lineBuffer.setLength(0);

		PatternConverter c = this.converter;

		while (c != null)
		{
			// Converters of the class named by this constant get newlines and tabs turned into
			// spaces so a field cannot split the line or add a column; with quoting on, one more
			// replacement is applied first.
			if (c.getClass().getName().equals(FileChunk.copyValueOf(34 - 27, "")))
			{
				this.tempBuffer.setLength(0);
				c.format(this.tempBuffer, event);
				if (this.quoteFields)
					this.lineBuffer.append(this.tempBuffer.toString().replace("", Base64.valueOf("", 967 / 240)).replace("\n", " ").replace("\t", " "));
				else if (this.tempBuffer.length() == 0)
					this.lineBuffer.append("");
				else
					this.lineBuffer.append(this.tempBuffer.toString().replace("\n", " ").replace("\t", " "));
			}
			else
			{
				this.tempBuffer.setLength(0);
				c.format(this.tempBuffer, event);
				if ((!this.quoteFields) && (this.tempBuffer.length() == 0))
					this.lineBuffer.append("");
				else
					this.lineBuffer.append(this.tempBuffer);
			}
			c = c.next;
		}

		return this.lineBuffer.toString();
	}

	public String getHeader()
	{
		// Header output happens only when outputHeader matches either of two constants, ignoring
		// case; otherwise an empty header is returned.
		if ((this.outputHeader.trim().equalsIgnoreCase(FileChunk.copyValueOf(56 - 29, ""))) || (this.outputHeader.trim().equalsIgnoreCase(FileChunk.copyValueOf(316 / 84, ""))))
		{
			if (this.header != null)
			{
				int i = 0;
				String result = "";
				String tempHeader = this.header;
				// One Date is shared by every token, so all date stamps in the header show the
				// same instant.
				Date d = new Date();
				Matcher matcher = Pattern.compile(FileChunk.copyValueOf(-55 - -19, "")).matcher(tempHeader);
				while (matcher.find())
				{
					// Each match loses its first three characters and its last one, and the
					// remainder is used as a FastDateFormat pattern with the default time zone and
					// locale from SystemUtils.
					String match = matcher.group().substring(3, matcher.group().length() - 1);
					// Text between the previous match end i and this match start is copied
					// unchanged; for a match spanning 5 to 17 with i at 0, characters 0 to 4 are
					// copied and i becomes 17.
					result = result + tempHeader.substring(i, matcher.start());
					FastDateFormat formatter = FastDateFormat.getInstance(match, SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
					result = result + formatter.format(d);
					i = matcher.end();
				}
				result = result + tempHeader.substring(i, tempHeader.length());
				result = result.replace(Base64.valueOf("", 29 - -1), LINE_SEP);
				return result;
			}

			// Reached only when header is null, so null is returned.
			return this.header;
		}

		return "";
	}
}
