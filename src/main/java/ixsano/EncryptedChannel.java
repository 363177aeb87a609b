/*
 * Adds AES-GCM encryption to any PacketChannel. send encrypts the payload under a fresh random IV
 * and passes it to the wrapped channel. receive loops on the wrapped channel until a datagram
 * authenticates, then copies its plaintext and sender into the caller's packet. connect, close and
 * getLocalPort pass straight through, and every instance shares the one key derived at class load.
 */
package ixsano;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

import app.log.LogConfig;

/**
 * Wraps a {@link PacketChannel} and encrypts each datagram: AES-128/GCM with a fixed key of
 * this project; a datagram is IV(12) + ciphertext + tag(16). A received datagram that does
 * not decrypt is dropped (logged) and the next one is awaited.
 */
public class EncryptedChannel implements PacketChannel {

	private static Logger logger = LogConfig.getLogger(EncryptedChannel.class);

	/** the project key of the encrypted datagram channel (jalrero, load balancer) */
	private static final String CHANNEL_KEY = "VPN-X/ixsano.EncryptedChannel/2024/q3Vt8mZ1xK";

	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;

	/**
	 * Built once in the static initializer, so a failure in deriveKey surfaces as an
	 * ExceptionInInitializerError the first time the class is used.
	 */
	private static final SecretKeySpec key = new SecretKeySpec(deriveKey(), "AES");

	private final PacketChannel channel;
	private final SecureRandom random = new SecureRandom();

	public EncryptedChannel(PacketChannel channel) {
		this.channel = channel;
	}

	private static byte[] deriveKey() {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			// Keeping the first 16 bytes of the SHA-256 digest gives a 128-bit AES key.
			return Arrays.copyOf(md.digest(CHANNEL_KEY.getBytes(StandardCharsets.UTF_8)), 16);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public void send(DatagramPacket packet) throws IOException {
		try {
			byte[] iv = new byte[IV_LENGTH];
			random.nextBytes(iv);
			Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
			// The output begins as the IV padded with zeros to the full length, and doFinal writes
			// ciphertext plus tag after it; e.g. a 100-byte payload gives 12 + 116 = 128 bytes.
			byte[] out = Arrays.copyOf(iv, IV_LENGTH + c.getOutputSize(packet.getLength()));
			c.doFinal(packet.getData(), packet.getOffset(), packet.getLength(), out, IV_LENGTH);
			channel.send(new DatagramPacket(out, out.length, packet.getAddress(), packet.getPort()));
		} catch (GeneralSecurityException e) {
			throw new IOException("Can't encrypt the datagram: " + e, e);
		}
	}

	public void receive(DatagramPacket packet) throws IOException {
		// A 65536-byte buffer holds any UDP datagram, so the ciphertext is not cut short, which
		// would make the tag check fail.
		byte[] buf = new byte[65536];
		while (true) {
			DatagramPacket in = new DatagramPacket(buf, buf.length);
			channel.receive(in);
			byte[] plain = decrypt(in);
			if (plain == null) {
				logger.warn("Dropped a datagram that can't be decrypted from " + in.getAddress() + "/" + in.getPort());
				continue;
			}
			// Plaintext that does not fit the caller's buffer is cut off without error, and the
			// packet length then reports only what was copied.
			int length = Math.min(plain.length, packet.getData().length - packet.getOffset());
			System.arraycopy(plain, 0, packet.getData(), packet.getOffset(), length);
			packet.setLength(length);
			packet.setAddress(in.getAddress());
			packet.setPort(in.getPort());
			return;
		}
	}

	private byte[] decrypt(DatagramPacket in) {
		// A datagram shorter than the IV plus the 16-byte tag can't be valid, so it is rejected
		// before a cipher is built.
		if (in.getLength() < IV_LENGTH + TAG_BITS / 8)
			return null;
		try {
			Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
			c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, in.getData(), in.getOffset(), IV_LENGTH));
			return c.doFinal(in.getData(), in.getOffset() + IV_LENGTH, in.getLength() - IV_LENGTH);
		} catch (GeneralSecurityException e) {
			return null;
		}
	}

	public void connect(InetAddress address, int port) throws IOException {
		channel.connect(address, port);
	}

	public void close() {
		channel.close();
	}

	public int getLocalPort() {
		return channel.getLocalPort();
	}
}
