/*
 * Callback that receives a parsed datagram together with its raw packet.
 */
package com.elviro.vpn.common;

import java.net.DatagramPacket;

public abstract interface DatagramHandler
{
  public abstract void onDatagram(int command, byte[] params, String hostname, byte[] payload, DatagramPacket packet);
}
