package com.elviro.update;

/**
 * Told when a newer version of the program is available.
 */
public interface UpdateNotificationListener {
    void showUpdateNotification(String version);
}
