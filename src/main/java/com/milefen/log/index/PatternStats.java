package com.milefen.log.index;

import org.joda.time.format.DateTimeFormat;

/**
 * Summary of one pattern's indexed hits, printed to standard output by dumpStats.
 */
public class PatternStats {

    private String file;
    private String pattern;
    private int lineCount;
    private String firstLine;
    private String lastLine;

    public PatternStats() {
    }

    public PatternStats(String file, String pattern) {
        this.file = file;
        this.pattern = pattern;
    }

    /** Total number of lines (hits) for this pattern */
    public void lineCount(int lineCount) {
        // Stores the count it is given; nothing here counts lines.
        this.lineCount = lineCount;
    }

    /** textual details of the first line found for this pattern */
    public void firstLine(Line line) {
        // Gives e.g. "lineno: 12, position: 3400, time: " followed by the short date-time.
        this.firstLine = String.format("lineno: %s, position: %s, time: %s", line.number(), line.position(), DateTimeFormat.shortDateTime().print(line.time()));
    }

    /** textual details of the last line found for this pattern */
    public void lastLine(Line line) {
        this.lastLine = String.format("lineno: %s, position: %s, time: %s", line.number(), line.position(), DateTimeFormat.shortDateTime().print(line.time()));
    }

    public void dumpStats() {
        System.out.printf("File: %s, Pattern %s\n", file, pattern);
        System.out.printf("=========================================================================\n");
        System.out.printf("\tIndexedHitCount -> %d\n", lineCount);
        System.out.printf("\tFirstLine -> %s\n", firstLine);
        // firstLine and lastLine print as "null" until they are set.
        System.out.printf("\tLastLine -> %s\n", lastLine);
    }
}
