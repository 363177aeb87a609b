/*
 * A static factory for Swing Document objects that restrict what can be typed or pasted. Each one
 * is an anonymous PlainDocument or DefaultStyledDocument, or a LongRangeDocument, that overrides
 * only insertString, so deletions are never filtered. Most filters copy the accepted characters of
 * the inserted string into a char buffer and insert that prefix through super. Length-capped
 * variants cut the filtered text to fit and beep. The byte-limited variants measure encoded bytes,
 * shorten the inserted text one character at a time, and log any exception instead of throwing it.
 */
package com.elviro.common.ui;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;
import javax.swing.text.StyledDocument;

import org.apache.log4j.Logger;

import app.log.LogConfig;

public final class DocumentFactory
{
	/**
	 * The logger is used only by the two byte-limited documents, to record exceptions raised
	 * during insertion.
	 */
	private static Logger logger = LogConfig.getLogger(DocumentFactory.class);
	private DocumentFactory()
    {
        //prevent instantiation
    }

    /** Returns an Document that will only allow digits to be entered. The negative sign (-) cannot be entered. */
    public static Document createDigitDocument()
    {
        return new PlainDocument()
        {
            public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
            {

                if (str == null)
                    return ;
                int len = str.length();
                char[] data = new char[len];
                int j = 0;
                // Each character is tested on its own, so pasting "12a3" inserts "123". If nothing
                // matches, an empty string is still passed to super.
                for (int i = 0 ; i < len ; i++)
                    if (Character.isDigit(str.charAt(i)))
                        data[j++] = str.charAt(i);
                super.insertString(offs, new String(data, 0, j), a);
            }
        };
    }

    /** Returns a Document that only accepts long values within the given range. A lone negative sign (-) is accepted only if allowNegative is true. */
    public static Document createRangeDocument(boolean allowNegative, long minimum, long maximum)
    {
        // Range checking is delegated entirely to LongRangeDocument.
        return new LongRangeDocument(allowNegative, minimum, maximum);
    }


    /** Returns an Document that will only allow integers values to be entered. The negative sign (-) need not be entered. */
    public static Document createSignedIntegerDocument()
    {
        return new PlainDocument()
        {
            public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
            {
                if (str == null)
                    return ;
                // Any insert at offset 0 is refused while the text starts with '-', so nothing can
                // be placed before the sign.
                if (offs == 0 && getLength() > 0 && getText(0, 1).charAt(0) == '-')
                    return ;
                // Despite its name, negative means a minus sign may be kept. That is true only
                // when the document is empty, so typing "-5" into an empty field keeps "-5", while
                // "-" typed after "5" is dropped.
                boolean negative = (getText(0, getLength()).indexOf('-') == -1) ;
                if (negative)
                    negative =  (getLength() == 0) ;
                int len = str.length();
                char[] data = new char[len];
                int j = 0;
                // Only a '-' in the first position of the inserted string is kept. Later minus
                // signs fall through to the digit filter and are dropped.
                if (negative && str.charAt(0) == '-')
                {
                    data[j++] = '-';
                }
                for (int i = 0 ; i < len ; i++)
                    if (Character.isDigit(str.charAt(i)))
                        data[j++] = str.charAt(i);
                super.insertString(offs, new String(data, 0, j), a);
            }
        };
    }
    /** Returns a Document that allows an optional leading negative sign (-) and digits, up to maxlen characters. */
    public static Document createLimitedSignedIntegerDocument(final int maxlen)
    {
        return new PlainDocument()
        {
            public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
            {
                if (str == null)
                    return ;
                // This applies the same sign rules as the signed integer document. A kept '-' also
                // counts toward maxlen.
                if (offs == 0 && getLength() > 0 && getText(0, 1).charAt(0) == '-')
                    return ;
                boolean negative = (getText(0, getLength()).indexOf('-') == -1);
                if (negative)
                    negative =  (getLength() == 0);
                int len = str.length();
                char[] data = new char[len];
                int j = 0;
                if (negative && str.charAt(0) == '-')
                {
                    data[j++] = '-';
                }
                for (int i = 0; i < len; i++)
                    if (Character.isDigit(str.charAt(i)))
                        data[j++] = str.charAt(i);
                // When the cap is exceeded, only the first maxlen minus current-length filtered
                // characters are kept. For example, with maxlen 5, 3 characters present and a
                // paste of "1234", j is 4, so "12" is inserted and a beep sounds.
                if (getLength() + j > maxlen)
                {
                    super.insertString(offs, new String(data, 0, maxlen - getLength()), a);
                    Toolkit.getDefaultToolkit().beep();
                }
                else
                    super.insertString(offs, new String(data, 0, j), a);
            }
        };
    }
    /** Returns an Document that will only allow letters to be entered. */
    public static Document createLetterDocument()
    {
        return new PlainDocument()
        {
            public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
            {

                if (str == null)
                    return ;
                int len = str.length();
                char[] data = new char[len];
                int j = 0;
                // Character.isLetter accepts letters from any script, not only ASCII letters.
                for (int i = 0 ; i < len ; i++)
                    if (Character.isLetter(str.charAt(i)))
                        data[j++] = str.charAt(i);
                super.insertString(offs, new String(data, 0, j), a);
            }
        };
    }

    /** Returns a Document that will not allow more than maxlen letters or numbers to be entered. A maxlen of 0 means no limit. */
    public static Document createLimitedAlphanumericDocument(final int maxlen)
    {
        return new PlainDocument()
        {
            public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
            {

                if (str == null)
                    return ;
                int len = str.length();
                char[] data = new char[len];
                int j = 0;
                for (int i = 0 ; i < len ; i++)
                    if (Character.isLetterOrDigit(str.charAt(i)))
                        data[j++] = str.charAt(i);

                // A maxlen of 0 skips the length check entirely, which makes this document
                // unlimited.
                if (maxlen == 0)
                {
                    super.insertString(offs, new String(data, 0, j), a);
                    return;
                }


                // As with the other capped documents, the filtered text keeps its leading
                // characters up to the remaining room. With maxlen 4, "ab" present and "c-d9"
                // pasted, "cd9" is filtered and cut to "cd".
                if (getLength() + j > maxlen)
                {
                    super.insertString(offs, new String(data, 0, maxlen - getLength()), a);
                    Toolkit.getDefaultToolkit().beep();
                }
                else
                    super.insertString(offs, new String(data, 0, j), a);
            }
        };
    }
    /** Returns a Document that will only allow letters or numbers to be entered. */
    public static Document createAlphanumericDocument()
    {
        // A maxlen of 0 means this document uses the unlimited branch of
        // createLimitedAlphanumericDocument.
        return createLimitedAlphanumericDocument(0);
    }
    /** Returns a Document whose content, encoded with the given charset (or the platform default), stays within maxlen bytes. */
    public static StyledDocument createByteLimitedDocument(final int maxlen,final String encode)
    {
        // A null or empty encode uses the platform default charset for both the old text and the
        // inserted text.
        return new DefaultStyledDocument()
	    {
	        public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
	        {
	        	try
				{
		            if (str == null)
		                return ;
		            String[] newString=null,oldString=null;
		            String oldText= getText(0, getLength());					
		            byte[] oldChars =null;
		            byte[] newChars=null;
		            if(encode!=null && !encode.equals(""))
					{
		            	newChars = str.getBytes(encode);
		            	oldChars=oldText.getBytes(encode);
					}
		            else
					{
		             	newChars = str.getBytes();
		            	oldChars=oldText.getBytes();
					}
		            // Both old and new byte counts are taken in the same charset, so the limit
		            // applies to the whole content, not just the insert.
		            int leni = oldChars.length + newChars.length;
		            if(leni > maxlen)
		            {
		            	// The starting prefix length is the remaining room counted in characters,
		            	// capped at str's length. The loop then drops one character at a time
		            	// until the prefix's bytes plus the old bytes fit. For example, with
		            	// UTF-8, maxlen 5, "ab" present and "éé" inserted, the total is 6 bytes;
		            	// ni starts at 2, "éé" is still too long, and "é" gives 4 bytes and is
		            	// inserted.
		            	int ni=maxlen - getLength();
		            	if(str.length() < ni)
		            		ni=str.length();
		            	String sd="";
		            	// shorten the inserted text until it fits in the byte limit
		            	while(ni > 0)
			    		{
		            		sd=str.substring(0,ni);							    
			            	byte[] bt=null;
			            	if(encode!=null && !encode.equals(""))
							{
			            		bt = (sd).getBytes(encode);
							}
			            	else
							{
			            		bt = (sd).getBytes();
							}
			            	if ((bt.length + oldChars.length) <= maxlen)
							{
			            		break;
							}
			            	ni--;
			    			sd="";
			        	}
		            	// If no prefix fits, sd is left empty and an empty string is inserted. The
		            	// beep sounds in either case.
		            	super.insertString(offs, sd, a);
		            	Toolkit.getDefaultToolkit().beep();
		            	return;
		            }
		            else
		            {
		            	super.insertString(offs, str, a);
		            	return;
		            }
				}
		        catch (Exception e)
				{
			        logger.error(e,e);
				}
	        }
        };
    }
	/** Returns a Document whose content, encoded with the given charset (or the platform default), stays within maxlen bytes. */
	public static Document createEncodedByteLimitedDocument(final int maxlen,final String encode)
    {
        // This uses the same byte-limiting algorithm as createByteLimitedDocument, but on a
        // PlainDocument instead of a styled one.
        return new PlainDocument()
	    {
	        public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
	        {
	        	try
				{
		            if (str == null)
		                return ;
		            String[] newString=null,oldString=null;
		            String oldText= getText(0, getLength());					
		            byte[] oldChars =null;
		            byte[] newChars=null;
		            if(encode!=null && !encode.equals(""))
					{
		            	newChars = str.getBytes(encode);
		            	oldChars=oldText.getBytes(encode);
					}
		            else
					{
		             	newChars = str.getBytes();
		            	oldChars=oldText.getBytes();
					}
		            int leni = oldChars.length + newChars.length;
		            if(leni > maxlen)
		            {
		            	int ni=maxlen - getLength();
		            	if(str.length() < ni)
		            		ni=str.length();
		            	String sd="";
		            	// shorten the inserted text until it fits in the byte limit
		            	while(ni > 0)
			    		{
		            		sd=str.substring(0,ni);							    
			            	byte[] bt=null;
			            	if(encode!=null && !encode.equals(""))
							{
			            		bt = (sd).getBytes(encode);
							}
			            	else
							{
			            		bt = (sd).getBytes();
							}
			            	if ((bt.length + oldChars.length) <= maxlen)
							{
			            		break;
							}
			            	ni--;
			    			sd="";
			        	}
		            	super.insertString(offs, sd, a);
		            	Toolkit.getDefaultToolkit().beep();
		            	return;
		            }
		            else
		            {
		            	super.insertString(offs, str, a);
		            	return;
		            }
				}
		        catch (Exception e)
				{
			        logger.error(e,e);
				}
	        }
        };
    }

    /** Returns a Document that limits the number of characters that can be entered into the field. */
    public static Document createLengthLimitedDocument(final int maxlen)
    {
        return new  PlainDocument()
        {
            public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
            {
                if (str == null)
                    return ;
                if (getLength() + (str == null ? 0 : str.length()) > maxlen)
                {
                    // Only the leading part of str that fits is inserted, for example "abc" into 2
                    // of 4 characters gives "ab".
                    super.insertString(offs, str.substring(0, maxlen - getLength()), a);
                    Toolkit.getDefaultToolkit().beep();
                }
                else
                {
                    super.insertString(offs, str, a);
                }
            }

        };
    }

    /** Returns a Document that limits the number of digits that can be entered into the field. The negative sign (-) cannot be entered. */
    public static Document createLimitedDigitDocument(final int maxlen)
    {
        return new PlainDocument()
        {
            public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
            {

                if (str == null)
                    return ;
                int len = str.length();
                char[] data = new char[len];
                int j = 0;
                for (int i = 0 ; i < len ; i++)
                    if (Character.isDigit(str.charAt(i)))
                        data[j++] = str.charAt(i);
                // Only digits count toward maxlen, because the cap is applied after filtering.
                if (getLength() + j > maxlen)
                {
                    super.insertString(offs, new String(data, 0, maxlen - getLength()), a);
                    Toolkit.getDefaultToolkit().beep();
                }
                else
                    super.insertString(offs, new String(data, 0, j), a);
            }
        };
    }

    /** Returns a Document that limits the number of letters that can be entered into the field. */
    public static Document createLimitedLetterDocument(final int maxlen)
    {
        return new PlainDocument()
        {
            public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
            {

                if (str == null)
                    return ;
                int len = str.length();
                char[] data = new char[len];
                int j = 0;
                for (int i = 0 ; i < len ; i++)
                    if (Character.isLetter(str.charAt(i)))
                        data[j++] = str.charAt(i);
                // The cap is applied after filtering, so skipped non-letters do not use up room.
                if (getLength() + j > maxlen)
                {
                    super.insertString(offs, new String(data, 0, maxlen - getLength()), a);
                    Toolkit.getDefaultToolkit().beep();
                }
                else
                    super.insertString(offs, new String(data, 0, j), a);
            }
        };
    }

    /** Returns a Document that does not allow excludedChars to be entered. */
    public static Document createExcludingDocument(final int maxlen, final String excludedChars, final boolean allowMultibyte)
    {
        return new PlainDocument()
        {
            public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
            {
                if (str == null)
                    return ;
                int len = str.length();
                char[] data = new char[len];
                int j = 0;
                // Every character not in excludedChars is kept, including punctuation and spaces.
                for (int i = 0 ; i < len ; i++)
                    if (excludedChars.indexOf(str.charAt(i)) < 0)
                        data[j++] = str.charAt(i);
                if (getLength() + j > maxlen)
                {
                    String derivedStr=new String(data, 0, maxlen - getLength());
                    // Without allowMultibyte, the whole derived string is dropped if its
                    // default-charset byte length differs from its character count. For example,
                    // under UTF-8 "aé" is 3 bytes for 2 characters, so nothing is inserted, though
                    // the beep still sounds in this branch.
                    if(derivedStr.getBytes().length ==  maxlen - getLength() || allowMultibyte)
                    	super.insertString(offs, derivedStr, a);
                    Toolkit.getDefaultToolkit().beep();
                }
                else
                {
                	String derivedStr=new String(data, 0, j);
                	if(derivedStr.getBytes().length==j||allowMultibyte)
                		super.insertString(offs, derivedStr, a);
                }
            }
        };
    }
    /** Returns a Document that will not allow more than maxlen letters or numbers to be entered. */
    public static Document createAlphanumericDocument(final int maxlen)
    {
    	// Here maxlen 0 has no special meaning: the empty document already exceeds it on any
    	// non-empty insert, so an empty string is inserted with a beep.
    	return createAllowedCharsDocument(maxlen,"",true);
    }
    /** Returns a Document that only allows letters, numbers and allowedChars to be entered. */
    public static Document createAllowedCharsDocument(final int maxlen, final String allowedChars, final boolean allowMultibyte)
    {
        return new PlainDocument()
        {
            public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
            {
                if (str == null)
                    return ;
                int len = str.length();
                char[] data = new char[len];
                int j = 0;
                for (int i = 0 ; i < len ; i++)
                    if ((Character.isLetterOrDigit(str.charAt(i)))||allowedChars.indexOf(str.charAt(i)) >= 0)
                        data[j++] = str.charAt(i);
                if (getLength() + j > maxlen)
                {
                    String derivedStr=new String(data, 0, maxlen - getLength());
                    if(derivedStr.getBytes().length ==  maxlen - getLength() || allowMultibyte)
                    	super.insertString(offs, derivedStr, a);
                    Toolkit.getDefaultToolkit().beep();
                }
                else
                {
                	String derivedStr=new String(data, 0, j);
                	if(derivedStr.getBytes().length==j||allowMultibyte)
                		super.insertString(offs, derivedStr, a);
                }
            }
        };
    }
}
