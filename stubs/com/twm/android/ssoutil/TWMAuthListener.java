package com.twm.android.ssoutil;

/**
 * Part of the stand-in for the TWM sign-in service: what a sign-in reports.
 */
public interface TWMAuthListener
{
	void onComplete(LoginData loginData);

	void onError(int errorType, String errorDescription, Throwable t);

	void onLogout(int retCode);
}
