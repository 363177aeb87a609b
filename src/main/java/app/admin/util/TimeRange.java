/*
 * Holds a start and an end clock time as hour and minute, filled by the constructor, the setters,
 * or by parsing text such as "21:2-21:4" through parseRange, which splits on the dash and passes
 * both halves to parseBounds. parseBounds converts each half and returns false on malformed text,
 * while matches and contains compare the stored values against given times.
 */
package app.admin.util;

import java.util.StringTokenizer;

public class TimeRange {
  protected int startHour = 0;
  protected int startMinute = 0;

  protected int endHour = 0;
  protected int endMinute = 0;

  public TimeRange(int startHour, int startMinute, int endHour, int endMinute) {
    this.startHour = startHour;
    this.startMinute = startMinute;

    this.endHour = endHour;
    this.endMinute = endMinute;
  }

  public boolean parseRange(String range) {
    if (range == null)
      return false;

    if (range.indexOf("-") < 0)
      return false;

    // from hour to hour
    StringTokenizer tkn = new StringTokenizer(range, "-");
    String first = tkn.nextToken(); // e.g. 21:2
    String second = tkn.nextToken(); // e.g. 21:4

    return parseBounds(first, second);
  }

  public boolean parseBounds(String first, String second) {
    if (first == null)
      return false;
    if (second == null)
      return false;

    // first string: parse that
    if (first.indexOf(":") < 0)
      return false;
    // A limit of -1 keeps empty trailing parts, so "21:" gives ["21", ""] and the empty minute
    // becomes "0"; index 1 exists because a colon was just found.
    String[] fromParts = first.split(":", -1);
    String startHour = fromParts[0];
    if (startHour.length() <= 0)
      startHour += "0";
    String startMinute = fromParts[1];
    if (startMinute.length() <= 0)
      startMinute += "0";

    // second string: parse that
    if (second.indexOf(":") < 0)
      return false;

    String[] toParts = second.split(":", -1);
    String endHour = toParts[0];
    if (endHour.length() <= 0)
      endHour += "0";

    String endMinute = toParts[1];
    if (endMinute.length() <= 0)
      endMinute += "0";

    try {
      // now the timing scheme is set up
      this.startHour = Integer.parseInt(startHour);
      this.endHour = Integer.parseInt(endHour);

      this.startMinute = Integer.parseInt(startMinute);
      this.endMinute = Integer.parseInt(endMinute);
    } catch (NumberFormatException ex) {
      return false;
    }// end of catch

    return true;
  }

  public int getStartHour() {
    return startHour;
  }

  public int getEndHour() {
    return endHour;
  }

  public int getStartMinute() {
    return startMinute;
  }

  public int getEndMinute() {
    return endMinute;
  }

  public void setStartHour(int start) {
    startHour = start;
  }

  public void setEndHour(int end) {
    endHour = end;
  }

  public void setStartMinute(int start) {
    startMinute = start;
  }

  public void setEndMinute(int end) {
    endMinute = end;
  }

  /**
   * All four values must be equal; no normalization is done, so 1:60 differs from 2:0.
   */
  public boolean matches(int startHour, int startMinute, int endHour, int endMinute) {
    if (startHour != this.startHour)
      return false;
    if (startMinute != this.startMinute)
      return false;
    if (endHour != this.endHour)
      return false;
    if (endMinute != this.endMinute)
      return false;

    return true;
  }

  /**
   * The start minute is inclusive and the end minute exclusive: for 3:25-4:15, hour 3 minute 24
   * fails at the start check and hour 4 minute 15 fails because 15 <= 15.
   */
  public boolean contains(int hour, int minute) {
    // if start matches hour, only the minutes are compared
    if (startHour == hour) {
      if (startMinute > minute)
        return false;
      if (endHour == hour && endMinute <= minute)
        return false;
      return true;
    }

    if (endHour == hour) {
      if (endMinute <= minute)
        return false;
      return true;
    }

    // example
    // start 3:25
    // end 4:15, contains hour 3 and minute 24 ?
    // no go
    // a range that passes midnight (22:0-6:0) holds the hours after its start and before its end
    if (startHour > endHour)
      return startHour < hour || hour < endHour;
    // Hours strictly between start and end count, since the boundary hours were decided above.
    if (startHour <= hour && hour <= endHour)
      return true;
    return false;
  }

  /**
   * Minutes are not zero-padded, so 21 and 5 print as "21:5".
   */
  public String startString() {
    return (startHour + ":" + startMinute);
  }

  public String endString() {
    return (endHour + ":" + endMinute);
  }
}
