/*
 * Finds the local NAT type with STUN and reports it once it is known. startNatCheck starts a
 * NatCheckThread only when no check is running, the local type is still 0 and the Java version
 * does not start with "1.4". The thread runs one STUN test per pass against the current server and
 * then advances to the next server. It stops once a type is set, first sending the NAT info if the
 * local peer is running, and otherwise retries every 30 s. The running flag is cleared in a
 * finally block, so a later startNatCheck can run again.
 */
package app.nat;

import de.javawi.jstun.test.DiscoveryInfo;
import de.javawi.jstun.test.DiscoveryTest;
import com.elviro.common.CommonUtils;
import com.elviro.common.OsUtils;
import com.elviro.vpn.common.ConfigStore;
import com.elviro.vpn.common.ControlProtocol;
import com.elviro.vpn.common.type.PeerInfo;

import app.log.LogConfig;

import org.apache.log4j.Logger;

/**
 * detect nat type
 */
public class NatTypeDetector {

  private static NatTypeDetector instance = null;

  private static Logger log = LogConfig.getLogger(NatTypeDetector.class);
  private static boolean natCheckRunning = false;
  private static final String[] stunServers;
  private static int stunServerIndex = 0;
  static {
    // Two comma-separated hosts are the default, and the list actually used is written back to the
    // configuration.
    String servers = ConfigStore.getStringOrDefault("stunServers", "stun.xten.com,jstun.javawi.de").trim();
    stunServers = servers.split(",");

    ConfigStore.setString("stunServers",servers);
  }
  
  public static NatTypeDetector getInstance(){
    if(instance==null){
      instance = new NatTypeDetector();
    }
    return instance;
  }
  
  public void startNatCheck(){
    if(natCheckRunning){
      return ;
    }
    
    //check nat type if necessary
    if(PeerInfo.getLocalInfo().getNatType()!=0){
      return ;
    }
    
    if(OsUtils.getJavaVersion().startsWith("1.4")){
      return ;
    }
    
    new NatCheckThread().start();
  }
  
  

private class NatCheckThread extends Thread {
    
    @Override
    public void run() {
      if(natCheckRunning){
        return ;
      }
      
      log.info("Check NAT Type");
      natCheckRunning = true;
      try {
        do{
          PeerInfo localPeer = PeerInfo.getLocalInfo();
          if(localPeer.getNatType()==0){
            detectNatType();
            // Rotates the servers round-robin: with the two defaults the index runs 0, 1, 0, 1
            // across passes.
            stunServerIndex++;
            if(stunServerIndex>=stunServers.length){
              stunServerIndex=0;
            }
          }
          
            if(localPeer.getNatType()!=0){
                //stop if get nat type
                if(log.isDebugEnabled()){
                    log.debug("NAT type:"+NatType.describeNatType(localPeer.getNatType()));
                }

                if(localPeer.isRunning()){
                    ControlProtocol.sendNatInfo();
                }
                
                return;
            }

            CommonUtils.sleepMillis(30000);
        }while(true);
      } finally {
        natCheckRunning = false;
      }
    }
  }

  /**
   * Queries STUN on port 3478, binding any local address and port. The checks run in order 1 to 4,
   * and each match overwrites the last, so the last true flag wins. Any exception is only logged
   * at debug level, which leaves the type at 0 so the thread retries 30 s later on the next
   * server.
   */
  private void detectNatType(){
    
    try{
      if(log.isDebugEnabled()){
        log.debug("Ready to check NAT type");
      }
      DiscoveryTest natDetector = new DiscoveryTest(null,0,stunServers[stunServerIndex],3478);
      DiscoveryInfo natInfo = natDetector.test();
      
      PeerInfo localPeer = PeerInfo.getLocalInfo();
      if(natInfo.isFullCone()){
        localPeer.setNatType(1); 
      }
      if(natInfo.isRestrictedCone()){
        localPeer.setNatType(2);
      }
      
      if(natInfo.isPortRestrictedCone()){
        localPeer.setNatType(3);    
      }
      
      if(natInfo.isSymmetric()){
        localPeer.setNatType(4);
      }
      
      if(natInfo.getPublicIP()!=null){
      }
    }catch(Exception e){
      
      log.debug(e,e);  
    }
    
  }

  /**
   * Starts the background check; the args are not used.
   */
  public static void runNatCheck(String args[]){
    NatTypeDetector.getInstance().startNatCheck();
  }
  
}
