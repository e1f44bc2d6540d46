/*
 * Publishes itself in a static field before the base onCreate runs. It creates one GameHelper on
 * first request and gives activity results to that helper before KDNativeActivity sees them.
 */
package com.g5e;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * The launcher activity.
 */
public class MainActivity extends KDNativeActivity
{
	// Fields

	/**
	 * Set before the engine starts, since the engine calls Java from onCreateNative.
	 */
	public static MainActivity m_MainContext;

	private GameHelper m_GameHelper;

	// Methods

	public GameHelper GetGameHelper()
	{
		// Made on first call and reused afterwards, with no synchronization; until then
		// onActivityResult skips the helper.
		if(m_GameHelper == null) m_GameHelper = new GameHelper(this);
		return m_GameHelper;
	}

	/**
	 * The package-named preferences, where the Twitter token and the engine's settings are kept.
	 */
	public SharedPreferences getPreferences()
	{
		// The same private, package-named file that KDNativeApplication reads "language" from.
		return getSharedPreferences(getPackageName(), MODE_PRIVATE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The game helper sees results first: a Play Games screen reports a sign-out through them.
		if(m_GameHelper != null) m_GameHelper.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		m_MainContext = this;
		super.onCreate(savedInstanceState);
	}
}
