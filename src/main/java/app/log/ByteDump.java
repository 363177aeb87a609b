/*
 * Builds a text dump of the first len bytes of an array: each byte as a signed decimal separated
 * by slashes, then the same bytes decoded as a string. It also keeps the last string passed to
 * checkChanged so that repeated dumps can be spotted.
 */
package app.log;

public class ByteDump
{
    private static String lastDump = "";
    
    public static String dump(byte[] content,int len){
    	if(content==null)	return null;
    	// A negative or zero length gives an empty string, and a length beyond the array is
    	// clipped to the array's size.
    	if(len<0||len==0)	return "";
        StringBuffer info = new StringBuffer();
        int i;
        if(len>content.length)
        	len = content.length;
        
        String abc= String.valueOf(len);
        info.append("begin to dump ASCII\n");
        info.append("len:"+len+"\n");
        info.append("***************************************\n");        
        for(i=0;i<len;i++){
        	// Bytes are signed, so 0xFF prints as -1.
        	long a = (long)content[i];
        	info.append(a+"/");
        }
        
        info.append("\n");
        info.append("***************************************\n");
        info.append("begin to dump (use string)\n");
        info.append("/"+new String(content,0, len));
        info.append("/\r\n");
        return info.toString();
    }
    
    public static boolean checkChanged(String info)
    {
        
        // Returns true when info equals the string stored by the previous call. Otherwise it
        // stores info and returns false. A null info throws at equals.
        if (info.equals(lastDump))
        {
            return true;
        }
        lastDump = info;
        return false;
    }
}
