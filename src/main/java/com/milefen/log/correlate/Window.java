/*
 * Window that returns a Window for each event received, and can copy itself.
 */
package com.milefen.log.correlate;

public interface Window {
	public Window eventReceived(Event event);

	public Window copy();
}
