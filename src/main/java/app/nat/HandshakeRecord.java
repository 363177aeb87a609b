/*
 * Holds the token and address from the last handshake data received from one peer;
 * HandshakeManager keeps one per MAC and swaps it when the token changes.
 */
package app.nat;

public class HandshakeRecord {
  private String handshakeData = "";
  private String handshakeAddress = "";
  
  public HandshakeRecord(String data,String address){
    this.handshakeData = data;
    this.handshakeAddress = address;
  }

  public String getHandshakeData() {
    return handshakeData;
  }

  public void setHandshakeData(String handshakeData) {
    this.handshakeData = handshakeData;
  }

  public String getHandshakeAddress() {
    return handshakeAddress;
  }

  public void setHandshakeAddress(String handshakeAddress) {
    this.handshakeAddress = handshakeAddress;
  }
}
