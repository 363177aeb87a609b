/*
 * Runs as a periodic poll task that tracks whether peers are still alive. On a client it resolves
 * the server name, reconnects or logs in again, and resets the local peer when the server is lost.
 * On a server it checks the peer count and license expiry at long intervals. Each pass then drops
 * peers whose created time is older than the heartbeat timeout, and processUpdate moves that time
 * forward for peers named in a sync update.
 */
package com.elviro.vpn.common;

import app.config3.LicenseManager;
import app.log.LogConfig;
import app.poll.AbstractPollTask;

import com.elviro.common.OsUtils;
import com.elviro.common.StringUtil;
import com.elviro.vpn.common.type.PeerInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

import diagnostics.DebugFlags;
import events.VpnEvent;

import connection.ConnectionManager;

import org.apache.log4j.Logger;

import jalrero.JalreroAddressResolver;

import ixsano.MacGenerator;
import ixsano.PacketChannel;

import vpn.route.RouteNatConfigurer;

public class HeartbeatManager extends AbstractPollTask
{
  private static Logger log = LogConfig.getLogger(HeartbeatManager.class);
  private static HeartbeatManager instance = null;

  public static HeartbeatManager getInstance() {
    if (instance == null) {
      instance = new HeartbeatManager();
      // The threshold is the heartbeat interval in seconds, so an interval of 30000 ms gives 30.
      instance.setThreshold((int)ControlProtocol.heartbeatInterval / 1000);
    }
    return instance;
  }

  private int heartbeatCount = 0;
  private int resolveFailures = 0;
  private int idleTicks = 0;
  private boolean firstRun = true;
  private boolean p2pAllowed = true;

  private HeartbeatManager()
  {
    // On a macOS client, a non-daemon Timer also sends a sync request every heartbeat interval,
    // starting one interval in, but only while the local peer is running.
    if ((OsUtils.isMacOs()) && (PeerInfo.getLocalInfo().isClient()))
      new Timer(false).schedule(new TimerTask()
      {
        public void run() {
          if (PeerInfo.getLocalInfo().isRunning())
            ControlProtocol.sendSyncRequest();
        }
      }
      , ControlProtocol.heartbeatInterval, ControlProtocol.heartbeatInterval);
  }

  private void handleHeartbeat(byte[] params, String hostname, DatagramPacket packet)
  {
    PeerInfo peer = PeerInfo.findByMac(params);
    if (log.isDebugEnabled()) {
      log.debug("Processing heartbeat from :" + peer);
    }

    if (peer != null) {
      ControlProtocol.checkPeerAddress(peer, packet);
      if (PeerInfo.getLocalInfo().getMode() == 0)
      {
        ControlProtocol.replyPeerDetail(params, params);
        // Every tenth heartbeat answered in mode 0 notifies state 7 and sets the count back to
        // zero.
        this.heartbeatCount += 1;

        if (this.heartbeatCount >= 10) {
          VpnEvent.notifyState(7);

          this.heartbeatCount = 0;
        }
      }
    }
  }

  public static void processUpdate(String data)
  {
    String syncTimestamp = StringUtil.getParam(data, "timestamp");
    // An update without a timestamp applies nothing, and the stored sync timestamp becomes -1.
    if (syncTimestamp == null) {
      VpnSettings.getInstance().setSyncTimestamp("-1");
      return;
    }

    String added = StringUtil.getParam(data, "a");
    String deleted = StringUtil.getParam(data, "d");

    if (added != null) {
      if (DebugFlags.isVerbose()) {
        log.info("接到部分更新:" + data);
      }
      String[] macs = added.split("#");

      for (String str : macs) {
        if (str.equals(""))
          continue;
        // Each MAC has its own try, so one unparsable entry does not stop the rest. Unknown MACs
        // are queried, and known peers get their timeout clock restarted.
        try {
          byte[] mac = MacGenerator.parseMac(str);
          PeerInfo peer = PeerInfo.findByMac(mac);

          if (peer == null) {
            if (DebugFlags.isVerbose()) {
              log.warn("接到部分更新,添加:" + str);
            }
            ControlProtocol.sendQueryVmac(mac);
          }
          else
            peer.resetCreatedTime();
        }
        catch (Exception e)
        {
          log.error(e, e);
        }
      }
    }

    if (deleted != null) {
      // Here one try covers the whole loop, so a bad MAC ends the remaining deletions. Peers with
      // link type 1 are kept.
      try {
        String[] macs = deleted.split("#");

        for (String str : macs) {
          if (str.equals(""))
            continue;
          PeerInfo peer = PeerInfo.findByMac(MacGenerator.parseMac(str));
          if ((peer != null) && (peer.getLinkType() != 1))
          {
            if (DebugFlags.isVerbose()) {
              log.warn("接到部分更新,删除:" + peer.getUserName());
            }
            PeerInfo.removePeer(peer);
          }
        }
      } catch (Exception e) {
        log.error(e, e);
      }
    }
    VpnSettings.getInstance().setSyncTimestamp(syncTimestamp);

    // After the update, every peer that is not a direct link has its created time reset, which
    // postpones its heartbeat timeout.
    PeerInfo[] peers = PeerInfo.getAllPeers();
    for (PeerInfo peer : peers)
      if ((peer == null) || (peer.isDirectLink()))
        continue;
      else
        peer.resetCreatedTime();
  }

  public void poll()
  {
    if (!tick()) {
      return;
    }
    PeerInfo localPeer = PeerInfo.getLocalInfo();

    if (VpnSettings.getInstance().isClient())
    {
      try
      {
        if ((!localPeer.isRunning()) || (localPeer.isPinned())) {
          JalreroAddressResolver.resolve(localPeer.getDnsName());
          localPeer.setDnsName(localPeer.getDnsName());
          this.resolveFailures = 0;
        }
      } catch (UnknownHostException e) {
        this.resolveFailures += 1;
        // Only the sixth consecutive failure and later ones are logged as errors. A successful
        // resolve sets the count back to zero.
        if (this.resolveFailures > 5) {
          log.error("Cann't resolve the VPN Server(" + localPeer.getDnsName() + ").Please check your network.");

          if (PeerInfo.refreshCounts() < 2) {
            resetLocalPeer(false);
          }
        }
        else if (log.isDebugEnabled()) {
          log.debug("Cann't resolve the host(" + localPeer.getDnsName() + ").Client will retry.");
        }
      }

      if ((localPeer.isRunning()) && (!localPeer.isPinned())) {
        ConnectionManager.getInstance().reconnect();
      }
      else if (this.firstRun)
      {
        this.firstRun = false;
      } else if (localPeer.isUdp()) {
        log.warn("send login in heartbeat thread.");
        ControlProtocol.sendLogin();
      }

    }

    if (localPeer.isClient()) {
      if ((!localPeer.isRunning()) || (localPeer.isPinned())) {
        // A client that is stopped or pinned while refreshCounts is below 2 is reset and skips the
        // timeout scan on this pass.
        if (PeerInfo.refreshCounts() < 2) {
          resetLocalPeer(false);
          return;
        }
      }
    }
    else if (this.idleTicks > 1080) {
      if (PeerInfo.refreshCounts() > LicenseManager.getInstance().getMaxClients())
      {
        VpnEvent.notifyState(1000);
      }

      if (!LicenseManager.getInstance().isNotExpired()) {
        VpnEvent.notifyState(1001);
      }

      this.idleTicks = 0;
    }
    else {
      this.idleTicks += 1;
    }

    PeerInfo[] peers = PeerInfo.getAllPeers();

    long now = System.currentTimeMillis();
    for (int i = 0; i < peers.length; i++) {
      PeerInfo peer = peers[i];
      if ((peer == null) || (peer.isLocal())) {
        continue;
      }
      if (log.isDebugEnabled()) {
        log.debug("check heartbeat time for:" + peer + ". time=" + (now - peer.getCreatedTime()));
      }

      // A peer times out when more than heartbeatTimeout ms have passed since its created time.
      // The local peer is never checked.
      if (now - peer.getCreatedTime() > ControlProtocol.heartbeatTimeout) {
        log.info("heartbeat timeout for:" + peer + ". time=" + (now - peer.getCreatedTime()));

        if (localPeer.isClient()) {
          if (!peer.isClient())
          {
            log.warn("Can't get sever heartbeat, we recommand you to check your network! Client will try to reconnect to the server(" + localPeer.getDnsName() + "/" + localPeer.getServerPort() + ") automatically");

            PeerInfo.removePeer(peer);

            // When a UDP client with bandwidth 1 loses the server and P2P is allowed, it pins the
            // local peer for P2P exchange instead of resetting it.
            if ((this.p2pAllowed) && (localPeer.isUdp()) && (localPeer.getBandwidth() == 1))
            {
              localPeer.setPinned(true);
              log.warn("Begin P2P exchange.");
            } else {
              resetLocalPeer(true); }
          } else {
            // A lost client peer is kept only when P2P is allowed and its link type is 1.
            if ((!this.p2pAllowed) || (peer.getLinkType() != 1))
              PeerInfo.removePeer(peer);
          }
        }
        else if (peer.isVisible()) {
          if (log.isInfoEnabled()) {
            log.info("Can't get the heartbeat from :" + peer.getUserName() + ", release the resource of the peer.");
          }
          PeerInfo.removePeer(peer);
        }
      }
    }
  }

  private void resetLocalPeer(boolean fromP2P) {
    PeerInfo peer = PeerInfo.getLocalInfo();

    // A non-UDP peer is left untouched while PeerHandler is enabled.
    if ((!peer.isUdp()) && (PeerHandler.getInstance().isEnabled())) {
      return;
    }
    peer.setPeerAddress("");
    peer.setHostName(null);

    peer.setRunning(false);

    peer.setLinkType(0);

    VpnEvent.notifyState(2);

    RouteNatConfigurer.clearRoutes();

    // For a non-UDP link, the existing channel is reconnected to the resolved server address and
    // port. An IOException here is only logged.
    if (!peer.isUdp()) {
      try {
        PacketChannel packetChannel = peer.getHandler();

        if (packetChannel != null) {
          packetChannel.connect(peer.getResolvedAddress(), peer.getServerPort());
        }
      }
      catch (IOException e)
      {
        log.error("Release socket resource error!");
      }

    }

    // fromP2P only controls this log line.
    if (fromP2P)
      log.warn("Reset local peer information.");
  }
}
