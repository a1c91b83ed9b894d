/*
 * Stand-in for the maker's foundation library (com.mitebex.foundation), which can't be had here:
 * only the members the installer calls.
 */
package com.mitebex.foundation.licensing.encryption;

import com.mitebex.foundation.security.UniversalTripleDES;

/** Encodes the install date that the license tables record; it checks nothing. */
public class LicenseSecurity
{
    public String encodeInstall(long installTime)
    {
        try
        {
            UniversalTripleDES cipher = new UniversalTripleDES();
            cipher.initialize();
            return cipher.encrypt(Long.toString(installTime));
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }
}
