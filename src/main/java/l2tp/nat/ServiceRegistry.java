/*
 * Performs NAT between a private side fed through VirtualNicPump and a pcap-captured network
 * interface, so private hosts share that interface's IPv4 address. start() must run first:
 * initAdapters picks the interface, opens two live handles and parses the MACs, then two threads
 * begin. Outbound frames reach PrivatePacketListener, get a FlowKey of protocol, destination
 * address and ports plus a NatEntry recording the private sender, and leave through privateCapture
 * with the outer address as source. Replies captured on publicCapture are matched by the same
 * FlowKey in PublicPacketListener, rewritten toward the recorded host and queued back to the pump.
 */
package l2tp.nat;

import com.elviro.common.AppConfig;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import app.log.LogConfig;

import org.pcap4j.packet.IpV4Packet;
import org.pcap4j.packet.Packet;
import org.pcap4j.packet.EthernetPacket;
import org.pcap4j.packet.TcpPacket;
import org.pcap4j.packet.TcpMaximumSegmentSizeOption;
import org.pcap4j.packet.UdpPacket;

import app.l2tp.VirtualNicPump;

import org.pcap4j.util.MacAddress;

import org.pcap4j.packet.namednumber.IpNumber;
import org.pcap4j.packet.namednumber.UdpPort;
import org.pcap4j.packet.namednumber.TcpPort;
import org.pcap4j.packet.namednumber.TcpOptionKind;

import ixsano.AddressConverter;

import org.apache.log4j.Logger;
import org.pcap4j.core.NotOpenException;
import org.pcap4j.core.PacketListener;
import org.pcap4j.core.PcapAddress;
import org.pcap4j.core.PcapHandle;
import org.pcap4j.core.PcapNativeException;
import org.pcap4j.core.PcapNetworkInterface;
import org.pcap4j.core.Pcaps;

public class ServiceRegistry {

	private static String localAddressFilter = AppConfig.getInstance().getLocalAddressFilter();
	private static String localMacText = AppConfig.getInstance().getLocalMac().toString();
	private static String remoteMacText = AppConfig.getInstance().getRemoteMac();
	private static Logger logger = LogConfig.getLogger(ServiceRegistry.class);

	private PcapNetworkInterface selectedInterface = null;
	private PcapNetworkInterface matchedInterface = null;
	private VirtualNicPump privateSender = null;
	private VirtualNicPump publicSender = null;

	private PcapHandle publicCapture = null;
	private PcapHandle privateCapture = null;

	private MacAddress privateMac = null;
	private MacAddress localMac = null;
	private MacAddress remoteMac = null;
	/**
	 * Set from outside through setInnerAddress; the private listener compares destinations against
	 * it to skip local traffic.
	 */
	private InetAddress innerAddress = null;
	/**
	 * Filled by initAdapters with an IPv4 address of the matched interface and written as source
	 * of every outbound packet.
	 */
	private InetAddress outerAddress = null;
	
	private static ServiceRegistry instance = new ServiceRegistry();
	public static ServiceRegistry getInstance(){
		return instance;
	}
	private ServiceRegistry(){
	}

	/**
	 * The interface is chosen by substring match on its addresses; when several adapters match,
	 * the last one scanned is kept.
	 */
	private void initAdapters() throws Exception {
		List<PcapNetworkInterface> adapters = null;
		try {
			adapters = Pcaps.findAllDevs();
		} catch (PcapNativeException e) {
			logger.error(e, e);
		}

		for (PcapNetworkInterface adapter : adapters) {
			for (PcapAddress addr : adapter.getAddresses()) {
				if (addr.getAddress().getHostAddress().contains(localAddressFilter)) {
					matchedInterface = adapter;

				}
			}
		}
		logger.info(matchedInterface);
		// Frames are captured up to 2000 bytes, and each handle uses a 100 ms read timeout.
		int snaplen = 2000;
		privateSender = VirtualNicPump.getInstance();
		publicSender = VirtualNicPump.getInstance();
		// Both handles open the same interface: publicCapture is read by the public thread,
		// privateCapture is only used to send rewritten outbound frames.
		publicCapture = matchedInterface.openLive(snaplen, PcapNetworkInterface.PromiscuousMode.NONPROMISCUOUS, 100);
		privateCapture = matchedInterface.openLive(snaplen, PcapNetworkInterface.PromiscuousMode.NONPROMISCUOUS, 100);
		privateCapture.setBlockingMode(PcapHandle.BlockingMode.NONBLOCKING);//设置为非阻塞模式
		// 网卡的IPv4地址作为NAT出口地址
		for (PcapAddress addr : matchedInterface.getAddresses()) {
			if (addr.getAddress() instanceof Inet4Address) {
				outerAddress = addr.getAddress();
			}
		}

		// remoteMac becomes the Ethernet destination of every outbound frame; localMac is its
		// source and is also used to drop the host's own frames.
		remoteMac = MacAddress.getByName(remoteMacText);

		localMac = MacAddress.getByName(localMacText);

		logger.info("L2TPNAT oAddress:"+outerAddress+ "   mac: " + localMacText);

	}


	
	/**
	 * Handles and MACs must exist before either listener runs, so initAdapters completes before
	 * the threads start.
	 */
	public void start() throws Exception {
		initAdapters();
		new PrivateSideThread().start();
		new PublicSideThread().start();
	}

	public MacAddress getPrivateMac() {
		return privateMac;
	}

	public void setPrivateMac(MacAddress privateMac) {
		this.privateMac = privateMac;
	}

	public MacAddress getLocalMac() {
		return localMac;
	}

	public void setLocalMac(MacAddress localMac) {
		this.localMac = localMac;
	}

	public InetAddress getInnerAddress() {
		return innerAddress;
	}

	public void setInnerAddress(InetAddress innerAddress) {
		this.innerAddress = innerAddress;
		logger.info("L2TPNAT iAddress:"+innerAddress);
		logger.info("L2TPNAT oAddress:"+outerAddress);
	}

	private class PrivateSideThread extends Thread {
		@Override
		public void run() {
			try {
				// If registration throws, the error is logged and this thread ends without
				// handling private traffic.
				privateSender.addListener(0, new PrivatePacketListener());
			} catch (Exception e) {
				logger.error(e,e);
			}
		}
	}

	private class PrivatePacketListener implements PacketListener {

		@Override
		public void gotPacket(Packet frame) {
			// Frames without an IPv4 layer fall through and are dropped silently.
			if (frame.contains(IpV4Packet.class)) {
				
				EthernetPacket ctx = frame.get(EthernetPacket.class);
				MacAddress srcMac = ctx.getHeader().getSrcAddr();
				if(srcMac.equals(ServiceRegistry.this.localMac)){
					/**
					 * 受到的数据包的源MAC地址是本机的话，表明是本机发出的，我就忽略它
					 */
					return;
				}
				
				// Frames whose source MAC is generated or broadcast, as judged by
				// AddressConverter, are dropped.
				if(AddressConverter.isGeneratedMac(srcMac.getAddress())){
					
					return;
				}

				if(AddressConverter.isBroadcastMac(srcMac.getAddress())){
					
					return;
				}

				
				IpV4Packet ipLayer = frame.get(IpV4Packet.class);
				if (AddressConverter.isInSameSubnet(ipLayer.getHeader().getDstAddr(), innerAddress, 3)) {
					/**
					 * 局域网内部之间的数据交换，不进行NAT
					 */
					return;
				}

				IpV4Packet.Builder ipBuilder = ipLayer.getBuilder();
				TcpPacket tcpLayer = null;
				UdpPacket udpLayer = null;
				short srcPort = 0;
				short dstPort = 0;
				FlowKey flowKey;

				// ICMP keys use ports 0 and 0, so all ICMP toward one destination shares a single
				// entry.
				if (ipLayer.getHeader().getProtocol().equals(IpNumber.ICMPV4)) {
					flowKey = new FlowKey(ipLayer.getHeader().getProtocol().value(),
							ipLayer.getHeader().getDstAddr(), 0, 0);

				} else if (ipLayer.getHeader().getProtocol().equals(IpNumber.UDP)) {

					udpLayer = frame.get(UdpPacket.class);
					if (udpLayer == null) {
						return;
					}
					srcPort = udpLayer.getHeader().getSrcPort().value();
					dstPort = udpLayer.getHeader().getDstPort().value();
					flowKey = new FlowKey(ipLayer.getHeader().getProtocol().value(),
							ipLayer.getHeader().getDstAddr(), srcPort, dstPort);

				} else if (ipLayer.getHeader().getProtocol().equals(IpNumber.TCP)) {

					tcpLayer = frame.get(TcpPacket.class);
					if (tcpLayer == null) {
						return;
					}
					srcPort = tcpLayer.getHeader().getSrcPort().value();
					dstPort = tcpLayer.getHeader().getDstPort().value();
					flowKey = new FlowKey(ipLayer.getHeader().getProtocol().value(),
							ipLayer.getHeader().getDstAddr(), srcPort, dstPort);

				} else {
					logger.warn("unsupport protocol:" + ipLayer.getHeader().getProtocol());
					return;
				}

				NatEntry entry = null;
				List<TcpPacket.TcpOption> mssOptions = null;
				if (tcpLayer != null) {
					// A TCP segment other than a SYN is forwarded only if a flow already exists
					// for its key.
					entry = NatEntry.lookup(flowKey);
					if(entry == null && !tcpLayer.getHeader().getSyn()){
						return;
					}
					if(tcpLayer.getHeader().getSyn()){
						// A SYN is dropped while an existing entry is under 6000 ms old; for
						// example an entry stamped 2 s ago blocks the SYN, one stamped 7 s ago
						// lets it reuse the entry.
						if(entry!=null && System.currentTimeMillis() - entry.getTimestamp()<6000){
							
							return;
						}
					}
					if (tcpLayer.getHeader().getFin() || tcpLayer.getHeader().getRst()) {
						entry.setEstablished(false);
					}
					
					// SYN options are copied in order with the MSS clamped: an MSS of 1460 is
					// replaced by 1360, while 1200 is kept as is.
					if(tcpLayer.getHeader().getSyn()){
						List<TcpPacket.TcpOption> options = (List)tcpLayer.getHeader().getOptions();
						mssOptions = new ArrayList<TcpPacket.TcpOption>();
						for(TcpPacket.TcpOption option:options){
							if(option.getKind().equals(TcpOptionKind.MAXIMUM_SEGMENT_SIZE)){
								
								TcpMaximumSegmentSizeOption tmss = (TcpMaximumSegmentSizeOption)option;
								if(tmss.getMaxSegSize()>1360){
									option = new TcpMaximumSegmentSizeOption.Builder().maxSegSize((short)1360).correctLengthAtBuild(true).build();
								}
								
							}
							mssOptions.add(option);
						}
						
					}
					
				}

				// A new entry remembers the private source address, MAC and port so replies can be
				// sent back; the source port itself is not translated.
				if (entry == null) {
					entry = new NatEntry();
					entry.setRemoteAddress(ipLayer.getHeader().getSrcAddr());
					entry.setRemoteMac(srcMac);
					entry.setRemotePort(srcPort);
				}

				// The entry is registered on every outbound packet, including when it was already
				// found.
				NatEntry.register(flowKey, entry);
				// The transport builders get the new source and destination addresses too, because
				// their checksums cover the pseudo-header built from those addresses.
				ipBuilder.srcAddr((Inet4Address) outerAddress);

				if (tcpLayer != null) {

					TcpPacket.Builder tcpBuilder = tcpLayer.getBuilder();
					if (mssOptions != null) {
						tcpBuilder.options(mssOptions);
					}
					tcpBuilder.srcAddr(outerAddress);
					tcpBuilder.srcPort(TcpPort.getInstance(srcPort));
					tcpBuilder.dstAddr(ipLayer.getHeader().getDstAddr());
					tcpBuilder.correctChecksumAtBuild(true);

					ipBuilder.payloadBuilder(tcpBuilder);
				}
				if (udpLayer != null) {
					UdpPacket.Builder udpBuilder = udpLayer.getBuilder();
					udpBuilder.srcAddr(outerAddress);
					udpBuilder.srcPort(UdpPort.getInstance(srcPort));
					udpBuilder.dstAddr(ipLayer.getHeader().getDstAddr());
					udpBuilder.correctChecksumAtBuild(true);

					ipBuilder.payloadBuilder(udpBuilder);
				}
				// Checksums and lengths are recomputed at build since addresses and possibly TCP
				// options changed.
				ipBuilder.correctChecksumAtBuild(true);
				ipBuilder.correctLengthAtBuild(true);

				EthernetPacket.Builder builder = ctx.getBuilder();
				builder.srcAddr(ServiceRegistry.this.localMac);

				builder.dstAddr(remoteMac);

				builder.payloadBuilder(ipBuilder);
				EthernetPacket packet = builder.build();
				try {
					// Send failures are logged and the frame is dropped.
					privateCapture.sendPacket(packet);
				} catch (PcapNativeException e) {
					logger.error(e,e);
				} catch (NotOpenException e) {
					logger.error(e,e);
				} catch (Exception e) {
					logger.error(e,e);
				}

			} 
		}
	}

	private class PublicPacketListener implements PacketListener {

		@Override
		public void gotPacket(Packet frame) {
			if (frame.contains(IpV4Packet.class)) {
				
				IpV4Packet ipLayer = frame.get(IpV4Packet.class);

				
				TcpPacket tcpLayer = null;
				UdpPacket udpLayer = null;
				FlowKey flowKey;
				// For replies the key uses the source address, which is the destination address
				// used as key on the outbound path.
				if (ipLayer.getHeader().getProtocol().equals(IpNumber.ICMPV4)) {
					flowKey = new FlowKey(ipLayer.getHeader().getProtocol().value(),
							ipLayer.getHeader().getSrcAddr(), 0, 0);
				} else {
					short srcPort = 0;
					short dstPort = 0;
					boolean isFragmented = true;
					// A packet counts as a fragment if the more-fragments flag is set or its
					// offset is above zero; such TCP or UDP packets are dropped.
					if (!ipLayer.getHeader().getMoreFragmentFlag() && ipLayer.getHeader().getFragmentOffset() <= 0) {
						isFragmented = false;
					}
					if (ipLayer.getHeader().getProtocol().equals(IpNumber.UDP)) {
						if (isFragmented) {
							// 暂时不支持UDP分片
							System.out.println("Got UDP Fragment");
							return;
						}
						udpLayer = frame.get(UdpPacket.class);
						srcPort = udpLayer.getHeader().getDstPort().value();
						dstPort = udpLayer.getHeader().getSrcPort().value();
					} else if (ipLayer.getHeader().getProtocol().equals(IpNumber.TCP)) {
						if (isFragmented) {
							System.out.println("Got UDP Fragment");
							return;
						}
						tcpLayer = frame.get(TcpPacket.class);
						srcPort = tcpLayer.getHeader().getDstPort().value();
						dstPort = tcpLayer.getHeader().getSrcPort().value();
					} else {
						logger.warn("unsupport protocol:" + ipLayer.getHeader().getProtocol());
						return;
					}

					flowKey = new FlowKey(ipLayer.getHeader().getProtocol().value(),
							ipLayer.getHeader().getSrcAddr(), srcPort, dstPort);
				}

				// Packets with no matching flow are not for a NAT client and are ignored.
				NatEntry entry = NatEntry.lookup(flowKey);
				if (entry == null) {
					return;
				}

				if (tcpLayer != null) {
					if (tcpLayer.getHeader().getFin() || tcpLayer.getHeader().getRst()) {
						entry.setEstablished(false);
					}
				}

				EthernetPacket ctx = frame.get(EthernetPacket.class);
				IpV4Packet.Builder ipBuilder = ipLayer.getBuilder();
				// The destination becomes the address stored in the entry; checksums are
				// recomputed because the address changed.
				ipBuilder.dstAddr((Inet4Address) entry.getAddress());
				
				ipBuilder.correctChecksumAtBuild(true);
				ipBuilder.correctLengthAtBuild(true);

				if (tcpLayer != null) {
					TcpPacket.Builder tcpBuilder = tcpLayer.getBuilder();
					tcpBuilder.srcAddr(ipLayer.getHeader().getSrcAddr());
					tcpBuilder.dstAddr(entry.getAddress());
					tcpBuilder.correctChecksumAtBuild(true);
					ipBuilder.payloadBuilder(tcpBuilder);
				}
				if (udpLayer != null) {
					UdpPacket.Builder udpBuilder = udpLayer.getBuilder();
					udpBuilder.srcAddr(ipLayer.getHeader().getSrcAddr());
					udpBuilder.dstAddr(entry.getAddress());
					udpBuilder.correctChecksumAtBuild(true);
					ipBuilder.payloadBuilder(udpBuilder);
				}
				
				

				// Only the Ethernet destination changes, to the MAC stored in the entry; the
				// captured source MAC is kept.
				EthernetPacket.Builder builder = ctx.getBuilder().dstAddr(entry.getMac());
				builder.payloadBuilder(ipBuilder);
				EthernetPacket packet = builder.build();

				try {
					// Frames longer than 1447 bytes have their length printed but are still
					// queued.
					if(packet.length()>1447){
						System.out.println(packet.length());
					}
					
					publicSender.enqueueOutbound(packet);
				} catch (Exception e) {
					logger.error(e, e);
				}
			}

		}

	}

	private class PublicSideThread extends Thread {
		@Override
		public void run() {
			try {
				// Each captured packet is passed to PublicPacketListener on this thread; an
				// exception is logged and ends the thread.
				publicCapture.loop(0, new PublicPacketListener());
			} catch (Exception e) {
				logger.error(e,e);
			}
		}
	}

}
