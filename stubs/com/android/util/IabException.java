package com.android.util;

/**
 * Part of the stand-in for Google Play's in-app billing helper: the failure its queries may
 * declare.
 */
public class IabException extends Exception
{
}
