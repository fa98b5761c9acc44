/*
 * Detects which timestamp pattern a log line uses and turns the line's text into a Date. Candidate
 * patterns come from LogProperties.FORMATS, plus an optional custom one, and each is compiled into
 * a nested DateTimeFormatter. That formatter knows where the timestamp sits in a line and parses
 * it with Joda, SimpleDateFormat or epoch numbers. internalGetFormat runs the formatters, discards
 * implausible dates, and picks the candidate nearest a reference time when several match.
 * getFileStartTime or setExtractorFormat fix one formatterToUse, which getTimeUsingFormatter then
 * applies; formatters keep error counters across calls, so results can depend on earlier lines.
 */
package com.milefen.log.util;

import com.milefen.common.StringUtil;
import com.milefen.common.collection.Arrays;
import com.milefen.common.file.BreakRule;
import com.milefen.common.file.FileUtil;
import com.milefen.common.file.RAF;
import com.milefen.common.file.RafFactory;
import com.milefen.log.LogProperties;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.format.DateTimeFormat;

public class DateTimeExtractor {

    
    private static final Logger LOGGER = Logger.getLogger(DateTimeExtractor.class);
    /**
     * Markers looked for in patterns and cut text; a pattern containing UNIX_LONG, zzz, a
     * semicolon or a quote skips the punctuation position test in getTimeFromLineUsingFormat.
     */
    private static final String QUOTE = "'";
    private static final String COMMA = ",";
    private static final String SEMICOLON = ";";
    private static final String ZZZ = "zzz";
    private static final String UNIX_LONG = "UNIX_LONG";
    private static final String SPACE = " ";
    private static final String SLASH = "/";
    private static final String DOT = ".";
    private static final String COLON = ":";
    private static final String DASH = "-";
    /**
     * Candidate pattern strings; a non-empty custom format given to the constructor is added
     * through Arrays.preppend before init compiles this array.
     */
    String[] formatters = LogProperties.FORMATS;
    /**
     * Single formatter chosen by setExtractorFormat or getFileStartTime; while it is null,
     * getTimeUsingFormatter falls back to automatic detection.
     */
    private DateTimeFormatter formatterToUse;
    /**
     * Compiled formatters in the order of formatters, minus any pattern whose DateTimeFormatter
     * constructor threw.
     */
    List<DateTimeFormatter> formatterss;
    /**
     * When true, internalGetFormat accepts a match from the first formatter it tries without
     * comparing the others.
     */
    private boolean usingCustomFormatter = false;

    /**
     * Builds a diagnostic report: detection and extraction run with 0 as the reference time, then
     * the given format alone is applied; any Throwable becomes a one-line failure message instead
     * of propagating.
     */
    public static String testWithFormat(String formatter, String text) {
        try {
            DateTimeExtractor extractor = new DateTimeExtractor(formatter);
            String recognised = extractor.getFormat(text, 0);
            Date gotTime = extractor.getTime(text, 0);
            extractor.setExtractorFormat(formatter);
            Date extractedUsingGivenFormat = extractor.getTimeUsingFormatter(text, 0);
            StringBuilder result = new StringBuilder();
            if (formatter != null && formatter.length() > 0) {
                result.append("UserFormat:").append(extractedUsingGivenFormat);
            }
            result.append("\n\n ** Extracted:").append(gotTime);
            result.append("\n ** Formatter:").append(recognised);
            result.append("\n\nFormatters:\n");
            for (String format : LogProperties.FORMATS) {
                result.append(" -").append(format).append("\n");
            }
            return result.toString();
        } catch (Throwable t) {
            return "Failed to get results:"+ t.getMessage();
        }
        
    }
    
    public DateTimeExtractor() {
        init();
    }
    
    public DateTimeExtractor(String customFormat) {
        if (customFormat != null && customFormat.length() > 0) {
            formatters = Arrays.preppend(formatters, new String[] {customFormat});
            usingCustomFormatter  = true;
        }
        init();
    }
    
    /**
     * Returns the full format string as given, position prefix included.
     */
    public String getActiveFormat() {
        if (formatterToUse == null) return null;
        else return formatterToUse.format;
    }
    /**
     * A pattern whose constructor throws, for example one Joda rejects, is logged and left out.
     */
    private void init() {
        formatterss = new ArrayList<DateTimeFormatter>();
        for (String formatter : formatters) {
            try {
                formatterss.add(new DateTimeFormatter(formatter));
            }catch (Throwable t) {
                LOGGER.warn(t);
            }
        }
    }
    
    /**
     * Null or blank text is ignored, and a format that fails to build is only logged, so the
     * previous formatterToUse stays in place in both cases.
     */
    public void setExtractorFormat(String format) {
        if (format == null) return; 
        if (format.trim().length()>0) {
            try {
                formatterToUse = new DateTimeFormatter(format);
            } catch (Throwable t) {
                LOGGER.warn(t);
            }
        }
    }
    
    /**
     * fileLastMod is the reference used to choose among several matches; only the winning format
     * string is returned.
     */
    public String getFormat(String nextLine, long fileLastMod) {
        Object[] result = internalGetFormat(nextLine, fileLastMod);
        if (result != null) return (String) result[0];
        return null;
    }
    
    
    /**
     * Reads up to lines lines split by the named break rule; directories and I/O errors give null.
     */
    public  String getFormat(File logFile, int lines, String breakRule) {
        
        if (logFile.isDirectory()) return null;
        try {
            List<String> readLines = FileUtil.readLines(logFile.getAbsolutePath(), lines, breakRule);
            return getFormat(logFile, readLines);
        } catch (IOException e) {
            LOGGER.warn(e.toString(), e);
            return null;
        }
    }
    
    /**
     * The current clock, not the file's modification time, is the reference here, and the first
     * line any formatter matches decides the result.
     */
    public String getFormat(File logFile, List<String> lines) {
        long now = DateTimeUtils.currentTimeMillis();
        for (String line : lines) {
            Object[] result = internalGetFormat(line, now);
            if (result != null) {
                return (String) result[0];
            }
        }
        return null;
    }
    
    /**
     * Unlike getTime, a line the fixed formatter cannot parse gives null rather than a default.
     */
    public Date getTimeUsingFormatter(String nextLine, long fileLastMod) {
        if (formatterToUse == null) return getTime(nextLine, fileLastMod);
        Object[] result = getTimeFromLineUsingFormat(nextLine, formatterToUse, fileLastMod);
        if (result != null) {
            return (Date) result[1];
        }
        return null;
    }
    
    /**
     * With no match the caller's defaultTime is returned as a Date, so this method never returns
     * null.
     */
    public Date getTime(String nextLine, long defaultTime) {
        Object[] result = internalGetFormat(nextLine, defaultTime);
        if (result != null) {
            return (Date) result[1];
        }
        return new Date(defaultTime);
    }
    public Date getTimeWithFallback(String readLine, long time) {
        Date result = getTime(readLine, time);
        if (result == null) {
            result = new Date(time);
        }
        return result;
    }
    
    /**
     * Looks for a formatter whose original format string equals timeFormat exactly; that one
     * decides, and its failure yields fileLastMod without trying other formats. A null or unknown
     * timeFormat falls back to full detection.
     */
    public Date getTime(String nextLine, String timeFormat, long fileLastMod) {
        if (timeFormat != null) {
            for (DateTimeFormatter format : formatterss) {
                if (format.format.equals(timeFormat)){
                    Object[] result = getTimeFromLineUsingFormat(nextLine, format, fileLastMod);
                    if (result != null) {
                        return (Date) result[1];
                    }
                    return new Date(fileLastMod);
                }
            }
        }
        return getTime(nextLine, fileLastMod);
    }
    /**
     * Each candidate is a two-element array of format string and parsed Date.
     */
    private Object[] internalGetFormat(String nextLine, long fileLastMod) {

        if (nextLine == null) return null;
        List<Object[]> formatters = new ArrayList<Object[]>();
        int tested = 0;
        for (DateTimeFormatter format : formatterss) {
            // Skips formatters whose pattern is more than two characters longer than the line,
            // e.g. a 19-character pattern against a 16-character line; skipped ones do not
            // increase tested.
            if (nextLine.length() < (format.format.length() -2)) continue;  
                Object[] result = getTimeFromLineUsingFormat(nextLine, format, fileLastMod);
                if (result != null){
                    formatters.add(result);
                    // Because skipped formatters are not counted, this shortcut applies to the
                    // first formatter that passed the length check, even when the custom one was
                    // skipped.
                    if (usingCustomFormatter && tested==0) return result;
                }
                tested++;
        }
        
        if (formatters.size() == 0) return null;
        if (formatters.size() == 1) return formatters.get(0);

        // more than one result ... so lets pick the one with the smallest differential to the lastModified time
        Object[] potentialResult = formatters.get(0);
        long potentialResultTime = ((Date)potentialResult[1]).getTime();
        
        for (Object[] objects: formatters) {
            Date date =(Date) objects[1];
            
            // Strict less-than keeps the earlier formatter on ties: with reference 12:00 and
            // candidates at 11:00 and 13:00, the one listed first wins.
            if (Math.abs(fileLastMod-date.getTime()) < Math.abs(fileLastMod-potentialResultTime)) {
                potentialResult = objects;
                potentialResultTime =  date.getTime();
            }
        }
        return potentialResult;
        
    }
    
    /**
     * Returns {format string, Date} or null; every exception from cutting or parsing ends as null
     * here.
     */
    final private Object[] getTimeFromLineUsingFormat(String nextLine, DateTimeFormatter format, long fileLastMod) {
        if (format == null) return null;
        String cut = format.getLine(nextLine);
        try {
            
        
            // simple test to avoid cost of processing
            if (cut == null || cut.trim().length() <= 0) return null;
            // Otherwise the first position of each of - space : . / , in the cut must equal its
            // first position in the pattern, -1 when absent. yyyy-MM-dd HH:mm:ss accepts
            // 2011-03-04 10:11:12 (dash 4, space 10, colon 13) but rejects 04/03/2011 10:11:12 (no
            // dash). The empty branch lets matching text go on to parsing.
            if ( format.dateTimeformatString.contains(UNIX_LONG) 
                    || format.dateTimeformatString.contains(ZZZ) 
                    || format.dateTimeformatString.contains(SEMICOLON) 
                    || format.dateTimeformatString.contains(QUOTE)
                    || 
                      (cut.indexOf(DASH)         == format.dateTimeformatString.indexOf(DASH) 
                    && cut.indexOf(SPACE)        == format.dateTimeformatString.indexOf(SPACE) 
                    && cut.indexOf(COLON)        == format.dateTimeformatString.indexOf(COLON) 
                    && cut.indexOf(DOT)          == format.dateTimeformatString.indexOf(DOT) 
                    && cut.indexOf(SLASH)        == format.dateTimeformatString.indexOf(SLASH) 
                    && cut.indexOf(COMMA)        == format.dateTimeformatString.indexOf(COMMA))) {
    
            }
            else {
                return null;
            }
            
            
            try {
                if (isRegularFormatter(format)) {
                    // For regular patterns the numbers of slashes and dashes must also match,
                    // which the first-position test does not check.
                    if (format.dateTimeformatString.contains(SLASH) &&
                            StringUtils.countMatches(format.dateTimeformatString, SLASH) != StringUtils.countMatches(cut, SLASH)) return null;
                    if (format.dateTimeformatString.contains(DASH) && StringUtils.countMatches(format.dateTimeformatString, DASH) != StringUtils.countMatches(cut, DASH)) return null;
                    
                }
                // The cut takes the pattern's length, and the quoted 'T' is two characters longer
                // than the T in the text. yyyy-MM-dd'T'HH:mm:ss is 21 characters while its
                // timestamp is 19, so the last two characters are dropped.
                if (format.dateTimeformatString.contains("'T'")) {
                    cut = cut.substring(0,cut.length()-2);
                }
                Date parse = format.parse(cut, fileLastMod);
                
                // if we have parsed a year too old, then dont use
                if (parse != null && parse.getTime() > 0 && parse.getTime() <= System.currentTimeMillis() + 3600000L) {
                
                    // Accepted dates lie after the epoch, at most one hour past the current clock,
                    // and in a year from 2005 through the current year.
                    long year = new DateTime(parse.getTime()).getYear();
                    if (year < 2005 || year > new DateTime().getYear()) return null;
                    
                    return new Object[] {format.format,parse};
                }
                
            } catch (Throwable t) {
            }
        } catch (Exception e) {
        }
        
        
        return null;
    }
    /**
     * Markers that exempt a pattern from the slash and dash count check.
     */
    String[] containsit = {"char:", "s ", "t ", "csv", "'T'" };
    private boolean isRegularFormatter(DateTimeFormatter format) {
        
        
        
        for (String item : containsit) {
            if (format.dateTimeformatString.contains(item)) return false;
        }
        return true;
    }
    /*
     * Determine format and extract start time from file
     * @return starttime on success else file.lastModified() 
     * @throws IOException
     */
    public long getFileStartTime(File logfile, int scanCount) throws IOException {
        RAF raf = null;
        try {
            
            
            // Reads single lines, up to scanCount of them; a null line simply produces no match.
            raf = RafFactory.getRaf(logfile.getAbsolutePath(), BreakRule.Rule.SingleLine.name());
            
            boolean done = false;
            int cPos = 0;
            
            while (!done && cPos++ < scanCount) {
                String readLine = raf.readLine();
                // The file's modification time is the reference for choosing among several
                // matches.
                Object[] result = internalGetFormat(readLine, logfile.lastModified());
                if (result != null) {
                    done = true;
                    // The winning format becomes formatterToUse for later getTimeUsingFormatter
                    // calls; with no match, formatterToUse keeps its previous value.
                    formatterToUse = new DateTimeFormatter((String) result[0]);
                    return ((Date)result[1]).getTime();
                }
            }
            return logfile.lastModified();
            
        } finally{
            // Closing in finally covers both return paths and any thrown IOException.
            if (raf != null) raf.close();
        }
    }
    
    
    
    /**
     * One candidate pattern with an optional position prefix, plus the parse state built from it;
     * getLine cuts the timestamp text from a line and parse turns that text into a Date.
     */
    public static class DateTimeFormatter {
        
        private static final String DD = "dd";
        private static final String MM = "MM";
        private static final String YY = "yy";
        private static final String MMM = "MMM";

        private enum Type {
            NORMAL, SPACE, TAB, CSV, CHAR
        }
        /**
         * type, offset and charGap say where the timestamp starts; dateTimeformatString holds only
         * the pattern after the prefix, and its length sets how many characters getLine cuts.
         */
        Type type = Type.NORMAL;
        int offset = 0;
        char charGap = '\t';
        String format;
        String dateTimeformatString = "";
        SimpleDateFormat simpleDateTimeFormat; 
        org.joda.time.format.DateTimeFormatter dateTimeFormat;
        int timeZoneOffset = 0;
        
        /**
         * The prefix runs up to the first space. A t in the second or third character makes a TAB
         * formatter with the number as a field count, as in 2t HH:mm:ss; s makes a SPACE formatter
         * with the number as a character index; Ncsv gives CSV; char:XN gives CHAR with marker X
         * and a count digit N. Strings of two characters or fewer are plain patterns.
         */
        public DateTimeFormatter (String format) {
            this.format = format;
            if (format.length() > 2) {
                if (format.equals(UNIX_LONG))
                    format = "0s "+UNIX_LONG;
                
                char[] formatBytes = format.toCharArray();
                if (formatBytes[1] == 't' || formatBytes[2] == 't') {
                    offset = getOffsetFromString(format, "t");
                    format = format.substring(format.indexOf(SPACE)+1, format.length());
                    type = Type.TAB;
                } 
                else if ((formatBytes[1] == 's' || formatBytes[2] == 's') && !format.contains("csv")) {
                    offset = getOffsetFromString(format, "s");
                    format = format.substring(format.indexOf(SPACE)+1, format.length());
                    charGap = ' ';
                    type = Type.SPACE;
                }
                else if (formatBytes[1] == 'c' || formatBytes[2] == 'c') {
                    if (format.contains("csv")) {
                        charGap = ',';
                        // The csv marker is stripped from the prefix, so 3csv yyyy-MM-dd gives
                        // offset 3.
                        offset = getOffsetFromString(format, "csv");
                        format = format.substring(format.indexOf(SPACE)+1, format.length());
                        type = Type.CSV;
                        dateTimeformatString = format;
                    }
                } else if (format.startsWith("char:")){
                    
                    // The character after char: is the start marker (s, t, n stand for space, tab,
                    // newline) and the next is a decimal or hex count, so char:[1 HH:mm:ss cuts
                    // HH:mm:ss after the first [.
                    charStartPoint = formatBytes["char:".length() ];
                    if (charStartPoint=='s') charStartPoint = ' ';
                    if (charStartPoint=='t') charStartPoint = '\t';
                    if (charStartPoint=='n') charStartPoint = '\n';
                    // its a charType .. lets extract the start point and the offset
                    int formatOffset = format.indexOf(SPACE, "char:".length());
                    
                    char possibleChar = formatBytes["char:".length() + 1];
                    
                    if (possibleChar != ' ' && StringUtil.isInteger(new String(new char[]{possibleChar})) != null) {
                        try {
                            offset = Integer.parseInt(new String(new char[]{possibleChar}));
                        }catch (Throwable t) { }
                    } 
                    else if (possibleChar != ' ' && StringUtil.isHex(new String(new char[]{possibleChar}))) {
                        try {
                            offset = Integer.parseInt(new String(new char[]{possibleChar}), 16);
                        }catch (Throwable t) { }
                    }
                    
                    format = format.substring(formatOffset+1, format.length());
                    
                    type = Type.CHAR;
                }
                // UNIX_LONG gets a 14-character pattern, so getLine cuts 14 characters, and no
                // Joda or SimpleDateFormat parser is built because parse reads these as numbers.
                if (format.contains(UNIX_LONG)) {
                    dateTimeformatString = "UNIX_LONG0.000"; 
                    return;
                }
                
            }
            dateTimeformatString = format;
            // Patterns with zzz get a SimpleDateFormat; the rest get a Joda formatter, whose
            // construction throws on an invalid pattern.
            if (format.contains(ZZZ)) {
                timeZoneOffset = format.indexOf(ZZZ);
                simpleDateTimeFormat = new SimpleDateFormat(format);
            }
            else {
                dateTimeFormat =     DateTimeFormat.forPattern(format);
            }
        }
        
        private char charStartPoint;
        /**
         * On lines shorter than the pattern the whole line is returned, and the checks in
         * getTimeFromLineUsingFormat then decide.
         */
        final public String getLine(String nextLine) {
            char[] lineBytes = nextLine.toCharArray();
            
            if (type.equals(Type.CHAR)) {
                return getLineUsingChar(lineBytes, nextLine);
            }
            
            if (nextLine.length() < dateTimeformatString.length()) {
                return nextLine;
            }
            
            
            // simple use first chunk
            if (offset == 0) return nextLine.substring(0, dateTimeformatString.length());
            
            
            // lineOffset needs to be after the gaps
            int lineOffset = 0;
            
            boolean done = false;
            int hitCount = 0;
            // For TAB and CSV, gap characters within the first 128 are counted and lineOffset ends
            // one past the offset-th gap. 2t HH:mm:ss on INFO\tmain\t12:00:01 x finds tabs at 4
            // and 9 and cuts 12:00:01 from index 10.
            if (! type.equals(Type.SPACE)) {
                while (!done && lineOffset < 128 && lineOffset < nextLine.length()) {
                    if ( lineBytes[lineOffset] == charGap) {
                        hitCount++;
                    }
                    if (hitCount == offset) {
                        done = true;
                        lineOffset++;
                        continue;
                    }
                    lineOffset++;
                }
            }
            else lineOffset = offset;
             
            
            
            
            // SPACE uses offset directly as a character index, and TAB or CSV lines with fewer
            // gaps than offset fall back to that index too.
            if (!done) lineOffset = offset;
            // A line that does not reach offset plus the pattern length is returned whole.
            if (isLinetooShort(nextLine, lineOffset, dateTimeformatString.length())) return nextLine;
            
            
            try {
                if (! type.equals(Type.CSV)) {
                    // Leading spaces are skipped while the cut still fits in the line and the
                    // start stays below 128.
                    while (lineOffset + dateTimeformatString.length() < nextLine.length() && lineBytes[lineOffset] == ' ' && lineOffset < 128) {
                        lineOffset++;
                    }
                    return nextLine.substring(lineOffset, lineOffset+dateTimeformatString.length());
                } else {
                    // for csv - just go to next , and grab that
                    try {
                        // CSV takes the text up to the next comma, so its length need not match
                        // the pattern.
                        int indexOf = nextLine.indexOf(COMMA, lineOffset);
                        if (indexOf == -1) return nextLine;
                        return nextLine.substring(lineOffset, indexOf);
                    }catch (Throwable t) {}
                    return nextLine;
                }
            } catch (Throwable t) {
                LOGGER.warn("failure on:" + nextLine + " format:" + dateTimeformatString + " ex:" + t);
                return nextLine;
            }
            
        }
        
        /**
         * Bound on how far getLineUsingChar scans for the marker, read from LogProperties when the
         * formatter is created.
         */
        int timeExtractLimit = LogProperties.getTimeExtractLimit();
        private final String getLineUsingChar(char[] lineBytes, String nextLine) {
            try {
                boolean done = false;
                int lineOffset = -1;
                int charHit = 0;
                // lineOffset starts at -1 and advances in the condition; setting done ends the
                // loop on the marker itself, before another increment. char:[1 HH:mm:ss on x
                // [12:00:01] y stops at 2 and cuts from 3. An empty result, when no marker is
                // found or the text runs past the line, is rejected by the caller.
                while (!done && lineOffset++ < timeExtractLimit && lineOffset < lineBytes.length) {
                    if (lineBytes[lineOffset] == charStartPoint) {
                        charHit++;
                        if (offset != 0 && charHit != offset) continue;
                        done = true;
                    }
                }
                // accomodate the char jump
                lineOffset++;
                if (!done ) return "";
                if (lineBytes.length < (lineOffset + dateTimeformatString.length()) ) return "";
                return nextLine.substring(lineOffset, lineOffset + dateTimeformatString.length()).trim();
            }catch (Throwable t) {
                return "";
            }
        }

        boolean isLinetooShort(String nextLine, int offset, int formatLength) {
            return nextLine.length() < (offset + formatLength);
        }
        /**
         * The prefix before the first space has the marker removed and is parsed as an int; a
         * non-numeric rest throws, and init then drops the formatter.
         */
        int getOffsetFromString(String format, String indexOf) {
            return Integer.parseInt(format.substring(0, format.indexOf(SPACE)).replaceAll(indexOf, ""));
        }
        /**
         * Once set, this formatter skips Joda and parses only with SimpleDateFormat from then on.
         */
        boolean errorOnParseDateTime = false;
        /**
         * SimpleDateFormat failures since the last accepted parse; above 1000 the formatter stops
         * trying and returns null.
         */
        int errorOnSimpleDateFormat;
        // need to try and fix the logfile year/month/day issues..
        final public Date parse(String string, long previousTimeExtracted) {
            
            // quick test for something that is likely to be a date time format
            if ((dateTimeformatString.charAt(0) == 'y' || dateTimeformatString.charAt(0) == 'd') && !StringUtil.isIntegerFast(string.charAt(0) +""))
                return null;
            
            try {
                if (dateTimeformatString.contains(ZZZ) && dateTimeFormat != null) {
                    DateTime date = dateTimeFormat.parseDateTime(string.substring(0,timeZoneOffset));
                    return date.plusYears(new DateTime(previousTimeExtracted).getYear() - date.getYear()).toDate();
                }

                boolean canRollDay = false;
                // assume when using unix times - there is no need to adjust year/month/day etc
                if (dateTimeformatString.contains(UNIX_LONG)) {
                    //1242973152454
                    String timeWMS = "1242973152454";
                    String timeNO_MS = "1242973152";
                    String timeWMS_AND_DOT = "1242973152.454";
                    // Length decides the unit: 13 characters are milliseconds, 10 are seconds, 14
                    // are seconds with a dot whose fraction is dropped, and any other length is
                    // read as seconds; 1242973152.454 gives 1242973152000 ms.
                    string = string.trim();
                    
                    // text may follow the timestamp - substring it short
                    if (string.contains(SPACE)) {
                        string = string.substring(0, string.indexOf(SPACE));
                    }
                    if (string.length() == timeWMS.length()) {
                        return new DateTime(Long.parseLong(string)).toDate();
                    }
                    if (string.length() == timeNO_MS.length()) {
                        return new DateTime(Long.parseLong(string) * 1000).toDate();
                    }
                    if (string.length() == timeWMS_AND_DOT.length()) {
                        String sss = string.substring(0, string.indexOf(DOT));
                        return new DateTime(Long.parseLong(sss) * 1000).toDate();
                    }
                    return new DateTime(Long.parseLong(string.trim()) * 1000).toDate();
                }        
                // Any exception here, including the Year too small check, sends control to the
                // catch below, which switches this formatter to SimpleDateFormat.
                if (! errorOnParseDateTime) {
                    DateTime date = dateTimeFormat.parseDateTime(string);
                    // get year, month from current date as we dont really care about dates in the future
                    DateTime now = new DateTime();
                    // These tests use the full format string, prefix included. Without yy the year
                    // comes from the reference time, or the clock when it is 0, and drops by one
                    // if the result lies in the future.
                    if ( !format.contains(YY)) {
                        if (previousTimeExtracted != 0) {
                            date = date.plusYears(new DateTime(previousTimeExtracted).getYear() - date.getYear());
                        } else {
                            date = date.plusYears(now.getYear() - date.getYear());
                        }
                        if (date.getMillis() > now.getMillis()) {
                            date = date.minusYears(1);
                        }
                    }
                    // MMM contains MM, so month-name patterns keep their parsed month; only
                    // patterns with no month take it from the reference.
                    if ( !format.contains(MM)) {
                        if (previousTimeExtracted != 0) {
                            date = date.plusMonths(new DateTime(previousTimeExtracted).getMonthOfYear() - date.getMonthOfYear());
                        } else {
                            date = date.plusMonths(now.getMonthOfYear() - date.getMonthOfYear());
                        }
    
                    }
                    
                    // Without dd the day of year comes from the reference. A result before a
                    // reference hour after noon, with a parsed hour before noon, moves one day on:
                    // reference 23:50 and text 00:10:00 give 00:10 the next day.
                    if ( !format.contains(DD)) {
                        date = date.plusDays(new DateTime(previousTimeExtracted).getDayOfYear() - date.getDayOfYear());
                        canRollDay = true;
                    }
                    if (canRollDay && date.getMillis() < previousTimeExtracted && date.getHourOfDay() < 12 && new DateTime(previousTimeExtracted).getHourOfDay() > 12) {
                        date = date.plusDays(1);
                    }
                    
                    if (isDateTooOld(date.toDate())) throw new RuntimeException("Year too small");
                    return date.toDate();      
                } else {
                    return trySimpleDateFormat(string, previousTimeExtracted, true);
                    
                }
            }catch (Exception iea) {
                errorOnParseDateTime = true;
                
                // trySimpleDateFormat may throw from here; getTimeFromLineUsingFormat catches it
                // and returns null.
                return trySimpleDateFormat(string, previousTimeExtracted, true);
                
            }
        }
        /**
         * SimpleDateFormat fills missing fields from 1970-01-01, so a yearless pattern parses into
         * 1970 and is moved to the reference year; a 1970 year with yy in the format is rejected
         * instead.
         */
        private Date trySimpleDateFormat(String string, long previousExpectedTime, boolean throwEx) {
            
            if (errorOnSimpleDateFormat > 1000) return null;
            if (simpleDateTimeFormat == null) simpleDateTimeFormat = new SimpleDateFormat(dateTimeformatString);
            try {
                final Date date = simpleDateTimeFormat.parse(string);
                if (isDateTooOld(date)) {
                    // hit this when Year -> yy causes Date.parse to use 1970 as the base year, when we really want
                    // the year based on previously extracted..
                    DateTime dt = new DateTime(date);
                    
                    if (dt.getYear() == 1970 && format.contains(YY)) {
                        if (throwEx) throw new RuntimeException("Year too small");
                        else return null;
                    } else {
                        // After the shift, if one year later still lies before the current clock,
                        // that later date is returned.
                        dt = dt.plusYears(new DateTime(previousExpectedTime).getYear() - dt.getYear());
                        if (dt.plusYears(1).getMillis() < DateTimeUtils.currentTimeMillis())
                            return dt.plusYears(1).toDate();
                        
                        return dt.toDate();
                    }
                    
                    
                }
                
                errorOnSimpleDateFormat = 0;
                
                
                return date;
            } catch (ParseException e) {
                errorOnSimpleDateFormat++;
                if (throwEx) throw new RuntimeException(e);
                else return null;
            }

        }
        /**
         * Dates before 1980 count as too old here; getTimeFromLineUsingFormat separately rejects
         * years before 2005.
         */
        private boolean isDateTooOld(Date date) {
            return new DateTime(date).getYear() < 1980;
        }
        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("[DateTimeFormatter:");
            buffer.append(" format:");
            buffer.append(format);
        
            buffer.append(" formatS:");
            buffer.append(dateTimeformatString);
        
            buffer.append(" format:");
            buffer.append(dateTimeFormat);
            buffer.append("]\n");
            return buffer.toString();
        }
    }
    
}
