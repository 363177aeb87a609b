/*
 * Performs AES encryption and decryption in CBC mode without padding behind the BlockCipher
 * interface, keeping one javax.crypto Cipher per direction. That cipher is rebuilt only when
 * checkKey reports that the caller's key differs from the one it was built with. The encrypt,
 * decrypt and decryptRange shortcuts fix the transform and pass the work to encryptWithTransform
 * or decryptRangeWithTransform, which re-initialise the cached cipher with the caller's IV on
 * every call. getInstance hands out one shared instance with a 32-byte key size, so every caller
 * of it shares its cached ciphers and keys. Failures are printed and become a null result.
 */
package ike.crypto;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.elviro.common.ByteUtil;

public class AesCipher implements BlockCipher
{
    /**
     * Cached per direction and null until the first call in that mode, which makes checkKey return
     * false and forces a build.
     */
    private Cipher encryptCipher = null;

    private Cipher decryptCipher = null;

    private SecretKeySpec encryptKey = null;

    private SecretKeySpec decryptKey = null;

    private String transform = null;

    /**
     * Copy of the caller's unpadded key that the encrypt cipher was built from; checkKey compares
     * each new key against it.
     */
    private byte[] encKeyBytes = null;

    private byte[] decKeyBytes = null;

    /**
     * Length in bytes of the zero-padded key given to SecretKeySpec, so it selects the AES key
     * size: 32 gives AES-256, 16 gives AES-128.
     */
    private int keySize = 32;

    private static BlockCipher instance = new AesCipher(32);

    public static BlockCipher getInstance()
    {
        return instance;
    }

    public AesCipher(int keySize) {
        this.keySize = keySize;
    }

    @Override
    public byte[] encrypt(byte[] key, byte[] data, byte[] iv) {
        // With NoPadding the data must be a whole number of 16-byte AES blocks; otherwise doFinal
        // throws and the caller gets null.
        return encryptWithTransform("AES/CBC/Nopadding", key, data, iv);
    }

    // true when a cipher for this mode exists and was built from the given key
    @Override
    public boolean checkKey(int cipherMode, String transform, byte[] key) {
        if (cipherMode == Cipher.ENCRYPT_MODE) {
            if (this.encryptCipher == null) {
                return false;
            }
        } else if (this.decryptCipher == null) {
            return false;
        }

        // Any mode other than ENCRYPT_MODE, such as DECRYPT_MODE, is checked against the
        // decrypt-side key copy.
        if (ByteUtil.matches(key, cipherMode == Cipher.ENCRYPT_MODE ?
                this.encKeyBytes : this.decKeyBytes, 3)) {
            return true;
        }
        return false;
    }

    @Override
    public byte[] encryptWithTransform(String transform, byte[] key,
                                       byte[] data, byte[] iv) {
        try {
            if (!checkKey(Cipher.ENCRYPT_MODE, transform, key)) {
                // Pads the key with zeros up to keySize. With keySize 32, a 16-byte key becomes 32
                // bytes whose last 16 are zero, which gives an AES-256 key rather than AES-128. A
                // key longer than keySize overruns rawKey, and the exception ends in the catch,
                // which returns null.
                byte[] rawKey = new byte[this.keySize];
                Arrays.fill(rawKey, (byte)0);
                for (int i = 0; i < key.length; i++) {
                    rawKey[i] = key[i];
                }
                this.encryptKey = new SecretKeySpec(rawKey, "AES");
                this.encryptCipher = Cipher.getInstance(transform);

                this.transform = transform;
                // Stores a clone so that later changes to the caller's array do not alter what
                // checkKey compares against.
                this.encKeyBytes = key.clone();
            }
            // Re-initialised on every call, even when the cipher is reused, so each message starts
            // a fresh CBC chain from its own IV.
            this.encryptCipher.init(Cipher.ENCRYPT_MODE, this.encryptKey, new IvParameterSpec(iv));
            byte[] result = this.encryptCipher.doFinal(data);
            return result != null ? result : null;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    @Override
    public byte[] decrypt(byte[] key, byte[] data, byte[] iv) {
        return decryptWithTransform("AES/CBC/Nopadding", key, data, iv);
    }

    @Override
    public byte[] decryptRange(byte[] key, byte[] data, int offset, int length, byte[] iv) {
        return decryptRangeWithTransform("AES/CBC/Nopadding", key, data, offset, length, iv);
    }

    @Override
    public byte[] decryptWithTransform(String transform, byte[] key,
                                       byte[] data, byte[] iv)
    {
        // Decrypts the whole array by passing offset 0 and the full length.
        return decryptRangeWithTransform(transform, key, data, 0, data.length, iv);
    }

    @Override
    public byte[] decryptRangeWithTransform(String transform, byte[] key,
                                            byte[] data, int offset, int length, byte[] iv)
    {
        try
        {
            // Uses its own cipher, key and key copy, separate from the encrypt side, so
            // alternating encrypt and decrypt calls with different keys do not rebuild each
            // other's cipher.
            if (!checkKey(Cipher.DECRYPT_MODE, transform, key)) {
                byte[] rawKey = new byte[this.keySize];
                Arrays.fill(rawKey, (byte)0);
                for (int i = 0; i < key.length; i++) {
                    rawKey[i] = key[i];
                }
                this.decryptKey = new SecretKeySpec(rawKey, "AES");
                this.decryptCipher = Cipher.getInstance(transform);

                this.transform = transform;
                this.decKeyBytes = key.clone();
            }
            this.decryptCipher.init(Cipher.DECRYPT_MODE, this.decryptKey, new IvParameterSpec(iv));
            // Only the bytes from offset up to offset+length-1 are decrypted, and length must be a
            // multiple of 16 for this no-padding transform.
            byte[] result = this.decryptCipher.doFinal(data, offset, length);
            return result != null ? result : null;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }
}
