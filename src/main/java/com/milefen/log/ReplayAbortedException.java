package com.milefen.log;

/**
 * A search whose replay of lines was stopped.
 */
@SuppressWarnings("serial")
public class ReplayAbortedException extends Exception {
}
