package net.emome.hamiapps.sdk.exception;

/**
 * Part of the stand-in for the Hami store SDK: the market app is not installed.
 */
public class AMNotFoundException extends Exception
{
}
