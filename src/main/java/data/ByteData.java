package data;

import java.io.Serializable;

/**
 * An immutable run of bytes.
 */
public interface ByteData extends Serializable {

	int size();

	byte[] toByteArray();
}
