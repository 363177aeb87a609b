/*
 * Holds one IKE session's Diffie-Hellman state and its chain of derived keys, and runs the block
 * encryption and truncated HMAC that use those keys. A caller sets the DH group and calls
 * initialize to make the local key pair. It then supplies the remote public value, both nonces and
 * the pre-shared key, and calls deriveKeys. deriveKeys chains HMAC-SHA1 steps from SKEYID through
 * SKEYID_d, SKEYID_a and SKEYID_e into the cipher key and the starting IVs. deriveEspKeys later
 * expands SKEYID_d into per-direction ESP cipher and integrity keys. The encrypt and decrypt paths
 * overwrite the shared IV arrays after every call, so their calls must follow message order.
 */
package ike.crypto;

import ike.payloads.DhGroupConstants;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHKey;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

import app.log.LogConfig;

import com.elviro.common.ByteUtil;

import vpn.ipsec.IkeConstants;


import org.apache.log4j.Logger;

/**
 * Holds the Diffie-Hellman parameters and the keys derived for an IKE
 * session.
 */
public class PeerKey implements Cloneable {
	private static Logger logger = LogConfig.getLogger(PeerKey.class);
	/**
	 * The generator for the Diffie-Hellman Group 2 and 14.
	 */
	public static BigInteger generator = new BigInteger("2");

	/**
	 * The modulus for the Diffie-Hellman Group 2.
	 */
	public static BigInteger modulusGroup2 = toPositiveBigInteger(DhGroupConstants.GROUP2_MODULUS);

	/**
	 * The modulus for the Diffie-Hellman Group 14.
	 */
	public static BigInteger modulusGroup14 = toPositiveBigInteger(DhGroupConstants.GROUP14_MODULUS);

	/**
	 * Every PRF step uses this algorithm, and each output is 20 bytes long, which is why the key
	 * material and ESP splits copy 20-byte pieces.
	 */
	public static final String HMAC_ALGORITHM = "HmacSHA1";

	/**
	 * Parameters of the DH agreement
	 */
	private byte dhGroup;
	private KeyPairGenerator keyPairGenerator;
	/**
	 * Only generateDhKeyPair sets this. setRemotePublicKeyBytes, setLocalPublicKeyBytes and
	 * setPrivateKey all build keys against it, so initialize must run before any of them.
	 */
	private DHParameterSpec dhParams;
	private DHPublicKey localPublicKey;
	private byte[] localPublicKeyBytes;
	private DHPublicKey remotePublicKey;
	private byte[] remotePublicKeyBytes;
	private DHPrivateKey privateKey;
	private KeyPair keyPair;

	/**
	 * Supplies the SPIs, ESP tags and payload bytes used in the hashes. It stays null after the
	 * no-argument constructor until setIkeSession is called.
	 */
	private IkeSa ikeSession;

	/**
	 * Negotiated security association parameters
	 */
	private byte cryptionType; // Current cryptionType
	/**
	 * Picks the cipher for the decryptor in getCipher. cryptionType separately picks the
	 * encryptor, the key material length and the IV length.
	 */
	private byte defaultCryptionType = IkeConstants.OAKLEY_AES_CBC;
	/**
	 * Counted in bytes. deriveEspKeys takes this many cipher key bytes from each expanded key, and
	 * the AES decryptor is built with it.
	 */
	private int cipherKeySize = 32;
	private int blockSize = 16;
	private PeerKey counterpart; // Another peer key linked to this one

	/**
	 * Both nonces key SKEYID and must be set before deriveKeys.
	 */
	private byte[] initiatorNonce;
	private byte[] responderNonce;
	private byte[] quickModeNonce;
	private String preSharedKey;

	/**
	 * Derived keys for the security association
	 */
	private byte[] sharedSecret;
	/**
	 * HMAC-SHA1 over the nonces, keyed with the pre-shared key, 20 bytes long. SKEYID_d, SKEYID_a
	 * and SKEYID_e below each use it as their HMAC key.
	 */
	private byte[] skeyId;
	private byte[] skeyIdD;
	private byte[] skeyIdA;
	private byte[] skeyIdE;

	/** Integrity key for ESP packets */
	private byte[] hashKeyInitiator;
	/** Integrity key for ESP packets */
	private byte[] hashKeyResponder;

	/**
	 * Key and IV used to encrypt/decrypt
	 */
	/** Key used to encrypt */
	private byte[] keyMaterial;
	/**
	 * Starts at 16 and is reset by deriveIvs to 8 for 3DES. The chaining copies and crypt's
	 * padding unit both use it.
	 */
	private int ivLength = 16;
	/** IVs used before the phase 2 IVs are initialized */
	private byte[] encryptionIv;
	/**
	 * Holds the phase-1 IV before computeIv2 runs. computeIv2 and computeIvForIndex also hash it
	 * as their seed.
	 */
	private byte[] decryptionIv;
	/**
	 * IV used to encrypt/decrypt the IKE message (phase 2).
	 */
	private byte[] currentEncryptionIv;

	private byte[] currentDecryptionIv;
	/**
	 * While true, cryptWithIv, decrypt and decryptWithIv use the current* arrays instead of
	 * encryptionIv and decryptionIv. Once computeIv2 sets it, computeIv2 does nothing more until
	 * setIvInitialized(false).
	 */
	private boolean ivInitialized = false;
	/**
	 * Keys used to encrypt/decrypt the ESP messages
	 */
	private byte[] espKeyInitiator;
	private byte[] espKeyResponder;
	private byte[] espDecryptionKeyInitiator;
	private byte[] espDecryptionKeyResponder;
	/**
	 * HASH(3) value.
	 */
	private byte[] hash3;
	/**
	 * Block ciphers used to encrypt/decrypt the IKE messages.
	 */
	private BlockCipher encryptor = null;
	/**
	 * Each cipher is built once by getCipher and then reused, so a later change to cryptionType or
	 * defaultCryptionType does not replace it.
	 */
	private BlockCipher decryptor = null;
	/**
	 * Set only by deriveKeyMaterial: 32 for AES, 24 for 3DES.
	 */
	private int keyLength = 0;

	/**
	 * Cached keys and Macs for the ESP integrity checks
	 */

	/**
	 * HMAC cache used when checking with the responder hash key.
	 */
	private Mac initiatorMac = null;
	/**
	 * Holds a copy of the key bytes the cached Mac was keyed with. computeHmac12 compares against
	 * this copy to decide whether to reuse the Mac.
	 */
	private byte[] initiatorCachedKeyBytes = null;
	private SecretKey initiatorCachedKey = null;
	/*
	 * HMAC cache used when checking with the initiator hash key.
	 */
	private Mac responderMac = null;
	private byte[] responderCachedKeyBytes = null;
	private SecretKey responderCachedKey = null;

	/**
	 * Construct a PeerKey object
	 */
	public PeerKey(IkeSa ike) {
		// ike is dereferenced only when debug logging is on; the assignment below always runs.
		if (logger.isDebugEnabled())
			logger.debug("Init key for ikeSession:" + ByteUtil.toHex(ike.getInitiatorSpi()));
		this.ikeSession = ike;
	}

	/**
	 * ikeSession stays null, so setIkeSession is needed before any method that reads SPIs or tags.
	 */
	public PeerKey() {
	}

	/**
	 * Generate ephemeral Diffie-Hellman parameters
	 */
	public void initialize() {
		// dhGroup must already be set, because generateDhKeyPair chooses the modulus from it.
		generateDhKeyPair();
	}

	/**
	 * super.clone copies fields shallowly, so the copy shares every array, key, cached Mac and
	 * cipher with the original. Cloneable is implemented, so the catch branch is not expected to
	 * return null.
	 */
	public Object clone() {
		PeerKey obj = null;
		try {
			obj = (PeerKey) super.clone();
		} catch (CloneNotSupportedException e) {
			logger.error(e, e);
		}
		return obj;
	}

	/**
	 * To generate a random array of byte.
	 * 
	 * @param numRandomBytes
	 *            the number of random bytes
	 * @return an array containing {@code numRandomBytes} bytes
	 */
	public byte[] generateRandomBytes(int numRandomBytes) {
		// A new SecureRandom is made on each call. Zero gives an empty array and a negative count
		// throws NegativeArraySizeException.
		final Random random = new SecureRandom();
		byte[] randomBytes = new byte[numRandomBytes];
		random.nextBytes(randomBytes);
		return randomBytes;
	}

	/**
	 * To derive shared secrets and keying materials
	 */
	public void deriveKeys() {
		// Order matters: SKEYID_d needs SKEYID and the shared secret, A needs D, E needs A, the
		// key material needs E, and the IVs need both public key byte arrays. Each step logs its
		// own failure and leaves its field unset, so a failure shows up later as an error in the
		// next step.
		computeSkeyId();
		computeSharedSecret();
		computeSkeyIdD();
		computeSkeyIdA();
		computeSkeyIdE();
		deriveKeyMaterial();
		deriveIvs();

		logSessionDetails();
	}

	/**
	 * Writes only when debug logging is enabled, even though some lines go to info.
	 */
	private void logSessionDetails() {
		if (logger.isDebugEnabled()) {
			logger.info("icookie: " + ByteUtil.toHex(ikeSession.getInitiatorSpi(), ""));
			logger.info("rcookie: " + ByteUtil.toHex(ikeSession.getResponderSpi(), ""));

			logger.debug("String iCookie = \""+ByteUtil.toHex(ikeSession.getInitiatorSpi(),":")+"\";");
			logger.debug("String rCookie = \""+ByteUtil.toHex(ikeSession.getResponderSpi(),":")+"\";");
			logger.debug("String ipublick = \""+ByteUtil.toHex(this.getRemotePublicKeyBytes(),":")+"\";");
			logger.debug("String rpublickey = \""+ByteUtil.toHex(this.getLocalPublicKeyBytes(),":")+"\";");
			logger.debug("String nib = \""+ByteUtil.toHex(initiatorNonce,":")+"\";");
			logger.debug("String nrb = \""+ByteUtil.toHex(responderNonce,":")+"\";");

			if (encryptionIv != null)
				logger.debug("encryptionIV: " + ByteUtil.toHex(encryptionIv, ":"));
			if (decryptionIv != null)
				logger.debug("decryptionIV: " + ByteUtil.toHex(decryptionIv, ":"));
		}
	}

	/**
	 * Result is prf(pre-shared key, Ni | Nr). The key bytes come from String.getBytes in the
	 * platform default charset. A null key or nonce is caught, logged and leaves skeyId as it was.
	 */
	public void computeSkeyId() {
		Mac mac = null;
		try {
			SecretKey secret = new SecretKeySpec(preSharedKey.getBytes(), HMAC_ALGORITHM);
			mac = Mac.getInstance(secret.getAlgorithm());
			mac.init(secret);
			mac.update(initiatorNonce);
			mac.update(responderNonce);
			skeyId = mac.doFinal();
		} catch (Exception e) {
			logger.error(e, e);
		}
	}

	/**
	 * Result is prf(SKEYID, g^xy | CKY-I | CKY-R | 0). The trailing byte 0, 1 or 2 is what
	 * separates this value from SKEYID_a and SKEYID_e.
	 */
	public void computeSkeyIdD() {
		Mac mac = null;
		try {
			SecretKey secret = new SecretKeySpec(skeyId, HMAC_ALGORITHM);
			mac = Mac.getInstance(secret.getAlgorithm());
			mac.init(secret);
			mac.update(sharedSecret);
			mac.update(ikeSession.getInitiatorSpi());
			mac.update(ikeSession.getResponderSpi());
			mac.update((byte) 0x0);
			skeyIdD = mac.doFinal();
		} catch (Exception e) {
			logger.error(e, e);
		}
	}

	/**
	 * Result is prf(SKEYID, SKEYID_d | g^xy | CKY-I | CKY-R | 1), so computeSkeyIdD must have run
	 * first.
	 */
	public void computeSkeyIdA() {
		Mac mac = null;
		try {
			SecretKey secret = new SecretKeySpec(skeyId, HMAC_ALGORITHM);
			mac = Mac.getInstance(secret.getAlgorithm());
			mac.init(secret);
			mac.update(skeyIdD);
			mac.update(sharedSecret);
			mac.update(ikeSession.getInitiatorSpi());
			mac.update(ikeSession.getResponderSpi());
			mac.update((byte) 0x1);
			skeyIdA = mac.doFinal();
		} catch (Exception e) {
			logger.error(e, e);
		}
	}

	/**
	 * Result is prf(SKEYID, SKEYID_a | g^xy | CKY-I | CKY-R | 2), so computeSkeyIdA must have run
	 * first.
	 */
	public void computeSkeyIdE() {
		Mac mac = null;
		try {
			SecretKey secret = new SecretKeySpec(skeyId, HMAC_ALGORITHM);
			mac = Mac.getInstance(secret.getAlgorithm());
			mac.init(secret);
			mac.update(skeyIdA);
			mac.update(sharedSecret);
			mac.update(ikeSession.getInitiatorSpi());
			mac.update(ikeSession.getResponderSpi());
			mac.update((byte) 0x2);
			skeyIdE = mac.doFinal();
		} catch (Exception e) {
			logger.error(e, e);
		}
	}

	/**
	 * Stretches SKEYID_e by chaining: K1 = prf(SKEYID_e, 0) and K2 = prf(SKEYID_e, K1). AES takes
	 * all 20 bytes of K1 plus 12 of K2 for 32 bytes; 3DES takes 20 plus 4 for 24. Any other
	 * cryptionType leaves keyMaterial and keyLength unchanged.
	 */
	private void deriveKeyMaterial() {
		try {
			if (cryptionType == IkeConstants.OAKLEY_AES_CBC) {
				keyLength = 32;
				keyMaterial = new byte[keyLength];
				SecretKey secret = new SecretKeySpec(skeyIdE, HMAC_ALGORITHM);
				Mac mac = Mac.getInstance(secret.getAlgorithm());
				mac.init(secret);
				mac.update((byte) 0);
				byte[] first = mac.doFinal();
				System.arraycopy(first, 0, keyMaterial, 0, 20);

				// Re-initialising with the same key starts K2 from a fresh state that holds only
				// K1.
				mac.reset();
				mac.init(secret);
				mac.update(first);
				byte[] second = mac.doFinal();
				System.arraycopy(second, 0, keyMaterial, 20, 12);
			} else if (cryptionType == IkeConstants.OAKLEY_3DES_CBC) {
				keyLength = 24;
				keyMaterial = new byte[keyLength];
				SecretKey secret = new SecretKeySpec(skeyIdE, HMAC_ALGORITHM);
				Mac mac = Mac.getInstance(secret.getAlgorithm());
				mac.init(secret);
				mac.update((byte) 0);
				byte[] first = mac.doFinal();
				System.arraycopy(first, 0, keyMaterial, 0, 20);

				mac.reset();
				mac.init(secret);
				mac.update(first);
				byte[] second = mac.doFinal();
				System.arraycopy(second, 0, keyMaterial, 20, 4);
			}
		} catch (Exception e) {
			logger.error(e, e);
		}
	}

	/**
	 * The IV length follows the cipher: 16 for AES and for unknown types, 8 for 3DES. Both lengths
	 * fit inside the 20-byte SHA-1 digest that is copied from below.
	 */
	private void deriveIvs() {
		try {
			// iv = hash (remote public key, local public key)
			if (cryptionType == IkeConstants.OAKLEY_AES_CBC)
				ivLength = 16;
			else if (cryptionType == IkeConstants.OAKLEY_3DES_CBC)
				ivLength = 8;
			else
				ivLength = 16;

			// encryptionIv is only allocated here; nothing below writes into it.
			this.encryptionIv = new byte[ivLength];
			this.decryptionIv = new byte[ivLength];

			MessageDigest dgt = MessageDigest.getInstance("SHA1");
			dgt.update(remotePublicKeyBytes);
			dgt.update(localPublicKeyBytes);
			byte[] pre = dgt.digest();

			// decryptionIv becomes the first ivLength bytes of SHA-1(remote public value | local
			// public value). For AES that is bytes 0 to 15 of the 20-byte digest.
			decryptionIv = new byte[ivLength];
			System.arraycopy(pre, 0, decryptionIv, 0, ivLength);
		} catch (NoSuchAlgorithmException e) {
			logger.error(e, e);
		}
	}

	/**
	 * IV used to encrypt/decrypt the IKE message (phase 2). A hash of (d, m-id)
	 * is calculated for each message.
	 * 
	 * @param messageId
	 *            message ID
	 */
	public void computeIv2(int messageId) {
		// Runs at most once per initialisation. After the first call, later message IDs are
		// ignored until setIvInitialized(false) is called.
		if (ivInitialized)
			return;
		// currentEncryptionIv is allocated here but not filled. Only currentDecryptionIv gets the
		// hash.
		currentEncryptionIv = new byte[ivLength];
		currentDecryptionIv = new byte[ivLength];

		try {
			MessageDigest dgt = MessageDigest.getInstance("SHA1");
			dgt.update(getDecryptionIv());
			dgt.update(ByteUtil.toBytes(messageId));
			byte[] pre = dgt.digest();
			System.arraycopy(pre, 0, currentDecryptionIv, 0, ivLength);

			// Setting this switches every later encrypt and decrypt call over to the current*
			// arrays.
			ivInitialized = true;

			if (logger.isDebugEnabled())
				logger.debug("iv2: " + ByteUtil.toHex(currentDecryptionIv, ":"));

		} catch (NoSuchAlgorithmException e) {
			logger.error(e, e);
		}
	}
	/**
	 * IV used to encrypt/decrypt the IKE message (phase 2). A hash of (d, m-id)
	 * is calculated for each message.
	 * 
	 * @param messageId
	 *            message ID
	 */
	public byte[] computeIvForIndex(int messageId) {

		// Same hash as computeIv2, but it changes no field and can be called for any message ID.
		// It returns null only when the digest algorithm cannot be found.
		try {
			MessageDigest dgt = MessageDigest.getInstance("SHA1");
			dgt.update(getDecryptionIv());
			dgt.update(ByteUtil.toBytes(messageId));
			byte[] pre = dgt.digest();
			
			byte[] iv = new byte[ivLength];
			System.arraycopy(pre, 0, iv, 0, ivLength);

			if (logger.isDebugEnabled())
				logger.debug("iv2: " + ByteUtil.toHex(iv));
			
			return iv;
		} catch (NoSuchAlgorithmException e) {
			logger.error(e, e);
		}
		return null;
	}

	public void deriveEspKeys(byte[] nonceInit, byte[] nonceResp) {
		// Each direction is expanded to cipherKeySize + 20 bytes, which is 52 with the default 32.
		// skeyIdD and ikeSession must already be set.
		espKeyInitiator = prfExpand(getIkeSession().getInitiatorTag(), nonceInit, nonceResp, cipherKeySize + 20);
		espKeyResponder = prfExpand(getIkeSession().getResponderTag(), nonceInit, nonceResp, cipherKeySize + 20);

		// The first cipherKeySize bytes become the ESP cipher key. The 20 bytes after them become
		// the HMAC-SHA1 integrity key used by computeHmac12.
		espDecryptionKeyInitiator = ByteUtil.subBytes(espKeyInitiator, 0, cipherKeySize);
		espDecryptionKeyResponder = ByteUtil.subBytes(espKeyResponder, 0, cipherKeySize);
		hashKeyInitiator = ByteUtil.subBytes(espKeyInitiator, cipherKeySize, 20);
		hashKeyResponder = ByteUtil.subBytes(espKeyResponder, cipherKeySize, 20);

		if (logger.isDebugEnabled()) {
			logger.info("-------------------ESP key for initiator---------------------------------------");
			logger.info("spi: 0x" + ByteUtil.toHex(getIkeSession().getInitiatorTag(), ""));
			logger.info("----------------------------------------------------------");

			logger.info("-------------------ESP key for respond---------------------------------------");
			logger.info("spi: 0x" + ByteUtil.toHex(getIkeSession().getResponderTag(), ""));
			logger.info("----------------------------------------------------------");
		}
	}

	/*
	 * Expands prf(SKEYID_d, [previous block |] 3 | spi | data...) until the
	 * requested length is reached.
	 */
	private byte[] prfExpand(byte[] spi, byte[] nonceInit, byte[] nonceResp, int length) {
		// Builds K1 = prf(SKEYID_d, 3 | spi | Ni | Nr), then K(n+1) = prf(SKEYID_d, Kn | 3 | spi |
		// Ni | Nr), and concatenates them. For 52 bytes it takes three rounds (20, 40, then 60
		// bytes) and cuts the result to 52. It returns null on failure, so deriveEspKeys then
		// receives null.
		try {
			byte[] oldH = null;
			byte[] K = new byte[0];

			SecretKey secret = new SecretKeySpec(skeyIdD, HMAC_ALGORITHM);
			Mac mac = Mac.getInstance(secret.getAlgorithm());
			mac.init(secret);

			// Mac.doFinal resets the Mac but keeps its key, so each round starts clean without a
			// new init.
			while (true) {
				if (oldH != null)
					mac.update(oldH);
				mac.update((byte) 3);
				mac.update(spi);
				mac.update(nonceInit);
				mac.update(nonceResp);

				// Only the previous block is fed into the next round, not the whole accumulated K.
				byte[] tmpH = mac.doFinal();
				K = ByteUtil.concat(K, tmpH);
				if (K.length >= length) {
					break;
				}
				oldH = tmpH;
			}
			return ByteUtil.subBytes(K, 0, length);
		} catch (Exception e) {
			logger.error(e, e);
		}
		return null;
	}

	/**
	 * Uses the IKE key material and whichever encryption IV is active, as chosen by ivInitialized.
	 */
	public byte[] encrypt(byte[] data) {

		return cryptWithIv(true, getKeyMaterial(), data, true );
	}
	
	public byte[] cryptWithIv(boolean forEncryption, byte[] key, byte[] data, boolean withIV) {
		byte[] preIV   = ivInitialized? currentEncryptionIv:encryptionIv ;
		// After encrypting, the last ivLength bytes of the output are copied into the active
		// decryption IV array. This requires the output to be at least ivLength long and that
		// array to exist; before computeIv2 it is the one made by deriveIvs.
		byte[] decrypt = crypt(forEncryption, key, preIV, data, withIV);

		// store the last cipher text block in the next IV field
		System.arraycopy(decrypt, decrypt.length - ivLength, ivInitialized? currentDecryptionIv:decryptionIv , 0, ivLength);
		
		return decrypt;
	}

	public byte[] crypt(boolean forEncryption, byte[] key, byte[] preIV, byte[] data, boolean withIV) {

		logger.isDebugEnabled();

		// Padding is in units of the IV length, not blockSize. For example, 20 bytes with a
		// 16-byte IV get 12 zero bytes and become 32. Empty input stays empty.
		byte[] iv = preIV; 

		// pad the data with zeros up to a multiple of the IV length
		int payloadLength = data.length;
		if (payloadLength % iv.length != 0) {
			data = ByteUtil.concat(data, new byte[iv.length - payloadLength % iv.length]);
			logger.isDebugEnabled();
		}

		// forEncryption only chooses which cached cipher object runs; the call below is always
		// encrypt. An unsupported type returns null here and the next line then throws.
		BlockCipher cipher = getCipher(forEncryption);
		byte[] cipherText = cipher.encrypt(key, data, iv);

		logger.isDebugEnabled();

		return cipherText;
	}

	/**
	 * Decrypt the message part with the specified offset and length, using
	 * the current IV.
	 * 
	 * @param data
	 * @param offset
	 * @param length
	 * @return
	 */

	public byte[] decrypt(byte[] data, int offset, int length) {

		// Passes true, so decryptWithIv uses the encryptor object and afterwards updates the
		// encryption IV from this message's ciphertext.
		return decryptWithIv(true, getKeyMaterial(), ivInitialized? currentDecryptionIv:decryptionIv, data, offset, length);
	}
	public byte[] decryptWithIv(boolean forEncryption, byte[] key, byte[] iv, byte[] cipherText, int offset, int length) {

		logger.isDebugEnabled();

		byte[] decrypt = null;

		BlockCipher cipher = getCipher(forEncryption);
		// Only the bytes from offset to offset + length are decrypted.
		decrypt = cipher.decryptRange(key, cipherText, offset, length, iv			);

		if (logger.isDebugEnabled())
			logger.debug("Decrypted data: " + ByteUtil.toHex(decrypt));

		// The copy takes the last ivLength bytes of the input ciphertext, not the plaintext, as
		// the next chaining value. It needs length to be at least ivLength.
		if (forEncryption) {
			// store the last cipher text block in the next IV field
			System.arraycopy(cipherText, offset + length - ivLength,
					ivInitialized ? currentEncryptionIv : encryptionIv, 0, ivLength);
		}

		return decrypt;
	}

	/**
	 * Result is prf(SKEYID, remote public value | local public value | CKY-I | CKY-R | SA bytes |
	 * initiator ID bytes). The remote value sits in the first, initiator's slot.
	 */
	public byte[] computeHashInitiator() {

		Mac mac = null;
		try {
			SecretKey secret = new SecretKeySpec(getSkeyId(),
					HMAC_ALGORITHM);
			mac = Mac.getInstance(secret.getAlgorithm());
			mac.init(secret);
			mac.update(getRemotePublicKeyBytes());
			mac.update(getLocalPublicKeyBytes());
			mac.update(ikeSession.getInitiatorSpi());
			mac.update(ikeSession.getResponderSpi());
			mac.update(ikeSession.getSaInitBytes());
			mac.update(ikeSession.getIdInitBytes());

			return mac.doFinal();
		} catch (Exception e) {
			logger.error(e, e);
		}
		return null;
	}

	/**
	 * Draws random 32-bit values until one is both above the floor and unused by any existing
	 * IkeSa, then returns its ByteUtil byte form.
	 */
	public static byte[] generateSpi() {

		Random random = new SecureRandom();
		while (true) {
			int buffer = random.nextInt();
			// The comparison is signed, so every negative int is also redrawn. Accepted values
			// therefore lie from 0x1000 to 0x7FFFFFFF.
			if (buffer < 0x1000 || buffer == 0xFFFFFFFF)
				continue;

			byte[] initiatorTag = ByteUtil.toBytes(buffer);

			if (IkeSa.findByInitiatorTag(initiatorTag) == null)
				 return initiatorTag;
		}
	}

	/**
	 * Mirror of computeHashInitiator: local value first, responder SPI before initiator SPI, and
	 * the responder ID bytes at the end.
	 */
	public byte[] computeHashResponder() {

		Mac mac = null;
		try {
			SecretKey secret = new SecretKeySpec(getSkeyId(),
					HMAC_ALGORITHM);
			mac = Mac.getInstance(secret.getAlgorithm());
			mac.init(secret);
			mac.update(getLocalPublicKeyBytes());
			mac.update(getRemotePublicKeyBytes());
			mac.update(ikeSession.getResponderSpi());
			mac.update(ikeSession.getInitiatorSpi());
			mac.update(ikeSession.getSaInitBytes());
			mac.update(ikeSession.getIdRespBytes());

			return mac.doFinal();
		} catch (Exception e) {
			logger.error(e, e);
		}
		return null;
	}

	/**
	 * Result is prf(SKEYID_a, 0 | message ID | Ni | Nr), and it is also stored in hash3.
	 */
	public byte[] computeHash3(int messageId, byte[] nonceInit, byte[] nonceResp) {
		Mac mac = null;

		try {
			// The key comes from the session's PeerKey, which may be a different object from this
			// one, such as a clone or a counterpart.
			SecretKey secret = new SecretKeySpec(ikeSession.getPeerKey().getSkeyIdA(), HMAC_ALGORITHM);
			mac = Mac.getInstance(secret.getAlgorithm());
			mac.init(secret);
			mac.update(ByteUtil.toBytes((byte) 0));
			mac.update(ByteUtil.toBytes(messageId));
			mac.update(nonceInit);
			mac.update(nonceResp);

			this.hash3 = mac.doFinal();

			if (logger.isDebugEnabled()) {
				logger.debug("real hash3: " + ByteUtil.toHex(this.hash3));
			}

			return this.hash3;

		} catch (Exception e) {
			logger.error(e, e);
		}
		return null;
	}

	public byte[] computeHmac12(boolean fromInitiator, byte[] data, int offset, int length) {
		try {
			byte[] hashKey;
			// Data marked fromInitiator is checked with the responder hash key, and other data
			// with the initiator hash key. Before deriveEspKeys both keys are null, and
			// SecretKeySpec then throws; that is caught and null is returned.
			if (fromInitiator)
				hashKey = getHashKeyResponder();
			else
				hashKey = getHashKeyInitiator();

			Mac mac = null;
			SecretKey secret = null;
			if (fromInitiator) {
				// The cached Mac is reused only if the key bytes still match the copy taken when
				// it was built. A new ESP key therefore makes a fresh Mac.
				if (initiatorCachedKeyBytes != null && ByteUtil.isEqual(hashKey, initiatorCachedKeyBytes)) {
					mac = initiatorMac;
					secret = initiatorCachedKey;
				}
			} else {
				if (responderCachedKeyBytes != null && ByteUtil.isEqual(hashKey, responderCachedKeyBytes)) {
					mac = responderMac;
					secret = responderCachedKey;
				}
			}

			// Cloning the key bytes keeps the later comparison against the value at caching time,
			// even if the caller's array is changed afterwards.
			if (mac == null) {
				// get a secret...
				secret = new SecretKeySpec(hashKey, HMAC_ALGORITHM);
				mac = Mac.getInstance(secret.getAlgorithm());
				mac.init(secret);

				if (fromInitiator) {
					initiatorMac = mac;
					initiatorCachedKeyBytes = hashKey.clone();
					initiatorCachedKey = secret;
				} else {
					responderMac = mac;
					responderCachedKeyBytes = hashKey.clone();
					responderCachedKey = secret;
				}
			} else {
				// reset clears any input left over from an earlier call that stopped before
				// doFinal.
				mac.reset();
			}

			mac.update(data, offset, length);
			byte[] fulls = mac.doFinal();

			// Truncates the 20-byte HMAC-SHA1 output to its first 12 bytes.
			return ByteUtil.subBytes(fulls, 0, 12);
		} catch (Exception e) {
			logger.error(e, e);
		}
		return null;
	}

	public static byte[] keyToBytes(DHKey key) {
		byte[] encoded = null;
		// Any other DHKey type leaves encoded null, and the method then returns null.
		if (key instanceof DHPublicKey)
			encoded = ((DHPublicKey) key).getY().toByteArray();
		else if (key instanceof DHPrivateKey)
			encoded = ((DHPrivateKey) key).getX().toByteArray();
		if (encoded == null)
			return null;
		// Drop the leading sign byte that BigInteger adds when the length is
		// not a multiple of 8.
		if (encoded.length % 8 != 0 && encoded[0] == 0) {
			byte[] trimmed = Arrays.copyOfRange(encoded, 1, encoded.length);
			encoded = trimmed;
		}
		// RFC 2409 5: the value is as long as the prime, zero-padded on the left
		int primeLength = (key.getParams().getP().bitLength() + 7) / 8;
		// Encodings shorter than the prime are left-padded with zeros. With a 1024-bit prime,
		// primeLength is (1024 + 7) / 8 = 128, so a 126-byte Y gets two leading zeros. Before
		// this, a 129-byte encoding with a sign byte is cut to 128 bytes, since 129 % 8 = 1.
		if (encoded.length < primeLength) {
			byte[] padded = new byte[primeLength];
			System.arraycopy(encoded, 0, padded, primeLength - encoded.length, encoded.length);
			encoded = padded;
		}
		return encoded;
	}

	public static DHPublicKey createDhPublicKey(DHParameterSpec spec, byte[] keyBytes) {
		// keyBytes are read as an unsigned big-endian number. spec.getP() runs outside the try, so
		// a null spec throws instead of returning null. A factory failure is logged and returns
		// null.
		java.math.BigInteger bigInt = toPositiveBigInteger(keyBytes);

		DHPublicKeySpec dhSpec = new DHPublicKeySpec(bigInt, spec.getP(), spec.getG());
		try {
			KeyFactory keyFactory = KeyFactory.getInstance("DH");
			PublicKey pubKey = keyFactory.generatePublic(dhSpec);
			return (DHPublicKey) pubKey;
		} catch (Exception e) {
			logger.error(e, e);
		}

		return null;
	}

	public static DHPrivateKey createDhPrivateKey(DHParameterSpec spec, byte[] keyBytes) {
		// Same rules as createDhPublicKey, but the number is used as the private exponent x.
		java.math.BigInteger bigInt = toPositiveBigInteger(keyBytes);

		DHPrivateKeySpec dhSpec = new DHPrivateKeySpec(bigInt, spec.getP(), spec.getG());
		try {
			KeyFactory keyFactory = KeyFactory.getInstance("DH");
			PrivateKey privKey = keyFactory.generatePrivate(dhSpec);
			return (DHPrivateKey) privKey;
		} catch (Exception e) {
			logger.error(e, e);
		}
		return null;
	}

	private static SecretKey agreeSecret(PrivateKey privateKey, PublicKey publicKey) {
		try {
			KeyAgreement keyAgreement = KeyAgreement.getInstance("DH");

			keyAgreement.init(privateKey);
			keyAgreement.doPhase(publicKey, true);
			SecretKey key = keyAgreement.generateSecret("DES");

			return key;
		} catch (Exception e) {
			logger.error(e, e);
		}

		return null;
	}

	public static BigInteger toPositiveBigInteger(byte[] bytes) {
		// Prefix 0-byte in order to avoid negative value if first bit in array
		// is 1
		ByteBuffer buf = ByteBuffer.allocate(bytes.length + 1);
		// The extra leading zero keeps the number positive. For example, {0x80} becomes {0x00,
		// 0x80}, which is 128 and not -128. An empty array gives zero.
		buf.put((byte) 0);
		buf.put(bytes);
		return new BigInteger(buf.array());
	}

	/**
	 * Generate a Diffie-Hellman public/private key pair. The public key is in
	 * the form: generator^private mod modulus.
	 */
	public void generateDhKeyPair() {
		try {
			keyPairGenerator = KeyPairGenerator.getInstance("DH");
			// The third argument is the private value length in bits, which is 1024 for both
			// groups. For any other group, dhParams keeps whatever value it had before.
			if (dhGroup == IkeConstants.OAKLEY_GROUP_MODP1024) {
				dhParams = new DHParameterSpec(modulusGroup2, generator, 1024);
			} else if (dhGroup == IkeConstants.OAKLEY_GROUP_MODP2048) {
				// Any failure in this method is logged, and the key fields keep their earlier
				// values, since they are assigned only after generation succeeds.
				dhParams = new DHParameterSpec(modulusGroup14, generator, 1024);
			}

			// create Diffie-Hellman key agreement parameters
			keyPairGenerator.initialize(dhParams);

			keyPair = keyPairGenerator.generateKeyPair();

			localPublicKey = ((DHPublicKey) keyPair.getPublic());
			localPublicKeyBytes = keyToBytes(this.localPublicKey);

			this.privateKey = (DHPrivateKey) keyPair.getPrivate();
		} catch (Exception e) {
			logger.error(e, e);
		}

	}

	/**
	 * Needs privateKey and remotePublicKey, so initialize and setRemotePublicKeyBytes must come
	 * first. On failure sharedSecret stays as it was, and the SKEYID_d step then fails and logs.
	 */
	private void computeSharedSecret() {
		try {
			KeyAgreement keyAgreement = KeyAgreement.getInstance("DH");
			keyAgreement.init(privateKey);
			keyAgreement.doPhase(remotePublicKey, true);
			sharedSecret = keyAgreement.generateSecret();
		} catch (Exception e) {
			logger.error(e, e);
		}
	}

	public byte[] getRemotePublicKeyBytes() {
		return remotePublicKeyBytes;
	}

	public void setRemotePublicKeyBytes(byte[] remotePublicKeyBytes) {
		this.remotePublicKeyBytes = remotePublicKeyBytes;
		// The caller's array is stored as given. If parsing fails, remotePublicKey becomes null
		// while the raw bytes are still used for the IVs and the hashes.
		remotePublicKey = createDhPublicKey(dhParams, this.remotePublicKeyBytes);

	}

	public byte[] getLocalPublicKeyBytes() {
		return localPublicKeyBytes;
	}

	public void setLocalPublicKeyBytes(byte[] localPublicKeyBytes) {
		this.localPublicKeyBytes = localPublicKeyBytes;
		// This replaces only the public half; setPrivateKey must be given the matching exponent.
		this.localPublicKey = createDhPublicKey(dhParams, this.localPublicKeyBytes);
	}

	public void setPrivateKey(byte[] key) {
		// Built against dhParams, so initialize must have run first.
		this.privateKey = createDhPrivateKey(this.dhParams, key);
	}

	public byte[] getInitiatorNonce() {
		return initiatorNonce;
	}

	public void setInitiatorNonce(byte[] initiatorNonce) {
		this.initiatorNonce = initiatorNonce;
	}

	public byte[] getResponderNonce() {
		return responderNonce;
	}

	public void setResponderNonce(byte[] responderNonce) {
		this.responderNonce = responderNonce;
	}

	public String getPreSharedKey() {
		return preSharedKey;
	}

	public void setPreSharedKey(String preSharedKey) {
		this.preSharedKey = preSharedKey;
	}

	public byte[] getSkeyIdD() {
		return skeyIdD;
	}

	public byte[] getSkeyIdA() {
		return skeyIdA;
	}

	public byte[] getSkeyIdE() {
		return skeyIdE;
	}

	public IkeSa getIkeSession() {
		return ikeSession;
	}

	public void setIkeSession(IkeSa ikeSession) {
		this.ikeSession = ikeSession;
	}

	public byte[] getKeyMaterial() {
		return keyMaterial;
	}

	private byte[] getEncryptionIv() {
		return encryptionIv;
	}

	private void setEncryptionIv(byte[] encryptionIv) {
		this.encryptionIv = encryptionIv;
	}

	public byte[] getDecryptionIv() {
		return decryptionIv;
	}

	public void setDecryptionIv(byte[] decryptionIv) {
		this.decryptionIv = decryptionIv;
	}

	public byte[] getSkeyId() {
		return skeyId;
	}

	public byte[] getEspDecryptionKeyInitiator() {
		return espDecryptionKeyInitiator;
	}

	public byte[] getEspDecryptionKeyResponder() {
		return espDecryptionKeyResponder;
	}

	public void setEspDecryptionKeyResponder(byte[] espDecryptionKeyResponder) {
		this.espDecryptionKeyResponder = espDecryptionKeyResponder;
	}

	public byte[] getEspKeyInitiator() {
		return espKeyInitiator;
	}

	public void setEspKeyInitiator(byte[] espKeyInitiator) {
		this.espKeyInitiator = espKeyInitiator;
	}

	public byte[] getEspKeyResponder() {
		return espKeyResponder;
	}

	public void setEspKeyResponder(byte[] espKeyResponder) {
		this.espKeyResponder = espKeyResponder;
	}

	public byte[] getHashKeyResponder() {
		return hashKeyResponder;
	}

	public byte[] getHashKeyInitiator() {
		return hashKeyInitiator;
	}

	public byte[] getCurrentEncryptionIv() {
		return currentEncryptionIv;
	}

	public byte[] getHash3() {
		return hash3;
	}

	public void setHash3(byte[] hash3) {
		this.hash3 = hash3;
	}

	public byte getCryptionType() {
		return cryptionType;
	}

	/**
	 * Must be set before deriveKeys and before the first getCipher(true), because the key length,
	 * IV length and cached encryptor all depend on it.
	 */
	public void setCryptionType(byte enc) {
		this.cryptionType = enc;
	}

	public byte getDhGroup() {
		return dhGroup;
	}

	/**
	 * Read by generateDhKeyPair, so it must be set before initialize.
	 */
	public void setDhGroup(byte dhGroup) {
		this.dhGroup = dhGroup;
	}

	public boolean isIvInitialized() {
		return ivInitialized;
	}

	/**
	 * Clearing the flag lets computeIv2 derive new current IVs on its next call.
	 */
	public void setIvInitialized(boolean ivInitialized) {
		this.ivInitialized = ivInitialized;
	}

	public byte[] getQuickModeNonce() {
		return quickModeNonce;
	}

	public void setQuickModeNonce(byte[] quickModeNonce) {
		this.quickModeNonce = quickModeNonce;
	}

	public int getIvLength() {
		return ivLength;
	}

	/**
	 * The encryptor always uses a 32-byte AES key, while the decryptor uses cipherKeySize. An
	 * unsupported type returns null and is not cached, so each later call tries again.
	 */
	public BlockCipher getCipher(boolean forEncryption) {
		if (forEncryption) {
			if (encryptor != null)
				return encryptor;

			if (cryptionType == IkeConstants.OAKLEY_AES_CBC) {
				encryptor = new AesCipher(32);
				return encryptor;
			} else if (cryptionType == IkeConstants.OAKLEY_3DES_CBC) {
				encryptor = new DesEdeCipher();
				return encryptor;
			} else {
				logger.error("Can't support cryption type:" + cryptionType);
				return null;
			}

		} else {
			if (decryptor != null)
				return decryptor;

			// Chosen from defaultCryptionType, not cryptionType, so the two paths can use
			// different ciphers.
			if (defaultCryptionType == IkeConstants.OAKLEY_AES_CBC) {
				decryptor = new AesCipher(this.cipherKeySize);
				return decryptor;
			} else if (defaultCryptionType == IkeConstants.OAKLEY_3DES_CBC) {
				decryptor = new DesEdeCipher();
				return decryptor;
			} else {
				logger.error("Can't support cryption type:" + defaultCryptionType);
				return null;
			}
		}

	}

	public byte getDefaultCryptionType() {
		return defaultCryptionType;
	}

	/**
	 * Takes effect only if no decryptor has been built yet.
	 */
	public void setDefaultCryptionType(byte defaultCryptionType) {
		this.defaultCryptionType = defaultCryptionType;
	}

	public int getCipherKeySize() {
		return cipherKeySize;
	}

	/**
	 * Must be set before deriveEspKeys and before the first getCipher(false), because both the ESP
	 * split and the AES decryptor use it.
	 */
	public void setCipherKeySize(int cipherKeySize) {
		this.cipherKeySize = cipherKeySize;
	}

	public int getBlockSize() {
		return blockSize;
	}

	public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}

	public PeerKey getCounterpart() {
		return counterpart;
	}

	public void setCounterpart(PeerKey counterpart) {
		this.counterpart = counterpart;
	}

}
