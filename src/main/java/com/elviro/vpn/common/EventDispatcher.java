/*
 * Delivers VPN events to registered listeners on the shared common thread pool, with one task for
 * each event. Tasks coordinate through the static currentListener. A task waits while another
 * task's listener is running, then hands its event to a snapshot of all listeners in order.
 */
package com.elviro.vpn.common;

import app.log.LogConfig;

import com.elviro.common.CommonUtils;

import threading.ThreadPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import events.VpnEvent;
import events.VpnEventListener;

import org.apache.log4j.Logger;

public class EventDispatcher
{
  private static Logger log = LogConfig.getLogger(EventDispatcher.class);
  private List<VpnEventListener> listeners = Collections.synchronizedList(new ArrayList());
  private ThreadPool threadPool = CommonThreadPool.getPool();
  private static EventDispatcher instance = null;
  private static VpnEventListener currentListener = null;

  public static EventDispatcher getInstance() {
    if (instance == null) {
      instance = new EventDispatcher();
    }
    return instance;
  }
  /**
   * Returns at once, and delivery happens later on a pool thread.
   */
  public void dispatch(VpnEvent event) {
    this.threadPool.execute(new EventDispatchTask(event));
  }

  public void removeListener(VpnEventListener listener) {
    this.listeners.remove(listener);
  }

  public void addListener(VpnEventListener listener) {
    if (!this.listeners.contains(listener))
      this.listeners.add(listener);
  }

  public static synchronized boolean isListenerActive() {
    if (currentListener != null) {
      return true;
    }
    return false;
  }

  private class EventDispatchTask
    implements Runnable
  {
    VpnEvent event;

    public EventDispatchTask(VpnEvent event)
    {
      this.event = event;
    }

    public void run()
    {
      try {
        int wait = 0;
        // Wait up to about two minutes for a previous listener to finish
        while (EventDispatcher.isListenerActive()) {
          CommonUtils.sleepMillis(100L);
          wait++;
          // The limit is 1200 sleeps of 100 ms, which is 120 seconds. Past it the error is logged
          // and delivery goes ahead even though a listener is still marked active.
          if (wait > 1200) {
            EventDispatcher.log.error("Maybe some vpn event listener blocked!");
            EventDispatcher.log.error("Current current Event Listener:" + EventDispatcher.currentListener);
            wait = 0;
            break;
          }
        }

        // Copying the listeners to an array lets them be added or removed during delivery without
        // disturbing this loop.
        VpnEventListener[] listenerArray = EventDispatcher.this.listeners.toArray(new VpnEventListener[EventDispatcher.this.listeners.size()]);

        for (int i = 0; i < listenerArray.length; i++) {
          VpnEventListener listener = listenerArray[i];
          if (listener != null) {
            EventDispatcher.currentListener = listener;
            listener.onEvent(this.event);
          }
        }
      }
      catch (Throwable e)
      {
        // The catch sits outside the loop, so a throw from one listener skips the remaining
        // listeners for this event.
        EventDispatcher.log.error(e, e);
      } finally {
        // Clearing the field in finally releases any waiting tasks, even after a failure.
        EventDispatcher.currentListener = null;
        int wait = 0;
      }
    }
  }
}
