/*
 * Keeps the context a dispatch source was made with and exposes two native calls through which
 * Java feeds values or a cancellation to the engine.
 */
package com.g5e;

import android.content.Context;

/**
 * A source of events for an engine dispatch queue.
 */
public class KDNativeDispatchSource
{
	protected final Context m_Context;

	KDNativeDispatchSource(Context context)
	{
		m_Context = context;
	}

	// Native methods

	/**
	 * Hands the data to the engine.
	 */
	public native void PushData(long data);

	/**
	 * Tells the engine that the source is cancelled.
	 */
	public native void Cancel();
}
