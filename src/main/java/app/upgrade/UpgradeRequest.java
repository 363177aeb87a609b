package app.upgrade;

import java.net.URL;

/**
 * An upgrade package to download: its description and where it is.
 */
public class UpgradeRequest {
    /**
     * Stored as given: no null check, no copy.
     */
    public UpgradeInfo upgradeInfo;
    public URL url;

    public UpgradeRequest(UpgradeInfo upgradeInfo, URL url) {
        this.upgradeInfo = upgradeInfo;
        this.url = url;
    }
}
