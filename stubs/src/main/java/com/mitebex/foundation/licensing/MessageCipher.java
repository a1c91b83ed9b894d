/*
 * Stand-in for the maker's foundation library (com.mitebex.foundation), which can't be had here:
 * only the members the installer calls.
 */
package com.mitebex.foundation.licensing;

import com.mitebex.foundation.security.UniversalTripleDES;

/** Encodes a message through the cipher it is given. */
public class MessageCipher
{
    private UniversalTripleDES cipher;

    public void setCipher(UniversalTripleDES cipher)
    {
        this.cipher = cipher;
    }

    public String encode(String message) throws Exception
    {
        return cipher.encrypt(message);
    }
}
