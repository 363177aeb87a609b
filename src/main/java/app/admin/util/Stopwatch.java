package app.admin.util;

public class Stopwatch {
  long startTime = 0;

  /**
   * constructor
   */
  public Stopwatch() {
    reset();
  }

  /**
   * sets current system time to now
   */
  public void reset() {
    // Wall-clock time, so elapsed() can jump or go negative if the system clock is changed.
    startTime = System.currentTimeMillis();
  }

  /**
   * @return elapsed time in millis
   */
  public long elapsed() {
    return (System.currentTimeMillis() - startTime);
  }

  /**
   * prints: msg : elapsed time
   */
  public void printElapsed(String msg) {
    System.out.println(msg + ": " + elapsed());
  }
}
