package com.elviro.common.encrypt;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * Reads one serialized object from a stream (null for a null stream).
 */
public final class ObjectLoader {

	private ObjectLoader() {
	}

	public static Object load(InputStream in) throws IOException, ClassNotFoundException {
		if (in == null)
			return null;
		ObjectInputStream ois = new ObjectInputStream(in);
		return ois.readObject();
	}
}
