/*
 * A stored entity that pairs a regular expression with the ordered field names its groups fill,
 * and getFields splits a line into those values. The pattern is compiled lazily on first use and
 * is never stored, and copy builds a separate FieldSet with new Field objects.
 */
package com.milefen.log.fields;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.Persistent;
import com.sleepycat.persist.model.PrimaryKey;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The named fields of a type of log: each group of the expression gives the field at its place.
 */
@Entity
public class FieldSet {

	@PrimaryKey
	public String id;
	public String expression;
	public List<Field> fields = new ArrayList<Field>();
	/**
	 * transient keeps the compiled pattern out of the store; it is built from expression on the
	 * first call to getFields.
	 */
	private transient Pattern pattern;

	/**
	 * JE needs a no-argument constructor to rebuild the entity.
	 */
	public FieldSet() {
	}

	public FieldSet(String id, String expression) {
		this.id = id;
		this.expression = expression;
	}

	public String getId() {
		return id;
	}

	public FieldSet copy() {
		FieldSet copy = new FieldSet(id, expression);
		for (Field field : fields) {
			copy.fields.add(new Field(field.name, field.summary));
		}
		return copy;
	}

	/**
	 * The line's field values in the order of fields, or null when the line does not match.
	 */
	public String[] getFields(String line) {
		// Compiled once per object, so a later change to expression does not recompile it.
		if (pattern == null) pattern = Pattern.compile(expression);
		Matcher matcher = pattern.matcher(line);
		// find rather than matches, so the expression may match anywhere in the line unless it is
		// anchored, as EXPRESSION is.
		if (!matcher.find()) return null;
		String[] values = new String[fields.size()];
		// Fills as many values as the smaller of the field and group counts: with EXPRESSION's
		// five groups and seven fields the last two stay null, and with three fields groups 4 and
		// 5 are dropped.
		for (int i = 0; i < values.length && i < matcher.groupCount(); i++) {
			values[i] = matcher.group(i + 1);
		}
		return values;
	}

	@Persistent
	public static class Field {
		public String name;
		/**
		 * Package-private and read through isSummary.
		 */
		boolean summary;

		Field() {
		}

		public Field(String name, boolean summary) {
			this.name = name;
			this.summary = summary;
		}

		/**
		 * Summary fields get their values counted for the log summary.
		 */
		public boolean isSummary() {
			return summary;
		}
	}
}
