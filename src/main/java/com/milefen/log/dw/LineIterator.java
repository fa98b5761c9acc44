/*
 * Callback that receives one line's time, number and content, and returns a boolean.
 */
package com.milefen.log.dw;

public interface LineIterator  {
	public boolean scan(long time, int line, String content);
}
