package com.milefen.log.search;

/**
 * The handler next in line after a scanner, which names it in its log messages.
 */
public interface LogScanningHandler {
}
