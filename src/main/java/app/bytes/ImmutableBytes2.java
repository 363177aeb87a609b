/*
 * Keeps a copy of a byte array range and exposes its length, fresh copies, a hex text form, and
 * content-based equality and hashing.
 */
package app.bytes;

import com.elviro.common.ByteUtil;
import data.ByteData;
import java.util.Arrays;

/**
 * Holds a private copy of a byte range; clients only ever receive copies
 * of it, so the stored array stays immutable for them.
 */
final public class ImmutableBytes2 implements ByteData {

    private static final long serialVersion = -6359533865311266265L;

    /**
     * For example, bytes {1,2,3,4} with offset 1 and length 2 yield a value holding {2,3}, so
     * size() is 2.
     */
    public static ImmutableBytes2 copyOfRange( byte[] bytes, int offset, int length ) {
        ByteUtil.checkRange( bytes, offset, length );
        return new ImmutableBytes2( bytes, offset, length );
    }

    private final byte[] data;

    /**
     * Private so instances come only through copyOfRange; a length of zero gives an empty array.
     */
    private ImmutableBytes2( byte[] bytes, int offset, int length ) {
        data = new byte[length];
        System.arraycopy( bytes, offset, data, 0, length );
    }

    @Override
    public int size() { return data.length; }

    @Override
    public byte[] toByteArray() {
        byte[] bytes = new byte[data.length];
        System.arraycopy( data, 0, bytes, 0, data.length );
        return bytes;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append( "[illegal data: " ).append( ByteUtil.toHex( data, "" ) ).append( "]" );
        return s.toString();
    }

    @Override
    public boolean equals( Object obj ) {
        if( obj == this ) {
            return true;
        }

        // Because the class is final, only another instance of it passes this check.
        if( ! getClass().isInstance( obj ) ) {
            return false;
        }

        return Arrays.equals(
            getClass().cast( obj ).toByteArray(), toByteArray() );
    }

    @Override
    public int hashCode() {
        // Hashes the same contents that equals compares, so equal values share a hash code.
        return Arrays.hashCode( toByteArray() );
    }
}
