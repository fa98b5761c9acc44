package com.milefen.log.correlate;

/**
 * Something that happened in a log, handed to rules and windows.
 */
public class Event {
}
