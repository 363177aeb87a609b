package app.upgrade;

/**
 * One upgrade package of the update descriptor: from version {@code source}
 * to {@code version}, with the package size and its Checksums value.
 */
public class UpgradeInfo {
    /**
     * Plain public fields with no checks; any may be unset.
     */
    public long size;
    public String source;
    public String version;
    public String checksum;
}
