/*
 * Declares the symmetric block cipher operations the IKE code calls. These are encryption and
 * decryption with a key and IV, with or without an explicit JCA transform string, plus range
 * decryption and a checkKey query about the cached key.
 */
package ike.crypto;

public abstract interface BlockCipher
{
    public abstract byte[] encrypt(byte[] key,
            byte[] data, byte[] iv);

    public abstract boolean checkKey(int cipherMode, String transform,
            byte[] key);

    public abstract byte[] encryptWithTransform(String transform,
            byte[] key, byte[] data,
            byte[] iv);

    public abstract byte[] decrypt(byte[] key,
            byte[] data, byte[] iv);

    /**
     * Decrypts only length bytes of data, starting at offset.
     */
    public abstract byte[] decryptRange(byte[] key,
            byte[] data, int offset, int length,
            byte[] iv);

    public abstract byte[] decryptWithTransform(String transform,
            byte[] key, byte[] data,
            byte[] iv);

    public abstract byte[] decryptRangeWithTransform(String transform,
            byte[] key, byte[] data, int offset,
            int length, byte[] iv);
}
