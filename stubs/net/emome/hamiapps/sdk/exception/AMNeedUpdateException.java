package net.emome.hamiapps.sdk.exception;

/**
 * Part of the stand-in for the Hami store SDK: the market app is too old. The stand-in's market
 * is never too old, so nothing here throws it.
 */
public class AMNeedUpdateException extends Exception
{
}
