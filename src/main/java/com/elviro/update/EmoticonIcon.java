package com.elviro.update;

import java.util.Vector;

/**
 * The update notifier: passes the version of an available update on to its
 * listeners (the tray icons).
 */
public class EmoticonIcon {
    private static EmoticonIcon instance = new EmoticonIcon();

    private Vector<UpdateNotificationListener> listeners = new Vector<UpdateNotificationListener>();

    public static EmoticonIcon getInstance() {
        return instance;
    }

    private EmoticonIcon() {
    }

    public void addUpdateListener(UpdateNotificationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public void notifyUpdate(String version) {
        for (UpdateNotificationListener listener : new Vector<UpdateNotificationListener>(listeners)) {
            listener.showUpdateNotification(version);
        }
    }
}
