package app.admin.util;

/**
 * utility functions for dealing with String objects
 */
public class StringUtils2
{
    /** utility for classifying text into words */
    public static String DELIMITERS = " .,:;!?<>/\\|{}()=+-_~`'\t\r\n";
    /**
     * Dumps longer than this many bytes are cut and end with a note of how many bytes were left
     * out.
     */
    public static int MAX_DUMP_BYTES = 3000;

    public static byte toUpperCase(byte b)
    {
        // Covers ASCII letters only. Lower and upper case sit 32 apart, so 'a' (97) becomes 'A'
        // (65), and every other byte passes through.
        if (( b >= 'a'&& b <= 'z') == false) return b;
        return ((byte)(b-32));
    }

    public static byte toLowerCase(byte b)
    {
        if (( b >= 'A'&& b <= 'Z') == false) return b;
        return ((byte)(b+32));
    }


    /**
     * get a particular word from the string, where words are are separated by
     * spaces or punctuation
     *
     * @param num the number of the word to return (1-based index)
     * @return the word, or the whole source string if not found
     */
    public static String getWord(int num, String src)
    {
        // DELIMITERS includes '_' and '-', so "foo_bar" counts as two words.
        return getWordWithDelimiters(num, src, DELIMITERS);
    }


    /**
     * get a particular word from the string, where words are are separated by
     * the given delimiter characters
     *
     * @param num the number of the word to return (1-based index)
     * @param delimiters the delimiter characters to use for finding word breaks
     * @return the word, or the whole source string if not found
     */
    public static String getWordWithDelimiters(int num, String src, String delimiters)
    {
        int srclen = src.length();
        // An empty source gives "". A word number past the last word, or 0 or less, returns the
        // whole source.
        if (srclen <= 0) return ("");

        int wordbreak = 0;
        char srcchar = 0;
        int currentword = 0;
        boolean foundword = false;
        // The loop runs one past the end and treats that position as a delimiter, so a word that
        // ends the string is still counted. For example, getWord(2, "foo, bar") closes "bar" at
        // index 8 and returns it.
        for (int idx=0;idx <= srclen;++idx)
        {
            if (idx != srclen) srcchar = src.charAt(idx);
            else srcchar = ' ';
            if ((delimiters.indexOf(srcchar) == -1) && (idx != srclen))
            {
                if(foundword == false) wordbreak = idx;
                foundword = true;
            }
            else
            {
                if (wordbreak != idx && foundword == true)
                {
                    ++currentword;
                    if (currentword == num)
                    {
                        if (wordbreak < idx) return src.substring(wordbreak, idx);
                        else return ("");
                    }
                }
                foundword = false;
            }
        }
        return src;
    }


    /**
     * dumps the bytes of the string, see toRawString(byte[], int)
     */
    public static String toRawString(String src)
    {
        // getBytes uses the platform default charset, so a non-ASCII character may become several
        // bytes, each dumped as its own character.
        return toRawString(src.getBytes(), src.getBytes().length);
    }


    /**
     * dumps the byte array as a string of characters except for nulls
     * which show up as '_' instead
     *
     * @return one character per byte, with nulls as '_' and everything
     * beyond MAX_DUMP_BYTES replaced by a note of how many bytes were left out
     */
    public static String toRawString(byte[] bytes, int length)
    {
        String val = "";
        if (length > bytes.length) length = bytes.length;
        String trunc = "";
        if (length > MAX_DUMP_BYTES)
        {
            // For example, 3500 bytes give the first 3000 characters followed by "<*** and 500
            // bytes more ***>".
            trunc = "<*** and " + (length - MAX_DUMP_BYTES) + " bytes more ***>";
            length = MAX_DUMP_BYTES;
        }
        for (int index=0;index < length;++index)
        {
            char c = ((char)(bytes[index]));
            if (c == 0) val += '_';
            else val += c;
        }
        return val + trunc;
    }


    /**
     * dumps the bytes of the string, see toPrintableString(byte[], int)
     */
    public static String toPrintableString(String src)
    {
        return toPrintableString(src.getBytes(), src.getBytes().length);
    }


    /**
     * just like toRawString(), but every control character other than
     * '\r', '\n' and '\t' shows up as '_'
     */
    public static String toPrintableString(byte[] bytes, int length)
    {
        String val = "";
        if (length > bytes.length) length = bytes.length;
        String trunc = "";
        if (length > MAX_DUMP_BYTES)
        {
            trunc = "<*** and " + (length - MAX_DUMP_BYTES) + " bytes more ***>";
            length = MAX_DUMP_BYTES;
        }
        for (int index=0;index < length;++index)
        {
            char c = ((char)(bytes[index]));

            // Sign-extended bytes above 0x7F are never below 32, so they pass through unchanged,
            // and so does 127.
            if (c < 32)
            {
                //allow whitespace that is commonly found
                if (c != '\r' && c != '\n' && c != '\t') val += '_';
                else val += c;
            }

            else val += c;
        }
        return val + trunc;
    }


    /**
     * compacts the bytes of the string, see toCompactString(byte[], int)
     */
    public static String toCompactString(String src)
    {
        return toCompactString(src.getBytes(), src.getBytes().length);
    }


    /**
     * analyzing a sequence of bytes and collapse each run of whitespace
     * into its first character, which becomes a space unless it is
     * immediately followed by '>'
     */
    public static String toCompactString(byte[] bytes, int length)
    {
        boolean prevIsWS = false;
        String val = "";
        if (length > bytes.length) length = bytes.length;

        for (int index=0;index < length;++index)
        {
            char c = ((char)(bytes[index]));

            // Every control byte counts as whitespace here. Bytes above 0x7F sign-extend and do
            // not.
            if (c <= ' ')
            {
                // Only the first whitespace byte of a run is kept.
                if (prevIsWS) continue;
                prevIsWS = true;

                // whitespace directly before '>' is kept as it is,
                // any other whitespace is turned into a space
                if (index < (length - 1))
                {
                    char next = ((char)(bytes[index+1]));
                    // For example, "a \n\tb" becomes "a b" and "a\t>" stays "a\t>". A trailing
                    // whitespace byte is kept as it is, because it has no next byte.
                    if (next != '>') c = ' ';
                }
            }
            else if (prevIsWS) prevIsWS = false;

            val += c;
        }

        return val;
    }

    /**
     * finds the needle in the haystack, comparing the ASCII letters of all
     * but the first character without regard to case
     *
     * @return the index of the needle, or -1 if not found
     */
    public static int indexOfIgnoreCase(String aHaystack, String aNeedle)
    {
        return indexOf(aHaystack, aNeedle, 0, false);
    }


    /**
     * finds the needle in the haystack, see indexOf(String, String, int, boolean)
     */
    public static int indexOf(String aHaystack, String aNeedle, boolean ignoreCase)
    {
        return indexOf(aHaystack, aNeedle, 0, ignoreCase);
    }


    /**
     * like indexOfIgnoreCase(String, String), starting at the given index
     */
    public static int indexOfIgnoreCase(String aHaystack, String aNeedle, int aIndex)
    {
        return indexOf(aHaystack, aNeedle, aIndex, false);
    }


    /**
     * finds the needle in the haystack starting at the given index.
     * The first character must match exactly; when ignoreCase is false the
     * remaining characters are upper-cased (ASCII letters only) before
     * they are compared.
     *
     * @return the index of the needle, or -1 if not found
     */
    public static int indexOf(String aHaystack, String aNeedle, int aIndex, boolean ignoreCase)
    {
        // Null or empty inputs, and a start index at or past the end, all give -1.
        if ((aHaystack == null) || (aHaystack.length() == 0) || aIndex >= aHaystack.length()) return -1;

        if ((aNeedle == null) || (aNeedle.length() == 0) || aNeedle.length() > aHaystack.length()) return -1;

        int ai = 0;
        byte a, b;
        int max = aHaystack.length();
        int maxNeedle = aNeedle.length();

        /**
         * check for the first character exactly, and only if it matches
         * check the rest of them in a loop
         */
        for (int i = aIndex; i < max; i++)
        {
            // The first character is compared exactly even when case is folded, so
            // indexOfIgnoreCase("xABC", "abc") gives -1.
            if (aHaystack.charAt(i) == aNeedle.charAt(ai))
            {
                // Once the needle no longer fits, no later start can fit either, so the search
                // ends.
                if ((i + maxNeedle) > max) return -1;

                int k;
                for (k = 0; k < maxNeedle; k++)
                {
                    a = (byte)aHaystack.charAt(i + k);
                    b = (byte)aNeedle.charAt(k);

                    /**
                     * case folding only covers the ASCII letters a-z
                     */
                    if (!ignoreCase)
                    {
                        a = toUpperCase(a);
                        b = toUpperCase(b);
                    }

                    if (a != b) break;
                }

                if (k == maxNeedle) return i;
            }
        }

        return -1;
    }


    /**
     * like String.replaceAll in JDK 1.4, replaces each substring
     * of this string that matches the literal target sequence with the
     * specified literal replacement sequence.
     *
     * @param  src the source by which to replace the string replacement value on
     * @param  targetStr  The sequence of char values to be replaced
     * @param  replaceStr the string to replace it with
     *
     * @return value with replacements performed
     */
    public static String replaceAll(String src, String targetStr, String replaceStr)
    {
        if (src == null || targetStr == null || replaceStr == null) return src;

        int targetLen = targetStr.length();
        int replaceLen = replaceStr.length();
        // An empty target would match everywhere, so the source is returned unchanged.
        if (targetLen <= 0) return src;
        String newVal = "";
        int index;

        // Matches are found left to right without overlap, and replacement text is never searched
        // again: replaceAll("aaa", "aa", "b") gives "ba".
        while ((index = src.indexOf(targetStr)) != -1)
        {
            newVal += src.substring(0,index) + replaceStr;
            src = src.substring(index+targetLen);
        }

        return newVal +  src;
    }


    /**
     * replaces the whole segment of a source that encloses the search string
     * (the search string is not case sensitive)
     *
     * @param src the source string
     * @param search the string to search for in the src
     * @param endsearch the string to search for the next closing end in the src
     * @param replace the replacement segment string
     *
     * @return the replaced string, or src if not found
     */
    public static String replaceSegment(String src, String search, String endsearch, String replace)
    {
        int pos = indexOfIgnoreCase(src, search);
        // The end marker is searched from the start of the match, not after it, so it can be found
        // inside the search string itself. For example, replaceSegment("x<b>y</b>z", "<b>",
        // "</b>", "[]") finds 1 and 5 and gives "x[]z".
        int endpos = (pos == -1) ? -1 : indexOfIgnoreCase(src, endsearch, pos);
        if (pos != -1 && endpos != -1)
        {
            String val = src.substring(0,pos) + replace;
            return val + src.substring(endpos+endsearch.length());
        }

        return src;
    }


    /**
     * pad the string to the left and returns the padded string
     *
     * @param src the string to pad
     * @param newsize the length of the string after padding, longer strings
     * keep only their last characters
     *
     * @return the padded string
     */
    public static String padLeft(String src, int newsize)
    {
        return padLeft(src, newsize, ' ');
    }


    /**
     * pad the string to the left and returns the padded string
     *
     * @param src the string to pad
     * @param newsize the length of the string after padding, longer strings
     * keep only their last characters
     * @param padchar the character to pad the string with
     *
     * @return the padded string
     */
    public static String padLeft(String src, int newsize, char padchar)
    {
        if (src == null) return null;
        // Longer strings keep their tail: padLeft("12345", 3) gives "345", and padLeft("7", 3,
        // '0') gives "007".
        if (src.length() > newsize) src = src.substring(src.length()-newsize);
        while (src.length() < newsize) src = padchar + src;
        return src;
    }


    /**
     * pad the string to the right and returns the padded string
     *
     * @param src the string to pad
     * @param newsize the length of the string after padding, longer strings
     * are cut
     *
     * @return the padded string
     */
    public static String padRight(String src, int newsize)
    {
        return padRight(src, newsize, ' ');
    }


    /**
     * pad the string to the right and returns the padded string
     *
     * @param src the string to pad
     * @param newsize the length of the string after padding, longer strings
     * are cut
     * @param padchar the character to pad the string with
     *
     * @return the padded string
     */
    public static String padRight(String src, int newsize, char padchar)
    {
        if (src == null) return null;
        // Longer strings keep their head: padRight("abcdef", 4) gives "abcd".
        if (src.length() > newsize) src = src.substring(0, newsize);
        while (src.length() < newsize) src += padchar;
        return src;
    }
}
