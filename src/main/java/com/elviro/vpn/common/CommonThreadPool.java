/*
 * Holds one shared thread pool, created when the class loads, and getPool hands the same pool to
 * every caller.
 */
package com.elviro.vpn.common;

import threading.ThreadPool;
import threading.ThreadPools;

public class CommonThreadPool
{
  private static ThreadPool pool = ThreadPools.create("VPN Common Thread Pool");

  public static ThreadPool getPool() { return pool; }

}
