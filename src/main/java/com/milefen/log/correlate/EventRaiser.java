/*
 * Callback handed a rule, a list of events, and a start and end time.
 */
package com.milefen.log.correlate;

import java.util.List;

public interface EventRaiser {
	void fire(Rule rule, List<Event> events, long timeStart, long timeEnd);
}
