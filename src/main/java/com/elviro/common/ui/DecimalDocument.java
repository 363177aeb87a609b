/*
 * A PlainDocument that accepts an insert only when the whole resulting text still reads as a
 * decimal number. It builds the text the insert would produce and rejects anything that starts
 * with a dot. A trailing dot is allowed only once. Any other text must parse as a float.
 */
package com.elviro.common.ui;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class DecimalDocument
        extends PlainDocument
{
        public DecimalDocument()
        {
        }
        public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
        {
            if (str == null)
            {
                return;
            }
            String oldString = getText(0, getLength());
            // The candidate text is the old text with str spliced in at offs, so the check applies
            // to the full result.
            String newString = oldString.substring(0, offs) + str + oldString.substring(offs);
            // ".5" is rejected, so a number can never begin with the point.
            if (newString.startsWith("."))
            {
                return;
            }
            if (newString.endsWith("."))
            {
                // A dot past position 0 in the old text blocks a second point: typing "." after
                // "12" gives "12.", but typing "." after "1.2" is dropped.
                if (oldString.indexOf(".")>0)
                {
                    return;
                }
                else
                {
                    super.insertString(offs, str, a);
                }
            }
            else
            {
                try
                {
                    // The parsed value is discarded, and only parse success matters, so forms such
                    // as "-3" or "1e5" are also accepted.
                    double value = Float.parseFloat(newString);
                    {
                        super.insertString(offs, str, a);
                    }
                }
                catch (NumberFormatException e)
                {
                }
            }
        }
    }
