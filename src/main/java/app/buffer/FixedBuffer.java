/*
 * An OutputStream that writes into a byte array supplied by the caller, starting at a fixed
 * offset, and never grows that array. count tracks how many bytes have been written. Each write
 * puts its data at offset+count and throws IndexOutOfBoundsException if it would pass the end of
 * the array. writeTo, toString and reset all work on that same written region.
 */
package app.buffer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class FixedBuffer extends java.io.OutputStream
{
    protected byte buffer[];
    protected int offset;
    /**
     * Number of bytes written since construction or the last reset; it starts at 0.
     */
    protected int count;
    
    public FixedBuffer(byte[] buffer,int offset){
    	this.buffer=buffer;
    	this.offset=offset;
    }

    public synchronized void write(int b)
    {
    	// The room left is buffer.length - offset. For example, with length 10 and offset 4 there
    	// are 6 bytes, so a write made when count is 6 throws.
    	if(count+1> buffer.length - offset ){
        	throw new IndexOutOfBoundsException();
        }
        buffer[offset+count] = (byte)b;
        count ++;
    }

    public synchronized void write(byte b[], int off, int len)
    {
    	// The off + len < 0 test catches an int sum that overflows past Integer.MAX_VALUE.
    	if (off < 0 || off > b.length || len < 0 ||
                off + len > b.length || off + len < 0) {
                throw new IndexOutOfBoundsException();
            } else if (len == 0) {
                return;
            }
    	// The room check runs before the copy, so a write that is too long leaves both the array
    	// and count unchanged.
    	if(count+len> buffer.length - offset ){
        	throw new IndexOutOfBoundsException();
        }
        System.arraycopy(b, off, buffer, offset+count, len);
        count +=len;
    }

    public synchronized void writeTo(OutputStream out)
        throws IOException
    {
        out.write(buffer, offset, count);
    }

    public synchronized void reset()
    {
        // The bytes stay in the array; the next write overwrites them starting at offset.
        count = 0;
    }

    public int getCount(){
    	return count;
    }
    
    public int size()
    {
        return count;
    }

    public String toString()
    {
        // Decodes the written bytes with the platform default charset.
        return new String(buffer, offset, count);
    }

    public String toStringWithCharset(String charset)
        throws UnsupportedEncodingException{
        return new String(buffer, offset, count, charset);
    }
    
    public void close() throws IOException
    {
        return;
    }
}
