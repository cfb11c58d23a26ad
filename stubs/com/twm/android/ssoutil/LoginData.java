package com.twm.android.ssoutil;

import java.util.HashMap;
import java.util.Map;

/**
 * Part of the stand-in for the TWM sign-in service: the outcome of a sign-in, where ret code "0"
 * is a signed-in account.
 */
public class LoginData
{
	private final String mRetCode;
	private final String mUid;
	private final String mSubscrId;
	private final Map<String, String> mExtraInfo;

	public LoginData(String retCode, String uid, String subscrId, Map<String, String> extraInfo)
	{
		mRetCode = retCode;
		mUid = uid;
		mSubscrId = subscrId;
		mExtraInfo = extraInfo != null ? extraInfo : new HashMap<String, String>();
	}

	public String getRetCode()
	{
		return mRetCode;
	}

	public String getUid()
	{
		return mUid;
	}

	public String getSubscrId()
	{
		return mSubscrId;
	}

	public String getExtraInfo(String key)
	{
		return mExtraInfo.get(key);
	}
}
