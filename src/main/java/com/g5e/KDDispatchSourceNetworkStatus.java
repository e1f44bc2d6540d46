/*
 * Pushes a network status bit to the native dispatch source on each connectivity broadcast. It
 * sends OFFLINE (1) when no active network is connected, WLAN (4) for Wi-Fi and WWAN (8) for any
 * other connected type; LAN (2) is never produced here. Cancel unregisters the receiver before the
 * base cancel.
 */
package com.g5e;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class KDDispatchSourceNetworkStatus extends KDNativeDispatchSource
{
	public static final int KD_DISPATCH_NETWORKSTATUS_OFFLINE = 1 << 0;
	public static final int KD_DISPATCH_NETWORKSTATUS_LAN = 1 << 1;
	public static final int KD_DISPATCH_NETWORKSTATUS_WLAN = 1 << 2;
	public static final int KD_DISPATCH_NETWORKSTATUS_WWAN = 1 << 3;

	private BroadcastReceiver m_receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			onConnectivityAction();
		}
	};
	/**
	 * Field initializers run after the superclass constructor, so m_Context is already set here.
	 */
	private ConnectivityManager m_manager = (ConnectivityManager) m_Context.getSystemService(Context.CONNECTIVITY_SERVICE);

	KDDispatchSourceNetworkStatus(Context context)
	{
		super(context);
		// No receiver is registered when the connectivity service is unavailable.
		if(m_manager != null) m_Context.registerReceiver(m_receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public void Cancel()
	{
		if(m_receiver != null)
		{
			m_Context.unregisterReceiver(m_receiver);
			// Nulling the receiver makes a repeated Cancel skip unregistering.
			m_receiver = null;
		}
		super.Cancel();
	}

	private void onConnectivityAction()
	{
		NetworkInfo networkInfo = m_manager.getActiveNetworkInfo();

		long status;
		if(networkInfo == null || !networkInfo.isConnected())
		{
			status = KD_DISPATCH_NETWORKSTATUS_OFFLINE;
		}
		else
		{
			// Example: a connected mobile or Ethernet network reports WWAN, because only Wi-Fi is
			// told apart.
			status = (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) ? KD_DISPATCH_NETWORKSTATUS_WLAN : KD_DISPATCH_NETWORKSTATUS_WWAN;
		}
		PushData(status);
	}
}
