/*
 * Composite key of a stored line: log id first, then line number. The KeyField numbers make the
 * store order keys by log id, then by number. The class also serializes itself as two ints.
 */
package com.milefen.log.dw;

import com.sleepycat.persist.model.KeyField;
import com.sleepycat.persist.model.Persistent;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

@Persistent
public class LineKey  implements Externalizable {

    @KeyField(1)
    public int logId;
    @KeyField(2)
    public int number;

    /**
     * No-argument constructor, used when the store or Java serialization builds a key before
     * filling its fields.
     */
    public LineKey() {
    }

    public LineKey(final int logId, final int lineNum) {
        this.logId = logId;
        number = lineNum;
    }

    @Override
	public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null) return false;
        // Requires the exact same class, so an instance of a subclass never equals a LineKey.
        if (o.getClass() != this.getClass()) return false;
        final LineKey castedObj = (LineKey)o;
        return logId == castedObj.logId && number == castedObj.number;
    }

    @Override
	public int hashCode() {
        // Equal keys have equal logId and number, so they always produce the same hash, which
        // keeps hashCode consistent with equals.
        int hashCode = 1;
        hashCode = 31 * hashCode + (logId ^ (logId >>> 32));
        hashCode = 31 * hashCode + number;
        return hashCode;
    }

    public int number() {
        return number;
    }

    @Override
	public String toString() {
        return String.format("%s-%s", logId, number);
    }


    /**
     * Reads the two ints in the order writeExternal writes them: logId, then number.
     */
    public final void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        logId = in.readInt();
        number = in.readInt();
    }

    public final void writeExternal(final ObjectOutput out) throws IOException {
        out.writeInt(logId);
        out.writeInt(number);
    }
}
