/*
 * Passes activity events to native engine methods and hands activity results to Java listeners.
 * The activity calls these package-private methods from its own callbacks. start and stop bracket
 * the time the engine holds this context. Results are not sent to native code; they go only to the
 * listeners in onResultListeners, in the order they were added.
 */
package com.g5e;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity's link to the engine. It is created before the activity has a context, so the
 * constructor only keeps the activity.
 */
public class KDNativeContext
{
	public interface OnResultListener
	{
		void onActivityResult(int requestCode, int resultCode, Intent data);
	}

	// Fields

	/**
	 * Every activity result is handed to each of these listeners.
	 */
	public final List<OnResultListener> onResultListeners = new ArrayList<>();

	private final Activity m_Activity;

	// Methods

	KDNativeContext(Activity activity)
	{
		m_Activity = activity;
	}

	public Activity getActivity()
	{
		return m_Activity;
	}

	void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Iterates in insertion order; a listener that adds or removes listeners during this loop
		// would make the ArrayList iterator throw ConcurrentModificationException.
		for(OnResultListener listener : onResultListeners) listener.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * newConfig is null when only the window insets changed.
	 */
	void onConfigurationChanged(Configuration newConfig)
	{
		onConfigurationChangedNative(newConfig);
	}

	void onNewIntent(Activity activity, Intent intent)
	{
		// The intent is stored on the activity before the engine is told, so anything reading
		// getIntent during or after the native call sees the new one.
		activity.setIntent(intent);
		onNewIntentNative(intent);
	}

	void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The arrays pass through unchanged; permissions[i] pairs with grantResults[i].
		onRequestPermissionsResultNative(requestCode, permissions, grantResults);
	}

	/**
	 * Hands this context to the engine; stop() takes it back.
	 */
	void start()
	{
		startNative();
	}

	void stop()
	{
		stopNative();
	}

	// Native methods

	private native void onConfigurationChangedNative(Configuration newConfig);
	private native void onNewIntentNative(Intent intent);
	private native void onRequestPermissionsResultNative(int requestCode, String[] permissions, int[] grantResults);
	private native void startNative();
	private native void stopNative();
}
