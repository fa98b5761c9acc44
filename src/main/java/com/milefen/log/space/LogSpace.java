/*
 * Lets callers look up a field set by id without knowing where the space keeps them.
 */
package com.milefen.log.space;

import com.milefen.log.fields.FieldSet;

/**
 * The space of logs that the caller serves; gives field sets by id.
 */
public interface LogSpace {
	FieldSet getFieldSet(String id);
}
