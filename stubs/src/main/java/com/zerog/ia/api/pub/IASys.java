/*
 * Stand-in for the installer host's API (com.zerog.ia.api.pub), which can't be had here: only the
 * members the installer's actions and rule call. The host program itself is not rebuilt.
 */
package com.zerog.ia.api.pub;

import java.io.PrintStream;

public class IASys
{
    /** The host's console; standard output here. */
    public static PrintStream out = System.out;
}
