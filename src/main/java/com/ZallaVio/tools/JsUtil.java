/*
 * Builds JSON text by string concatenation. Js_Pair and Js_PairObj make name/value members, the
 * bEnd and bFirst flags control the separating comma, and Js_Object or Js_Array wraps the joined
 * pieces, for example into {"id":3,"name":"a"}.
 */
package com.ZallaVio.tools;

public class JsUtil {
	public static String Js_Object(String s)
	{
		return "{"+s+"}";
	}
	public static String Js_Array(String s)
	{
		return "["+s+"]";
	}

	public static String Js_Pair(String n, Object v)
	{
		String rslt = "\""+n+"\":";
		// Only Integer and Boolean are written bare; a Long, a Double or anything else is quoted
		// from toString, and a null v throws.
		if ( v instanceof Integer)
		{
			rslt += v.toString();
		}
		else if ( v instanceof Boolean)
		{
			rslt += v.toString();
		}
		else
		{
			rslt += "\""+v.toString()+"\"";
		}
		return rslt;
	}
	public static String Js_Pair(String n, Object v, Boolean bEnd)
	{
		String rslt = Js_Pair(n,v);

		if (! bEnd)
		{
			rslt+=",";
		}
		return rslt;
	}

	public static String Js_PairObj(String n, String v, Boolean bEnd)
	{
		String rslt = "\""+n+"\":";
		rslt += v;

		if (! bEnd)
		{
			rslt+=",";
		}
		return rslt;
	}

	public static String Js_Append(Object a, Boolean bFirst)
	{
		String js="";
		if (! bFirst)
		{
			js +=",";
		}
		js += a.toString();
		return js;
	}

	public static String Js_AppendString(String a, Boolean bFirst)
	{
		String js="";
		if (! bFirst)
		{
			js +=",";
		}
		js += "\""+a.toString()+"\"";
		return js;
	}

}
