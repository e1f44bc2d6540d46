/*
 * Defines the Java contract between the engine's store and a billing provider. Provider starts
 * purchases and restores and returns Request objects. Product and Request expose the text, prices,
 * IDs, receipts and states the engine reads. Context links a provider to the KDNativeContext and
 * its config. The provider reports every change of a Request by passing it to
 * Context.onRequestStateChanged, which goes to native code.
 */
package com.g5e;

import android.app.Activity;

import org.json.JSONObject;

/**
 * The engine's view of an in-app store: a provider sells products through requests, and reports
 * each request's state changes through its context.
 */
public class KDNativeStore
{
	public interface Provider
	{
		Request BeginPurchase(Product product);
		void Close();
		void FinishPurchase(Request request, boolean isSuccess);
		String GetAppLink();
		Product GetProduct(String productID);
		Request RestorePurchases();
		String GetTitle();
	}

	public static abstract class Product
	{
		public abstract String GetCurrencyCode();
		public abstract String GetID();
		public abstract String GetIconURL();
		public abstract String GetLocalizedDescription();
		public abstract String GetLocalizedPrice();
		public abstract String GetLocalizedTitle();
		public abstract Object GetNativeObject();
		public abstract int GetRewardAmount();
	}

	public static abstract class Request
	{
		public abstract String GetLocalizedError();
		public abstract Object GetNativeObject();
		public abstract String GetOrderID();
		public abstract String GetProductID();
		public abstract String GetReceipt();
		public abstract int GetState();
	}

	/**
	 * Made by the engine for a provider, with the provider's config, or null.
	 */
	public static class Context
	{
		private final KDNativeContext m_Native;
		private final JSONObject m_Config;

		public Context(KDNativeContext nativeContext, JSONObject config)
		{
			m_Native = nativeContext;
			m_Config = config;
		}

		public KDNativeContext getNative()
		{
			return m_Native;
		}

		public JSONObject getConfig()
		{
			return m_Config;
		}

		/**
		 * The app's string resource of that name.
		 */
		public String getString(String name)
		{
			final Activity activity = m_Native.getActivity();
			// getIdentifier returns 0 for an unknown name, and getString(0) then throws
			// Resources.NotFoundException, so the name must match a string resource in the app's
			// own package.
			return activity.getString(activity.getResources().getIdentifier(name, "string", activity.getPackageName()));
		}

		/**
		 * Hands the request to the engine.
		 */
		public native void onRequestStateChanged(Request request);
	}
}
