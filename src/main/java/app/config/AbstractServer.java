/*
 * Tracks running, paused, stopped and locked flags on top of ServerConfig's settings handling, and
 * each getter and setter reads or writes its flag directly. pause and resume both go through
 * setPaused, so an override of setPaused sees both.
 */
package app.config;

import com.elviro.common.Service;

public abstract class AbstractServer extends ServerConfig implements Service {
    protected boolean running = false;
    protected boolean paused = false;
    protected boolean stopped = false;
    protected boolean locked = false;
    public static String PAUSE_PLUGINS_TAG = "<!-- ADVANCED_SECURITY_PAUSE_PLUGINS -->";

    /**
     * Returns 0 at this level; subclasses may override it.
     */
    public int getConnectionLimit() {
        return 0;
    }

    public String getMissingHostMessage() {
        return this.serverName + " have not Host";
    }

    @Override
    public void setName(String str) {
        if (str != null) {
            this.serverName = str;
        }
    }

    public boolean isPausedOrStopped() {
        return this.paused || this.stopped;
    }

    public boolean isPaused() {
        return this.paused;
    }

    public void pause() {
        setPaused(true);
    }

    public void resume() {
        setPaused(false);
    }

    public void setPaused(boolean z) {
        this.paused = z;
    }

    public boolean isStopped() {
        return this.stopped;
    }

    public void setStopped(boolean z) {
        this.stopped = z;
    }

    public boolean isLocked() {
        return this.locked;
    }

    public void lock() {
        this.locked = true;
    }

    public void unlock() {
        this.locked = false;
    }

    public void onShutdown() {
    }
}
