/*
 * Keeps a list of user names and a blacklist or whitelist mode, loaded from and saved to
 * ConfigStore as one comma-separated string, and uses them to decide which users are blocked. A
 * single lazily created instance loads its config when it is constructed. Loading or replacing the
 * entries always pushes the result onto each client peer's hidden flag through applyToPeers.
 */
package com.elviro.vpn.common;

import app.i18n.ResourceManager;
import app.log.LogConfig;

import com.elviro.vpn.common.type.PeerInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class AccessControl
{
  private static Logger log = LogConfig.getLogger(AccessControl.class);
  public static final int ACCESS_BLACKLIST = 0;
  public static final int ACCESS_WHITELIST = 1;
  /**
   * Mode 0 blocks listed names and mode 1 blocks all other names. The constructor's loadConfig
   * replaces this default and falls back to BLACKLIST.
   */
  private int mode = 1;
  private List<String> entries = Collections.synchronizedList(new ArrayList());

  private static AccessControl instance = null;

  public static AccessControl getInstance()
  {
    if (instance == null) {
      instance = new AccessControl();
    }
    return instance;
  }

  private AccessControl() {
    loadConfig();
  }

  public synchronized void addEntry(String entry) {
    // The reserved name server is refused in any letter case once trimmed. Other entries are
    // stored untrimmed, and an exact-match check drops duplicates.
    if (entry.trim().equalsIgnoreCase("server")) {
      return;
    }
    if (!this.entries.contains(entry)) {
      this.entries.add(entry);
    }
  }

  public synchronized boolean containsEntry(String entry) {
    return this.entries.contains(entry);
  }

  public synchronized void removeEntry(String entry) {
    this.entries.remove(entry);
  }

  public synchronized void loadConfig() {
    setModeName(ConfigStore.getStringOrDefault("accessControlMode", "BLACKLIST"));

    String entryConfig = ConfigStore.getStringOrDefault("accessControlList", "-");

    // A dash marks a missing key. It is logged and replaced by an empty list that is written back,
    // so later loads find a stored value.
    if (entryConfig.equals("-")) {
      log.error(ResourceManager.getBundleString("vpn", "loadAccessControlError"));
      entryConfig = "";
      ConfigStore.setString("accessControlList", entryConfig);
    }
    setEntries(entryConfig);
  }

  public synchronized void saveConfig() {
    ConfigStore.setString("accessControlMode", getInstance().getModeName());

    ConfigStore.setString("accessControlList", getInstance().getEntriesString());
  }

  public void setEntries(String entriesString) {
    if (entriesString == null) {
      return;
    }
    this.entries.clear();

    // Blank pieces are skipped and names are trimmed, so the trailing comma from getEntriesString
    // round-trips: a,b, splits into a and b.
    String[] ss = entriesString.split(",");

    for (int i = 0; i < ss.length; i++) {
      if (ss[i].trim().equals(""))
        continue;
      this.entries.add(ss[i].trim());
    }
    applyToPeers();
  }

  public void applyToPeers()
  {
    PeerInfo[] peers = PeerInfo.getAllPeers();

    for (int i = 0; i < peers.length; i++) {
      PeerInfo peer = peers[i];

      if ((peer == null) || (!peer.isClient())) {
        continue;
      }
      if (this.mode == 0)
        peer.setHidden(false);
      else {
        peer.setHidden(true);
      }
      // The hidden flag ends up equal to isListed, so each blocked client peer is hidden and each
      // allowed one is shown.
      if ((isListed(peer.getUserName())) && (peer.isClient()))
        peer.setHidden(true);
      else
        peer.setHidden(false);
    }
  }

  public boolean isAllowed(String userName)
  {
    return !isListed(userName);
  }

  // True when the user is blocked under the current mode
  public boolean isListed(String userName) {
    int size = this.entries.size();

    // Stored entries are trimmed before an exact, case-sensitive comparison. A null userName
    // throws NullPointerException.
    for (int i = 0; i < size; i++) {
      if (userName.equals(this.entries.get(i).trim())) {
        if (this.mode == 0) {
          return true;
        }
        return false;
      }
    }

    return this.mode == 0 ? false : true;
  }

  public int getMode() {
    return this.mode;
  }

  public String getModeName() {
    return this.mode == 0 ? "BLACKLIST" : "WHITELIST";
  }

  public void setMode(int mode)
  {
    this.mode = mode;
  }

  /**
   * Any name other than BLACKLIST or WHITELIST, in any letter case, leaves the mode unchanged.
   */
  public void setModeName(String modeName) {
    if (modeName.equalsIgnoreCase("BLACKLIST"))
      setMode(0);
    else if (modeName.equalsIgnoreCase("WHITELIST"))
      setMode(1);
  }

  public List getEntries()
  {
    return this.entries;
  }

  /**
   * Each entry is followed by a comma, so entries a and b give a,b, and an empty list gives an
   * empty string.
   */
  public synchronized String getEntriesString() {
    String entriesString = "";
    int size = this.entries.size();
    for (int i = 0; i < size; i++) {
      entriesString = entriesString + this.entries.get(i) + ",";
    }

    return entriesString;
  }
}
