package l2tp.nat;

import com.elviro.common.AppConfig;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.List;

import app.log.LogConfig;

import app.bytes.IpLayer;
import app.bytes.OutgoingFrame;
import app.bytes.PacketContext;
import bytes.TcpLayer;
import app.bytes.TcpMssOption;
import app.bytes.UdpLayer;

import app.l2tp.VirtualNicPump;

import org.pcap4j.util.MacAddress;

import protocol.IpNumber;
import protocol.PortConverter;
import protocol.PortFactory;
import protocol.TcpOptionKind;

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
	private InetAddress innerAddress = null;
	private InetAddress outerAddress = null;
	
	private static ServiceRegistry instance = new ServiceRegistry();
	public static ServiceRegistry getInstance(){
		return instance;
	}
	private ServiceRegistry(){
	}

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
		int snaplen = 2000;
		privateSender = VirtualNicPump.getInstance();
		publicSender = VirtualNicPump.getInstance();
		publicCapture = matchedInterface.openLive(snaplen, PcapNetworkInterface.PromiscuousMode.NONPROMISCUOUS, 100);
		privateCapture = matchedInterface.openLive(snaplen, PcapNetworkInterface.PromiscuousMode.NONPROMISCUOUS, 100);
		privateCapture.setBlockingMode(PcapHandle.BlockingMode.NONBLOCKING);//设置为非阻塞模式
		// 网卡的最后一个地址作为NAT出口地址
		for (PcapAddress addr : matchedInterface.getAddresses()) {
			outerAddress = addr.getAddress();
		}

		remoteMac = MacAddress.getByName(remoteMacText);

		localMac = MacAddress.getByName(localMacText);

		logger.info("L2TPNAT oAddress:"+outerAddress+ "   mac: " + localMacText);

	}


	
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
				privateSender.addListener(0, new PrivatePacketListener());
			} catch (Exception e) {
				logger.error(e,e);
			}
		}
	}

	private class PrivatePacketListener implements PacketListener {

		@Override
		public void gotPacket(OutgoingFrame frame) {
			if (frame.hasLayer(IpLayer.class)) {
				
				PacketContext ctx = frame.getLayer(PacketContext.class);
				MacAddress localMac = ctx.getHeader().getSrcAddr();
				MacAddress srcMac = ctx.getHeader().getSrcAddr();
				if(localMac.equals(ServiceRegistry.this.localMac)){
					/**
					 * 受到的数据包的源MAC地址是本机的话，表明是本机发出的，我就忽略它
					 */
					return;
				}
				
				if(AddressConverter.isGeneratedMac(srcMac.getAddress())){
					
					return;
				}

				if(AddressConverter.isBroadcastMac(srcMac.getAddress())){
					
					return;
				}

				
				IpLayer ipLayer = frame.getLayer(IpLayer.class);
				if (AddressConverter.isInSameSubnet(ipLayer.getHeader().getSrcAddr(), innerAddress, 3)) {
					/**
					 * 局域网内部之间的数据交换，不进行NAT
					 */
					return;
				}

				IpLayer.IpV4PacketBuilder ipBuilder = ipLayer.getBuilder();
				TcpLayer tcpLayer = null;
				UdpLayer udpLayer = null;
				short srcPort = 0;
				short dstPort = 0;
				FlowKey flowKey;

				if (ipLayer.getHeader().getProtocol().equals(IpNumber.ICMPV4)) {
					flowKey = new FlowKey((Byte) ipLayer.getHeader().getProtocol().getValue(),
							ipLayer.getHeader().getSrcAddr(), 0, 0);

				} else if (ipLayer.getHeader().getProtocol().equals(IpNumber.UDP)) {

					udpLayer = frame.getLayer(UdpLayer.class);
					srcPort = (Short) udpLayer.getHeader().getSrcPort().getValue();
					dstPort = (Short) udpLayer.getHeader().getDstPort().getValue();
					flowKey = new FlowKey((Byte) ipLayer.getHeader().getProtocol().getValue(),
							ipLayer.getHeader().getSrcAddr(), srcPort, dstPort);

				} else if (ipLayer.getHeader().getProtocol().equals(IpNumber.TCP)) {

					tcpLayer = frame.getLayer(TcpLayer.class);
					srcPort = (Short) tcpLayer.getHeader().getSrcPort().getValue();
					dstPort = (Short) tcpLayer.getHeader().getDstPort().getValue();
					flowKey = new FlowKey((Byte) ipLayer.getHeader().getProtocol().getValue(),
							ipLayer.getHeader().getSrcAddr(), srcPort, dstPort);

				} else {
					logger.warn("unsupport protocol:" + ipLayer.getHeader().getProtocol());
					return;
				}

				NatEntry entry = null;
				if (tcpLayer != null) {
					entry = NatEntry.lookup(flowKey);
					if(entry == null && !tcpLayer.getHeader().isSyn()){
						return;
					}
					if(tcpLayer.getHeader().isSyn()){
						if(entry!=null && System.currentTimeMillis() - entry.getTimestamp()<6000){
							
							return;
						}
					}
					if (tcpLayer.getHeader().isFin() || tcpLayer.getHeader().isRst()) {
						entry.setEstablished(false);
					}
					
					if(tcpLayer.getHeader().isSyn()){
						List<TcpLayer.TcpOption> options = (List)tcpLayer.getHeader().getOptions();
						for(TcpLayer.TcpOption option:options){
							if(option.getKind().equals(TcpOptionKind.MSS)){
								
								TcpMssOption tmss = (TcpMssOption)option;
								if(tmss.getMss()>1360){
									tmss.setMss((short)1360);
								}
								
							}
						}
						
					}
					
				}

				if (entry == null) {
					entry = new NatEntry();
					entry.setRemoteAddress(ipLayer.getHeader().getDstAddr());
					entry.setRemoteMac(localMac);
					entry.setRemotePort(dstPort);
				}

				NatEntry.register(flowKey, entry);
				ipBuilder.setSrcAddr((Inet4Address) outerAddress);

				if (tcpLayer != null) {

					TcpLayer.TcpPacketBuilder tcpBuilder = tcpLayer.getBuilder();
					tcpBuilder.setSrcAddr(outerAddress);
					tcpBuilder.setSrcPort(PortFactory.of(dstPort));
					tcpBuilder.setDstAddr(ipLayer.getHeader().getSrcAddr());
					tcpBuilder.setCorrectChecksumAtBuild(true);

					ipBuilder.setPayloadBuilder(tcpBuilder);
				}
				if (udpLayer != null) {
					UdpLayer.UdpPacketBuilder udpBuilder = udpLayer.getBuilder();
					udpBuilder.setSrcAddr(outerAddress);
					udpBuilder.setSrcPort(PortConverter.toPort(dstPort));
					udpBuilder.setDstAddr(ipLayer.getHeader().getSrcAddr());
					udpBuilder.setCorrectChecksumAtBuild(true);

					ipBuilder.setPayloadBuilder(udpBuilder);
				}
				ipBuilder.setCorrectChecksumAtBuild(true);
				ipBuilder.setCorrectLengthAtBuild(true);

				PacketContext.EthernetPacketBuilder builder = ctx.newBuilder();
				builder.setSrcAddr(ServiceRegistry.this.localMac);

				builder.setDstAddr(remoteMac);

				builder.setPayloadBuilder(ipBuilder);
				PacketContext packet = builder.build();
				try {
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
		public void gotPacket(OutgoingFrame frame) {
			if (frame.hasLayer(IpLayer.class)) {
				
				IpLayer ipLayer = frame.getLayer(IpLayer.class);

				
				TcpLayer tcpLayer = null;
				UdpLayer udpLayer = null;
				FlowKey flowKey;
				if (ipLayer.getHeader().getProtocol().equals(IpNumber.ICMPV4)) {
					flowKey = new FlowKey((Byte) ipLayer.getHeader().getProtocol().getValue(),
							ipLayer.getHeader().getDstAddr(), 0, 0);
				} else {
					short srcPort = 0;
					short dstPort = 0;
					boolean isFragmented = true;
					if (!ipLayer.getHeader().isMoreFragments() && ipLayer.getHeader().getFragmentOffset() <= 0) {
						isFragmented = false;
					}
					if (ipLayer.getHeader().getProtocol().equals(IpNumber.UDP)) {
						if (isFragmented) {
							// 暂时不支持UDP分片
							System.out.println("Got UDP Fragment");
							return;
						}
						udpLayer = frame.getLayer(UdpLayer.class);
						srcPort = (Short) udpLayer.getHeader().getDstPort().getValue();
						dstPort = (Short) udpLayer.getHeader().getSrcPort().getValue();
					} else if (ipLayer.getHeader().getProtocol().equals(IpNumber.TCP)) {
						if (isFragmented) {
							System.out.println("Got UDP Fragment");
						}
						tcpLayer = frame.getLayer(TcpLayer.class);
						srcPort = (Short) tcpLayer.getHeader().getDstPort().getValue();
						dstPort = (Short) tcpLayer.getHeader().getSrcPort().getValue();
					} else {
						logger.warn("unsupport protocol:" + ipLayer.getHeader().getProtocol());
						return;
					}

					flowKey = new FlowKey((Byte) ipLayer.getHeader().getProtocol().getValue(),
							ipLayer.getHeader().getDstAddr(), srcPort, dstPort);
				}

				NatEntry entry = NatEntry.lookup(flowKey);
				if (entry == null) {
					return;
				}

				if (tcpLayer != null) {
					if (tcpLayer.getHeader().isFin() || tcpLayer.getHeader().isRst()) {
						entry.setEstablished(false);
					}
				}

				PacketContext ctx = frame.getLayer(PacketContext.class);
				IpLayer.IpV4PacketBuilder ipBuilder = ipLayer.getBuilder();
				ipBuilder.setDstAddr((Inet4Address) entry.getAddress());
				
				ipBuilder.setCorrectChecksumAtBuild(true);
				ipBuilder.setCorrectLengthAtBuild(true);

				if (tcpLayer != null) {
					TcpLayer.TcpPacketBuilder tcpBuilder = tcpLayer.getBuilder();
					tcpBuilder.setSrcAddr(ipLayer.getHeader().getDstAddr());
					tcpBuilder.setDstAddr(entry.getAddress());
					tcpBuilder.setCorrectChecksumAtBuild(true);
					ipBuilder.setPayloadBuilder(tcpBuilder);
				}
				if (udpLayer != null) {
					UdpLayer.UdpPacketBuilder udpBuilder = udpLayer.getBuilder();
					udpBuilder.setSrcAddr(ipLayer.getHeader().getDstAddr());
					udpBuilder.setDstAddr(entry.getAddress());
					udpBuilder.setCorrectChecksumAtBuild(true);
					ipBuilder.setPayloadBuilder(udpBuilder);
				}
				
				

				PacketContext.EthernetPacketBuilder builder = ctx.newBuilder().setDstAddr(entry.getMac());
				builder.setPayloadBuilder(ipBuilder);
				PacketContext packet = builder.build();

				try {
					if(packet.getLength()>1447){
						System.out.println(packet.getLength());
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
				publicCapture.loop(0, new PublicPacketListener());
			} catch (Exception e) {
				logger.error(e,e);
			}
		}
	}

}
