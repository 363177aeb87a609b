/*
 * A PlainDocument that accepts an insert only if the resulting text parses as a long within the
 * range, or is a lone "-" when negatives are allowed. The bounds and the flag are public fields
 * read on every insert.
 */
package com.elviro.common.ui;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class LongRangeDocument
        extends PlainDocument
{
	public boolean allowNegative = false;
        public long maxValue = Long.MAX_VALUE;
        public long minValue = Long.MIN_VALUE;

        public LongRangeDocument()
        {
        }

        public LongRangeDocument(boolean allowNegative, long minValue,long maxValue)
        {
        	this.allowNegative=allowNegative;
            this.minValue = minValue;
            this.maxValue = maxValue;
        }

        /**
         * minValue stays at Long.MIN_VALUE, so only the maximum applies.
         */
        public LongRangeDocument(boolean allowNegative,long maxValue)
        {
        	this.allowNegative=allowNegative;
            this.maxValue = maxValue;
        }

        public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
        {
            if (str == null)
            {
                return;
            }
            String oldString = getText(0, getLength());
            String newString = oldString.substring(0, offs) + str + oldString.substring(offs);
            // A lone "-" cannot parse, so it is handled separately and admitted only when
            // allowNegative is set.
            if (newString.equals("-"))
            {
                if (allowNegative)
                {
                    super.insertString(offs, str, a);
                }
            }
            else
            {
                try
                {
                    // Values outside the long range, or text that is not an integer, throw
                    // NumberFormatException and are dropped.
                    long value = Long.parseLong(newString);
                    // Any value of 0 or more passes the minimum, so the minimum only limits
                    // negatives. With a range of 10 to 100, "5" is accepted so that "50" can be
                    // typed, while "-3" is rejected. allowNegative is not checked here, so "-5"
                    // passes whenever it is at least minValue.
                    if ((value <= maxValue)&&((value >= minValue)||(value >= 0)))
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
