package org.bouncycastle.crypto.params;

import org.bouncycastle.crypto.CipherParameters;

public class KeyParameter
    implements CipherParameters
{
    private byte[] key;

    /**
     * @param key the key to be used.
     */
    public KeyParameter(
        byte[] key)
    {
        this(key, 0, key.length);
    }

    /**
     * @param key the key material to be used.
     * @param keyOff the offset into the key byte array the key starts at.
     * @param keyLen the length of the key in the buffer.
     */
    public KeyParameter(
        byte[] key,
        int    keyOff,
        int    keyLen)
    {
        // Copies keyLen bytes starting at keyOff, so later changes to the caller's array leave
        // this key unchanged.
        this.key = new byte[keyLen];

        System.arraycopy(key, keyOff, this.key, 0, keyLen);
    }

    public byte[] getKey()
    {
        return key;
    }
}
