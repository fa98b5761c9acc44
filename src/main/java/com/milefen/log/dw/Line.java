package com.milefen.log.dw;

import com.milefen.common.StringUtil;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Stored line keyed by log id and line number.
 */
@Entity
public class Line implements Externalizable {
    private static final String NOTHING = "";
    @PrimaryKey
    public LineKey key;
    /**
     * The time of the line.
     */
    public long time;

    public String content;

    /**
     * Bean constructor.
     */
    public Line() {

    }


    /**
     * Creates a line of the given log.
     *
     * @param logId       the log the line belongs to
     * @param lineNum     the line number
     * @param time        the time of the line
     * @param lineContent the text of the line
     */
    public Line(int logId, int lineNum, long time, String lineContent) {
        key = new LineKey(logId, lineNum);
        content = lineContent;
        this.time = time;
    }

    /**
     * The line number of the line.
     *
     * @return The line number.
     */
    public final int number() {
        return key.number();
    }

    @Override
    public String toString() {
        return String.format("Line:%s time:%d", key.toString(), time);
    }


    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        key = (LineKey)in.readObject();
        time = in.readLong();
        readContent(in);
    }

    /**
     * Reads a short length, or -1 and an int length; any other negative length yields an empty
     * string with no bytes read.
     */
    private final void readContent(ObjectInput in) throws IOException {
        short shortLength = in.readShort();
        int lineLength = shortLength == -1 ? in.readInt() : shortLength;
        if (lineLength < 0) content = NOTHING;
        else {
            byte[] contentBytes = new byte[lineLength];
            in.readFully(contentBytes);
            content = StringUtil.bytesToStringUTFCustom(contentBytes);
        }
    }



    /**
     * Field order must match readExternal: key, time, short byte length (-1 and an int length when
     * it does not fit a short), then the encoded bytes.
     */
    public final void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(key);
        out.writeLong(time);
        // A null content is replaced on this object as well as in the output.
        if (content == null) content = NOTHING;
        byte[] stringToBytesUTFCustom = StringUtil.stringToBytesUTFCustom(content);
        if (stringToBytesUTFCustom.length > Short.MAX_VALUE) {
            out.writeShort(-1);
            out.writeInt(stringToBytesUTFCustom.length);
        } else out.writeShort(stringToBytesUTFCustom.length);
        out.write(stringToBytesUTFCustom);
    }

    public void append(String nextLine) {
        // With null content the result begins with the text "null".
        content += nextLine;
    }

}
