/*
 * Stand-in for the installer host's API (com.zerog.ia.api.pub), which can't be had here: only the
 * members the installer's actions and rule call. The host program itself is not rebuilt.
 */
package com.zerog.ia.api.pub;

public abstract class CustomCodeRule
{
    /** Set by the host before it creates the rule. */
    protected static InstallerProxy ruleProxy;

    public abstract boolean evaluateRule();
}
