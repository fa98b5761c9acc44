/*
 * Contract for ordering the names of rolled log files from a path, base name, date pattern and
 * current file set, with accessors for a type, format and filename patterns.
 */
package com.milefen.log.roll;

import java.util.Set;

public interface RolledFileSorter {

    String[] sortedFileNames(String fullPath, String baseName, String datePattern, String datePatternFormat, Set<String> currentFiles, long lastEventId,
                             boolean removeIds, String fileNamePatterns);

    String getType();

    String getFormat();

    void setFormat(String format);

    void setFilenamePatterns(String[] fileNamePatterns);
}
