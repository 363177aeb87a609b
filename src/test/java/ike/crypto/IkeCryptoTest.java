package ike.crypto;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.agreement.DHStandardGroups;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.elviro.common.AppConfig;

import app.l2tp.L2tpTunnelContext;

/**
 * An RFC 2409 initiator (JCE DH group 2, HMAC-SHA1, AES-256-CBC, PSK) against the responder that
 * IkeCrypto.initialize() starts on UDP 500 and 4500 (binding them needs root, as CI runs).
 */
class IkeCryptoTest {
	static final String PSK = "s3cret-psk";
	static final InetAddress LOCAL = InetAddress.getLoopbackAddress();
	/**
	 * This is the 1024-bit MODP group 2, which is why unsigned() pads public values to 128 bytes.
	 */
	static final BigInteger P = DHStandardGroups.rfc2409_1024.getP(), G = BigInteger.TWO;

	@BeforeAll
	static void startResponder() {
		AppConfig.getInstance().setBindAddress(LOCAL);
		AppConfig.getInstance().setPresharedKey(PSK);
		IkeCrypto.initialize();
	}

	@Test
	void mainAndQuickModeDeriveTheSameEspKeys() throws Exception {
		try (Initiator i = new Initiator(PSK)) {
			i.mainMode1to5();
			i.mainMode6();
			i.quickMode();
			PeerKey responder = null;
			// The responder installs its ESP keys after QM3 arrives, so this polls for up to 3 s.
			for (int n = 0; n < 60 && (responder == null || responder.getEspKeyInitiator() == null); n++) {
				Thread.sleep(50);
				IkeSa sa = IkeSa.findByInitiatorTag(i.spiR);
				responder = sa == null ? null : sa.getPeerKey();
			}
			assertNotNull(responder);
			// Traffic from the initiator goes to the responder's SPI, so the responder's initiator
			// key is the KEYMAT derived with spiR.
			assertArrayEquals(i.keymat(i.spiR), responder.getEspKeyInitiator());
			assertArrayEquals(i.keymat(i.spiI), responder.getEspKeyResponder());
		}
	}

	@Test
	void l2tpInsideEspGetsItsReplyInEsp() throws Exception {
		try (Initiator i = new Initiator(PSK)) {
			i.mainMode1to5();
			i.mainMode6();
			i.quickMode();
			// SCCRQ: message type 1, protocol version 1.0, host name, assigned tunnel 7
			byte[] avps = cat(avp(0, 0, 1), avp(2, 1, 0), avp(7, 'p', 'e', 'e', 'r'), avp(9, 0, 7));
			// L2TP header: 0xc8 sets the T, L and S bits and 2 is the version. The length covers
			// the 12-byte header plus the AVPs. Tunnel, session, Ns and Nr are all 0.
			i.sendEsp(cat(new byte[] { (byte) 0xc8, 2, 0, (byte) (12 + avps.length) }, new byte[8], avps));
			byte[] sccrp = i.receiveEsp();
			assertEquals(0xc802, ((sccrp[0] & 0xff) << 8) | sccrp[1]);
			// This is the low byte of the tunnel ID: the reply must be addressed to the assigned
			// tunnel 7.
			assertEquals(7, sccrp[5]);
			// The first AVP starts at 12, after its 6-byte header. Byte 19 is the low byte of the
			// message type, and 2 means SCCRP.
			assertEquals(2, sccrp[19]);
			// what the heartbeat does after 120 s without traffic
			L2tpTunnelContext.close(L2tpTunnelContext.findByTunnel(IkeSa.findByInitiatorTag(i.spiR)));
		}
	}

	@Test
	void wrongPresharedKeyFailsAtMm5() throws Exception {
		try (Initiator i = new Initiator("not-the-key")) {
			i.mainMode1to5();
			// With a different key the responder cannot verify MM5 and sends nothing. The receive
			// times out after 2 s, and no SA is recorded.
			assertThrows(SocketTimeoutException.class, i::receive);
			assertNull(IkeSa.findByInitiatorSpi(i.ckyI));
		}
	}

	static class Initiator implements Closeable {
		final DatagramSocket socket = new DatagramSocket(0, LOCAL);
		final byte[] ckyI = random(8), ni = random(20), niQ = random(20), spiI = random(4);
		final String psk;
		byte[] ckyR = new byte[8], gxi, gxr, saiB, skeyid, skeyidD, skeyidA, key, iv, nrQ, spiR;

		Initiator(String psk) throws IOException {
			this.psk = psk;
			socket.setSoTimeout(2000);
		}

		void mainMode1to5() throws Exception {
			// MM1: one proposal, one transform: AES-256, SHA1, pre-shared key, group 2
			byte[] attrs = cat(tv(1, 7), tv(14, 256), tv(2, 2), tv(3, 1), tv(4, 2), tv(11, 1), tv(12, 28800));
			byte[] transform = payload(0, cat(new byte[] { 1, 1, 0, 0 }, attrs));
			// saiB is the SA body without its generic header (DOI 1, situation 1). HASH_I and
			// HASH_R hash these exact bytes.
			saiB = cat(new byte[] { 0, 0, 0, 1, 0, 0, 0, 1 }, payload(0, cat(new byte[] { 1, 1, 0, 1 }, transform)));
			send(500, message(1, 2, 0, 0, payload(0, saiB)));
			byte[] mm2 = receive();
			// The responder cookie sits at bytes 8..16. It must be stored before message() builds
			// any later header.
			ckyR = Arrays.copyOfRange(mm2, 8, 16);
			assertNotNull(open(mm2).get(1));

			// MM3: KE, Ni, NAT-D of the responder and of this side
			KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
			generator.initialize(new DHParameterSpec(P, G));
			KeyPair dh = generator.generateKeyPair();
			gxi = unsigned(((DHPublicKey) dh.getPublic()).getY());
			send(500, message(4, 2, 0, 0, cat(payload(10, gxi), payload(20, ni), payload(20, natD(500)),
					payload(0, natD(socket.getLocalPort())))));
			Map<Integer, byte[]> mm4 = open(receive());
			gxr = body(mm4.get(4));
			byte[] nr = body(mm4.get(10));
			KeyAgreement agreement = KeyAgreement.getInstance("DH");
			agreement.init(dh.getPrivate());
			agreement.doPhase(KeyFactory.getInstance("DH").generatePublic(new DHPublicKeySpec(new BigInteger(1, gxr), P, G)), true);
			byte[] gxy = agreement.generateSecret();
			// For pre-shared keys, SKEYID = prf(PSK, Ni_b | Nr_b).
			skeyid = prf(psk.getBytes(), ni, nr);
			skeyidD = prf(skeyid, gxy, ckyI, ckyR, new byte[] { 0 });
			skeyidA = prf(skeyid, skeyidD, gxy, ckyI, ckyR, new byte[] { 1 });
			byte[] skeyidE = prf(skeyid, skeyidA, gxy, ckyI, ckyR, new byte[] { 2 });
			byte[] k1 = prf(skeyidE, new byte[] { 0 });
			// SHA-1 gives 20 bytes and AES-256 needs 32. So K1 = prf(SKEYID_e, 0) and K2 =
			// prf(SKEYID_e, K1) are joined and cut to 32.
			key = Arrays.copyOf(cat(k1, prf(skeyidE, k1)), 32);
			// The phase 1 IV is SHA-1(g^xi | g^xr) cut to the 16-byte AES block.
			iv = Arrays.copyOf(sha1(gxi, gxr), 16);

			// MM5 (encrypted, NAT-T port): IDii, HASH_I
			byte[] idii = { 1, 17, 1, (byte) 0xf4, 127, 0, 0, 1 };
			byte[] hashI = prf(skeyid, gxi, gxr, ckyI, ckyR, saiB, idii);
			send(4500, message(5, 2, 1, 0, aes(Cipher.ENCRYPT_MODE, cat(payload(8, idii), payload(0, hashI)))));
		}

		void mainMode6() throws Exception {
			Map<Integer, byte[]> mm6 = open(receive());
			// HASH_R swaps the order of the DH values and cookies relative to HASH_I.
			assertArrayEquals(prf(skeyid, gxr, gxi, ckyR, ckyI, saiB, body(mm6.get(5))), body(mm6.get(8)));
		}

		void quickMode() throws Exception {
			int messageId = 0x2a3b4c5d;
			byte[] m = int4(messageId);
			// Decrypting MM6 left iv at the last phase 1 cipher block. mainMode6 must therefore
			// run first, or this phase 2 IV is wrong.
			iv = Arrays.copyOf(sha1(iv, m), 16);
			// QM1: HASH(1), SA (ESP AES-256, HMAC-SHA1, UDP-Transport, our SPI), Ni
			byte[] attrs = cat(tv(1, 1), tv(2, 3600), tv(4, 4), tv(5, 2), tv(6, 256));
			// Proposal 1 is protocol 3 (ESP) with a 4-byte SPI and one transform. Transform 1 has
			// ID 12.
			byte[] proposal = payload(0, cat(new byte[] { 1, 3, 4, 1 }, spiI, payload(0, cat(new byte[] { 1, 12, 0, 0 }, attrs))));
			byte[] rest = cat(payload(10, cat(new byte[] { 0, 0, 0, 1, 0, 0, 0, 1 }, proposal)), payload(0, niQ));
			send(4500, message(8, 32, 1, messageId, aes(Cipher.ENCRYPT_MODE, cat(payload(1, prf(skeyidA, m, rest)), rest))));

			// QM2: HASH(2) = prf(SKEYID_a, M-ID | Ni_b | SA | Nr), the responder's SPI
			Map<Integer, byte[]> qm2 = open(receive());
			nrQ = body(qm2.get(10));
			// The SPI starts at 20: the 4-byte payload header, 8 bytes of DOI and situation, the
			// 4-byte proposal header, then 4 proposal fields.
			spiR = Arrays.copyOfRange(qm2.get(1), 20, 24);
			assertArrayEquals(prf(skeyidA, m, niQ, qm2.get(1), qm2.get(10)), body(qm2.get(8)));

			// QM3: HASH(3) = prf(SKEYID_a, 0 | M-ID | Ni_b | Nr_b)
			send(4500, message(8, 32, 1, messageId, aes(Cipher.ENCRYPT_MODE, payload(0, prf(skeyidA, new byte[] { 0 }, m, niQ, nrQ)))));
		}

		/** KEYMAT = prf(SKEYID_d, [K(n-1) |] 3 | SPI | Ni_b | Nr_b), AES-256 key + HMAC-SHA1 key */
		byte[] keymat(byte[] spi) throws GeneralSecurityException {
			byte[] k = new byte[0], block = new byte[0];
			// 52 bytes = 32 for the AES key + 20 for the HMAC-SHA1 key. The first block has no
			// previous K, and three 20-byte blocks give 60 bytes.
			while (k.length < 52) {
				block = prf(skeyidD, block, new byte[] { 3 }, spi, niQ, nrQ);
				k = cat(k, block);
			}
			return Arrays.copyOf(k, 52);
		}

		/** ESP in UDP to the responder's SPI: the inner UDP datagram 1701 -> 1701, AES-256-CBC, HMAC-SHA1-96 */
		void sendEsp(byte[] l2tp) throws Exception {
			byte[] k = keymat(spiR), ivE = random(16);
			// This is the inner UDP header: port 1701 (0x06a5) to 1701, the length including these
			// 8 bytes, and checksum 0.
			byte[] plain = cat(new byte[] { 6, (byte) 0xa5, 6, (byte) 0xa5, 0, (byte) (8 + l2tp.length), 0, 0 }, l2tp);
			// This pads plain + pad + 2 trailer bytes to a multiple of 16. For 40 bytes, 41 % 16 =
			// 9, so pad = 6 and the total is 48.
			int pad = 15 - (plain.length + 1) % 16;
			byte[] esp = cat(spiR, int4(1), ivE, cbc(Cipher.ENCRYPT_MODE, k, ivE, cat(plain, new byte[pad], new byte[] { (byte) pad, 17 })));
			// The ICV covers SPI, sequence, IV and ciphertext, keyed with KEYMAT bytes 32..52, and
			// is truncated to 96 bits.
			esp = cat(esp, Arrays.copyOf(prf(Arrays.copyOfRange(k, 32, 52), esp), 12));
			socket.send(new DatagramPacket(esp, esp.length, LOCAL, 4500));
		}

		/** the payload of the inner UDP datagram from port 1701 of the next ESP packet, its SPI and ICV checked */
		byte[] receiveEsp() throws Exception {
			DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
			socket.receive(packet);
			byte[] esp = Arrays.copyOf(packet.getData(), packet.getLength()), k = keymat(spiI);
			int n = esp.length - 12;
			assertArrayEquals(spiI, Arrays.copyOf(esp, 4));
			assertArrayEquals(Arrays.copyOf(prf(Arrays.copyOfRange(k, 32, 52), Arrays.copyOf(esp, n)), 12), Arrays.copyOfRange(esp, n, esp.length));
			// Layout: SPI 0..4, sequence 4..8, IV 8..24, then ciphertext up to the ICV.
			byte[] plain = cbc(Cipher.DECRYPT_MODE, k, Arrays.copyOfRange(esp, 8, 24), Arrays.copyOfRange(esp, 24, n));
			assertEquals(1701, ((plain[0] & 0xff) << 8) | (plain[1] & 0xff));
			// The UDP length includes its 8-byte header, so it is also the end index. This drops
			// the ESP padding and trailer.
			return Arrays.copyOfRange(plain, 8, ((plain[4] & 0xff) << 8) | (plain[5] & 0xff));
		}

		byte[] message(int next, int exchange, int flags, int messageId, byte[] body) {
			return cat(ckyI, ckyR, new byte[] { (byte) next, 0x10, (byte) exchange, (byte) flags }, int4(messageId),
					int4(28 + body.length), body);
		}

		/** the payloads of a message by type (first of each), decrypted when the E flag is set */
		Map<Integer, byte[]> open(byte[] message) throws GeneralSecurityException {
			byte[] body = Arrays.copyOfRange(message, 28, message.length);
			// Header byte 19 holds the flags, and bit 0 marks an encrypted body.
			if ((message[19] & 1) != 0)
				body = aes(Cipher.DECRYPT_MODE, body);
			Map<Integer, byte[]> payloads = new LinkedHashMap<>();
			// The chain starts at the header's next-payload byte 16 and follows each payload's
			// next field to 0. That stops before any zero padding left by decryption.
			for (int type = message[16], o = 0; type != 0; ) {
				int length = ((body[o + 2] & 0xff) << 8) | (body[o + 3] & 0xff);
				payloads.putIfAbsent(type, Arrays.copyOfRange(body, o, o + length));
				type = body[o];
				o += length;
			}
			return payloads;
		}

		/** CBC with the running IV: the next IV is the last cipher block */
		byte[] aes(int mode, byte[] data) throws GeneralSecurityException {
			// NoPadding needs whole blocks, so the data is zero-filled up to a multiple of 16.
			data = Arrays.copyOf(data, (data.length + 15) / 16 * 16);
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			byte[] out = cipher.doFinal(data);
			byte[] cipherText = mode == Cipher.ENCRYPT_MODE ? out : data;
			iv = Arrays.copyOfRange(cipherText, cipherText.length - 16, cipherText.length);
			return out;
		}

		byte[] natD(int port) throws GeneralSecurityException {
			return sha1(ckyI, ckyR, LOCAL.getAddress(), new byte[] { (byte) (port >> 8), (byte) port });
		}

		void send(int port, byte[] message) throws IOException {
			// On port 4500, IKE messages carry a 4-byte zero non-ESP marker. ESP packets start
			// with their SPI instead.
			byte[] data = port == 4500 ? cat(new byte[4], message) : message;
			socket.send(new DatagramPacket(data, data.length, LOCAL, port));
		}

		byte[] receive() throws IOException {
			DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
			socket.receive(packet);
			return Arrays.copyOfRange(packet.getData(), packet.getPort() == 4500 ? 4 : 0, packet.getLength());
		}

		public void close() {
			socket.close();
		}
	}

	static byte[] payload(int next, byte[] body) {
		int length = body.length + 4;
		return cat(new byte[] { (byte) next, 0, (byte) (length >> 8), (byte) length }, body);
	}

	/** an L2TP AVP (M bit set) */
	static byte[] avp(int type, int... value) {
		byte[] v = new byte[value.length];
		for (int n = 0; n < v.length; n++)
			v[n] = (byte) value[n];
		// The M bit is 0x80, the length is 6 + value, and vendor ID is 0. The length fits in the
		// low byte only for values under 250 bytes.
		return cat(new byte[] { (byte) 0x80, (byte) (6 + v.length), 0, 0, 0, (byte) type }, v);
	}

	static byte[] cbc(int mode, byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		// The key is cut to 32 so the 52-byte KEYMAT can be passed whole.
		cipher.init(mode, new SecretKeySpec(Arrays.copyOf(key, 32), "AES"), new IvParameterSpec(iv));
		return cipher.doFinal(data);
	}

	static byte[] body(byte[] payload) {
		return Arrays.copyOfRange(payload, 4, payload.length);
	}

	static byte[] tv(int type, int value) {
		return new byte[] { (byte) 0x80, (byte) type, (byte) (value >> 8), (byte) value };
	}

	static byte[] int4(int v) {
		return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
	}

	static byte[] unsigned(BigInteger y) {
		// toByteArray may add a sign byte or return fewer bytes. The value is right-aligned into a
		// fixed 128 bytes, as KE and the hashes expect.
		byte[] b = y.toByteArray(), r = new byte[128];
		int n = Math.min(b.length, 128);
		System.arraycopy(b, b.length - n, r, 128 - n, n);
		return r;
	}

	static byte[] random(int n) {
		byte[] b = new byte[n];
		new SecureRandom().nextBytes(b);
		return b;
	}

	static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			out.writeBytes(p);
		return out.toByteArray();
	}

	static byte[] prf(byte[] key, byte[]... parts) throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key, "HmacSHA1"));
		for (byte[] p : parts)
			mac.update(p);
		return mac.doFinal();
	}

	static byte[] sha1(byte[]... parts) throws GeneralSecurityException {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		for (byte[] p : parts)
			md.update(p);
		return md.digest();
	}
}
