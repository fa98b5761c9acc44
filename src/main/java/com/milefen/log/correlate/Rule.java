/*
 * Rule checked against single events or event lists; it can describe events, report completion and
 * copy itself.
 */
package com.milefen.log.correlate;

import java.util.List;

public interface Rule {
	
	public boolean evaluate(Event event);
	
	public boolean evaluate(List<Event> events);

	public String describe(List<Event> events);

	public boolean complete();

	public Rule copy();
}
