/*
 * Names the known line break rules; callers pass a rule's name() as a plain string.
 */
package com.milefen.common.file;

public class BreakRule {

	public enum Rule { SingleLine }
}
