package app.admin.util;

import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.Vector;

public class TimeRangeList {
  /**
   * Holds TimeRange elements. The constructor always creates it, and it grows one slot at a time.
   */
  protected Vector ranges = null;

  /**
   * constructor
   */
  public TimeRangeList() {
    ranges = new Vector(1, 1);
  }

  /**
   * @param serializedRange parse serialized string and add each to ranges
   */
  public void parseRanges(String serializedRange) {
    if (serializedRange == null)
      return;

    // now chop chop
    StringTokenizer tkn = new StringTokenizer(serializedRange, ";");

    // now loop
    while (tkn.hasMoreTokens()) {
      String next = tkn.nextToken();
      TimeRange timeRange = new TimeRange(0, 0, 0, 0);
      // The parse result is ignored, so a bad token still adds a range. Left at 0:00-0:00, that
      // range contains no time at all.
      timeRange.parseRange(next);
      addRange(timeRange);
    }// end of while(tkn)
  }

  /**
   * @return # of time ranges found
   */
  public int size() {
    if (ranges == null)
      return 0;
    else
      return ranges.size();
  }

  /**
   * @return the stored ranges
   */
  public Vector getRanges() {
    // Returns the live Vector; changes to it change this list.
    return ranges;
  }

  /**
   * @return elements
   */
  public Enumeration elements() {
    if (ranges == null)
      return null;
    else
      return ranges.elements();
  }

  /**
   * checks whether any time range contains the current time; the given value is ignored
   * 
   * @param curtime milliseconds time format
   */
  public boolean isActiveNow(long curtime) {
    // daytime first
    GregorianCalendar gc = new GregorianCalendar();
    // Uses the current local time in the default time zone; curtime is not read.
    gc.setTime(new Date());
    int hours = gc.get(GregorianCalendar.HOUR_OF_DAY);
    int mins = gc.get(GregorianCalendar.MINUTE);

    return contains(hours, mins);
  }

  /**
   * @return true if given hour and time is found
   */
  public boolean contains(int hour, int min) {
    if (ranges == null)
      return false;

    if (ranges.size() == 0)
      return false;

    Enumeration en = ranges.elements();
    while (en.hasMoreElements()) {
      TimeRange range = (TimeRange) en.nextElement();
      if (range != null) {
        if (range.contains(hour, min))
          return true;
      }
    }
    return false;
  }

  /**
   * add given range, unless both its start and end are already covered
   */
  public boolean addRange(TimeRange timeRange) {
    if (timeRange == null)
      return false;

    // Because end times are exclusive, a range identical to a stored one is still added unless
    // another range covers its end.
    if (contains(timeRange.getStartHour(), timeRange.getStartMinute()) == true
        && contains(timeRange.getEndHour(), timeRange.getEndMinute()) == true)
      return false;

    ranges.addElement(timeRange);

    return true;
  }

  /**
   * remove given range
   */
  public boolean removeRange(TimeRange timeRange) {
    if (timeRange == null)
      return false;
    if (ranges == null)
      return false;

    // Returns true even when no element was removed.
    ranges.removeElement(timeRange);
    return true;
  }

  /**
   * @return true if ranges was removed at given index
   */
  public boolean removeRangeAt(int index) {
    if (ranges == null)
      return false;

    if (index < 0 || index >= ranges.size())
      return false;

    ranges.removeElementAt(index);
    return true;
  }

  /**
   * removes all ranges set
   */
  public void clear() {
    if (ranges == null)
      return;

    ranges.removeAllElements();
  }

  /**
   * serializes current scheme of ranges into compact string
   */
  public String serialize() {
    if (ranges == null)
      return "";
    if (ranges.size() == 0)
      return "";

    Enumeration en = ranges.elements();
    String serializedRange = "";
    while (en.hasMoreElements()) {
      TimeRange timeRange = (TimeRange) en.nextElement();
      if (timeRange != null) {
        // Writes "h:m-h:m;" with a trailing ";". parseRanges accepts this because StringTokenizer
        // skips the empty last token.
        serializedRange += timeRange.startString() + "-" + timeRange.endString() + ";";
      }
    }// end of while
    return serializedRange;
  }
}// end of class
