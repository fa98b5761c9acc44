package com.milefen.log.fields;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.Persistent;
import com.sleepycat.persist.model.PrimaryKey;

import java.util.ArrayList;
import java.util.List;

/**
 * The named fields of a type of log.
 */
@Entity
public class FieldSet {

	@PrimaryKey
	public String id;
	public List<Field> fields = new ArrayList<Field>();

	public FieldSet() {
	}

	public FieldSet(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public FieldSet copy() {
		FieldSet copy = new FieldSet(id);
		for (Field field : fields) {
			copy.fields.add(new Field(field.name, field.summary));
		}
		return copy;
	}

	@Persistent
	public static class Field {
		public String name;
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
