/*
 * Holds one bucket's lines in a list kept in ascending line-number order, plus a string key. add
 * appends in the consecutive case and otherwise inserts at the sorted position. get indexes
 * straight in when numbers run contiguously from the first line, and falls back to binary search.
 * Both the Java and Kryo forms write the key, then the list, and each read method expects that
 * order.
 */
package com.milefen.log.dw;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressWarnings("serial")
public class BucketDataLines implements Externalizable, KryoSerializable {
	
	String key = "";
    
	public ArrayList<Line> lines = new ArrayList<Line>();

    
    /**
     * Returns false for null or for a line number already present. An out-of-order line is put
     * in its place by number, as searchForLine's binary search needs the list sorted.
     */
    public final boolean add(Line line) {
		
		if (line == null) return false;
		
		// Fast path: an empty list, or a line numbered one past the last, is appended with no
		// scan.
		if (addLineHappyPath(line)) return true;
		
		// Position ends as the count of lines numbered below the new one; numbers 1, 2, 5 and a
		// new 3 give position 2.
		int position = 0;
    	for (Line eline : lines) {
            if (eline.key.number == line.number()) return false;
            if (eline.key.number < line.number()) position++;
        }
		lines.add(position, line);
		return true;
	}

	private boolean addLineHappyPath(Line line) {
		if (lines.size() == 0 || isMatchingNextLineNumber(line)) {
		   lines.add(line);
		   return true;
		}
		return false;
	}

	private boolean isMatchingNextLineNumber(Line line) {
		
		return line.number() == lines.get(lines.size() -1).number() + 1;
    }

	public final Line get(int lineNumber) {
		if (lines.size() == 0) return null;
		
		int offsetFromCollection = (lineNumber - lines.get(0).key.number);
		
		if (isSearchForLineRequired(lineNumber, offsetFromCollection)) {
			return searchForLine(lineNumber, lines);
		} else {
			return lines.get(offsetFromCollection);
		}
	}

	final Line searchForLine(int lineNumber, List<Line> lines) {
		// The probe line only carries lineNumber, since the comparator reads key.number alone; a
		// negative result means absent and gives null.
		int position = Collections.binarySearch(lines, new Line(0, lineNumber, 0, null), new Comparator<Line>() {
			public int compare(Line o1, Line o2) {
				return Integer.valueOf(o1.key.number).compareTo(Integer.valueOf(o2.key.number));
			};
		});
		if (position >= 0) {
			return lines.get(position);
		}
		return null;
	}



	private final boolean isSearchForLineRequired(int lineNumber, int offsetFromCollection) {
		return offsetFromCollection < 0 || offsetFromCollection >= lines.size() || lines.get(offsetFromCollection).key.number != lineNumber;
	}


	public final String toString() { return String.format("BDLines:%s %d", key, lines.size()); }


	public void sort() {
		Collections.sort(lines, new Comparator<Line>() {
			public int compare(Line o1, Line o2) {
				return Integer.valueOf(o1.key.number() ).compareTo(o2.key.number);
			}
		});
	}

	public void read(Kryo kryo, Input input) {
		key = kryo.readObject(input, String.class);
		lines = kryo.readObject(input, ArrayList.class);
	}

	public final void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		byte[] obj =  new byte[in.readShort()];
		in.read(obj);
		key = new String(obj);
		lines = (ArrayList<Line>) in.readObject();
	}
	
	public void write(Kryo kryo, Output output) {
		kryo.writeObject(output, key);
		kryo.writeObject(output, lines);
	}

	/**
	 * The key goes out as a short length followed by one byte per character, which readExternal
	 * reads back in the same order.
	 */
	public final void writeExternal(ObjectOutput out) throws IOException {
		out.writeShort(key.length());
		out.writeBytes(key);
		out.writeObject(lines);
	}
}
