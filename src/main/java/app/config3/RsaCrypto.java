/*
 * Generates RSA key pairs, builds keys from raw modulus and exponent bytes, and encrypts and
 * decrypts in chunks, all through the Bouncy Castle provider. encrypt and decrypt share the static
 * cipher field, which initCipher fills before each of them calls init with its own key and mode.
 * Both cut the input into blockSize pieces, so data longer than one RSA block can be handled.
 * Every failure caught here is rethrown as CryptoException carrying only the original message.
 */
package app.config3;

import com.elviro.common.encrypt.CryptoException;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class RsaCrypto {

    /**
     * Shared by encrypt and decrypt, and re-initialized with the caller's key and mode on every
     * call, so only the last init decides how it behaves.
     */
    public static Cipher cipher = null;
    public static boolean initialized = false;

    /**
     * 初始化
     *
     * @throws CryptoException
     */
    public static void initCipher() throws CryptoException, NoSuchAlgorithmException, NoSuchPaddingException {
        // Nothing in this class sets initialized to true, so each call replaces cipher with a new
        // instance.
        if (!initialized) {
            cipher = Cipher.getInstance("RSA", new BouncyCastleProvider());
        }

    }

    /**
     * 生成key pair
     */
    public static KeyPair generateKeyPair() throws CryptoException {

        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(
                    "RSA", new BouncyCastleProvider());
            // Key size in bits, which makes the modulus 64 bytes.
            final int KEY_LENGTH = 512;
            generator.initialize(KEY_LENGTH, new SecureRandom());
            KeyPair keyPair = generator.genKeyPair();
            return keyPair;
        } catch (Exception e) {
            throw new CryptoException(e.getMessage());
        }

    }

    /**
     * 生成公钥
     *
     * @param modulus
     * @param publicExponent
     * @throws CryptoException
     */
    public static RSAPublicKey createPublicKey(byte[] modulus,
                                               byte[] publicExponent) throws CryptoException {
        KeyFactory keyFactory = null;
        try {
            keyFactory = KeyFactory.getInstance("RSA", new BouncyCastleProvider());
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoException(e.getMessage());
        }
        // new BigInteger(byte[]) reads the bytes as signed big-endian, so a modulus whose first
        // byte has its top bit set becomes negative unless a leading zero byte is added.
        RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(new BigInteger(
                modulus), new BigInteger(publicExponent));
        try {
            return (RSAPublicKey) keyFactory.generatePublic(publicKeySpec);
        } catch (InvalidKeySpecException ex) {

            throw new CryptoException(ex.getMessage());
        }
    }

    /**
     * 生成私钥
     *
     * @param modulus
     * @param privateExponent
     * @throws CryptoException
     */
    public static RSAPrivateKey createPrivateKey(byte[] modulus,
                                                 byte[] privateExponent) throws CryptoException {
        KeyFactory keyFactory = null;
        try {
            keyFactory = KeyFactory.getInstance("RSA", new BouncyCastleProvider());
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoException(e.getMessage());
        }
        // Both arrays follow the same signed big-endian rule as in createPublicKey, so a leading
        // zero byte keeps a high-bit modulus positive.
        RSAPrivateKeySpec privateKeySpec = new RSAPrivateKeySpec(new BigInteger(
                modulus), new BigInteger(privateExponent));
        try {
            return (RSAPrivateKey) keyFactory.generatePrivate(privateKeySpec);
        } catch (InvalidKeySpecException ex) {
            throw new CryptoException(ex.getMessage());

        }
    }

    /**
     * 加密字节数组
     *
     * @param key
     * @param bytes
     * @throws CryptoException
     */
    public static byte[] encrypt(Key key, byte[] bytes) throws CryptoException {

        try {
            initCipher();
            cipher.init(Cipher.ENCRYPT_MODE, key);

            int blockSize = cipher.getBlockSize(); // 加密块大小
            int outputSize = cipher.getOutputSize(bytes.length); // 加密块加密后的大小
            // 分段加密
            byte[] enBytes = null;
            // Rounds the chunk count up: with blockSize 53 and 120 input bytes, 120/53 is 2 with
            // remainder 14, giving 3 chunks and an output buffer of 3 * outputSize bytes.
            int blocks = (bytes.length % blockSize != 0) ? bytes.length
                    / blockSize + 1 : bytes.length / blockSize;
            enBytes = new byte[blocks * outputSize];
            // Each chunk i starts at i*blockSize, and its ciphertext goes to offset i*outputSize.
            // Tracing 120 bytes with blockSize 53: i=0 and i=1 encrypt full 53-byte chunks, i=2
            // encrypts the last 14 bytes from offset 106, and i=3 stops because 120-159 is
            // negative.
            for (int i = 0; bytes.length - i * blockSize > 0; i++) {
                if (bytes.length - i * blockSize > blockSize)
                    cipher.doFinal(bytes, i * blockSize, blockSize, enBytes, i
                            * outputSize);
                else
                    cipher.doFinal(bytes, i * blockSize, bytes.length - i
                            * blockSize, enBytes, i * outputSize);
            }

            return enBytes;
        } catch (Exception e) {
            throw new CryptoException(e.getMessage());
        }

    }

    /**
     * 解密字节数组
     *
     * @param key
     * @param bytes
     * @throws CryptoException
     */
    public static byte[] decrypt(Key key, byte[] bytes) throws CryptoException {

        try {
            initCipher();
            cipher.init(Cipher.DECRYPT_MODE, key);
            // Decryption reads full blockSize slices only, so the input length must be a multiple
            // of blockSize; a shorter tail makes doFinal read past the array, and that error comes
            // back as a CryptoException.
            int blockSize = cipher.getBlockSize();

            ByteArrayOutputStream bout = new ByteArrayOutputStream(64);
            int j = 0;

            while (bytes.length - j * blockSize > 0) {
                bout.write(cipher.doFinal(bytes, j * blockSize, blockSize));
                j++;

            } // end while
            // Plaintext pieces are joined in input order; the stream grows past its initial 64
            // bytes as needed.
            return bout.toByteArray();
        } catch (Exception e) {
            throw new CryptoException(e.getMessage());
        }

    }

}
