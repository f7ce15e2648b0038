/*
 * Static read and write pairs over ObjectOutput and ObjectInput; a string is written as an int
 * byte count followed by its UTF-8 bytes, and fields must be read back in the order they were
 * written.
 */
package com.obtaren.serialization;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.nio.charset.StandardCharsets;

/**
 * Writes and reads the fields of Externalizable objects. Strings may be null and of any length;
 * each read method reads what the matching write method wrote.
 */
public class InOutSerializationHelper {

	public static void writeObject(Object o, ObjectOutput out) throws IOException {
		out.writeObject(o);
	}

	public static Object readObject(ObjectInput in) throws IOException, ClassNotFoundException {
		return in.readObject();
	}

	public static void writeString(String s, ObjectOutput out) throws IOException {
		if (s == null) {
			// -1 marks null, so an empty string (count 0) still reads back as empty rather than
			// null.
			out.writeInt(-1);
			return;
		}
		byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		// The count is of UTF-8 bytes, not characters: "é" writes 2.
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	public static String readString(ObjectInput in) throws IOException {
		int length = in.readInt();
		if (length < 0) {
			return null;
		}
		byte[] bytes = new byte[length];
		// readFully waits for all the bytes and throws EOFException if the stream ends first.
		in.readFully(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	public static void writeInt(int i, ObjectOutput out) throws IOException {
		out.writeInt(i);
	}

	public static int readInt(ObjectInput in) throws IOException {
		return in.readInt();
	}

	public static void writeBoolean(boolean b, ObjectOutput out) throws IOException {
		out.writeBoolean(b);
	}

	public static boolean readBoolean(ObjectInput in) throws IOException {
		return in.readBoolean();
	}
}
