/*
 * Checks AutoCountingBucket, which builds a Count and a CountUnique by itself for each summary
 * field of the field sets whose lines it is given. Lines go in through increment with a summary
 * flag. The tests show that lines without the flag add no functions and no hits, that each field
 * name gets its pair of functions only once even across field sets, that only the top five values
 * of a count are kept, and that the bucket still works after a round trip through Convertor.
 */
package com.milefen.log.search;

import static org.junit.Assert.assertEquals;

import com.milefen.log.fields.FieldSet;
import com.milefen.log.search.functions.Count;
import com.milefen.log.search.functions.CountUnique;
import com.milefen.transport.serialization.Convertor;

import org.junit.Test;

public class AutoCountingBucketTest {

	private static FieldSet fieldSet(String id, String... summaryFields) {
		// The three groups fill the summary fields in the order they are named, and msg is always
		// last and not a summary field. So the argument order decides which capture each name
		// reads.
		FieldSet fieldSet = new FieldSet(id, "^(\\S+) (\\S+) (\\S+)$");
		for (String field : summaryFields) fieldSet.fields.add(new FieldSet.Field(field, true));
		fieldSet.fields.add(new FieldSet.Field("msg", false));
		return fieldSet;
	}

	private static void increment(AutoCountingBucket bucket, FieldSet fieldSet, String line, boolean summary) {
		// Only the field set, the line and the summary flag vary; the other arguments stay fixed.
		bucket.increment(fieldSet, fieldSet.getFields(line), "app", "one", 0, 0, 0, 1, line, null, summary, 0, 0);
	}

	@Test
	public void makesACountAndACountUniquePerSummaryFieldOnce() throws Exception {
		AutoCountingBucket bucket = new AutoCountingBucket("sub");
		increment(bucket, fieldSet("fs", "host", "_level"), "web01 ERROR x", false);
		assertEquals(0, bucket.functions().size());
		assertEquals(0, bucket.hits());

		increment(bucket, fieldSet("fs", "host", "_level"), "web01 ERROR x", true);
		increment(bucket, fieldSet("fs", "host", "_level"), "web02 ERROR y", true);
		// The "other" field set puts _level first, yet its host reuses the existing functions.
		// That leaves two fields, each with a Count and a CountUnique, which makes 4 functions.
		increment(bucket, fieldSet("other", "_level", "host"), "INFO web01 z", true);
		assertEquals(4, bucket.functions().size());
		assertEquals(3, bucket.hits());
		Count host = (Count) bucket.functions().get(0);
		assertEquals("host", host.tag);
		// web01 is counted twice: once from the first line and once from "INFO web01 z" read
		// through the reordered field set.
		assertEquals("{web01=2.0, web02=1.0}", host.results().toString());
		assertEquals(CountUnique.class, bucket.functions().get(1).getClass());
		// The CountUnique result sits under host_CU_, keyed by the field name, and holds the 2
		// distinct hosts.
		assertEquals(Double.valueOf(2), bucket.getAggregateResults().get("host_CU_").get("host"));
		// After serializing and reading back, increments still reach the copied functions.
		AutoCountingBucket copy = (AutoCountingBucket) Convertor.stdDeserialize(Convertor.stdSerialize(bucket));
		increment(copy, fieldSet("fs", "host", "_level"), "web03 INFO y", true);
		assertEquals(Double.valueOf(1), copy.getAggregateResults().get("host").get("web03"));

		AutoCountingBucket multi = new AutoCountingBucket("sub");
		// In multi type, only the _level pair is made from this field set, where the default
		// bucket made the host pair.
		multi.setMutliType();
		increment(multi, fieldSet("fs", "host", "_level"), "web01 ERROR x", true);
		assertEquals(2, multi.functions().size());
		assertEquals("_level", multi.functions().get(0).tag);
		assertEquals("_level_CU_", multi.functions().get(1).tag);
	}

	@Test
	public void topFiveOfEachCountIsKept() {
		AutoCountingBucket bucket = new AutoCountingBucket("sub");
		FieldSet fieldSet = fieldSet("fs", "host", "_level");
		for (int i = 0; i < 8; i++) {
			// Host web0i gets i+1 lines, so web07 has the most, 8. The count keeps the five
			// highest, largest first, while CountUnique still sees all 8 hosts.
			for (int j = 0; j <= i; j++) increment(bucket, fieldSet, "web0" + i + " INFO x", true);
		}
		assertEquals("[web07, web06, web05, web04, web03]", bucket.getAggregateResults().get("host").keySet().toString());
		assertEquals(Double.valueOf(8), bucket.getAggregateResults().get("host_CU_").get("host"));
	}
}
