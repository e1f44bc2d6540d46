/*
 * Hosts the native library. onCreate loads the library named in the android.app.lib_name metadata,
 * or "main" when that is absent, then starts the native context, initializes notifications and
 * hands the package name to onCreateNative. Lifecycle, configuration, intent, result and
 * permission callbacks are forwarded to KDNativeContext or to native methods, and m_NativeLoaded
 * gates native teardown. A pause while finishing posts onDestroy itself, which ends the process.
 * The static helpers add and remove overlay views either as windows or as content views.
 */
package com.g5e;

import android.app.Activity;
import android.app.NativeActivity;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.core.app.a;

import java.util.ArrayList;
import java.util.List;

public class KDNativeActivity extends KDActivity implements a.b
{
	// Fields

	private final KDNativeContext m_NativeContext = new KDNativeContext(this);
	/**
	 * Told about a data change on every pause.
	 */
	private final BackupManager m_BackupManager = new BackupManager(this);
	private boolean m_NativeLoaded;

	// Methods

	public static void addContentView(Activity hostActivity, View view)
	{
		if(hostActivity instanceof NativeActivity)
		{
			// For a NativeActivity the view becomes its own transparent application window instead
			// of a child of the content view.
			WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(/* type */ WindowManager.LayoutParams.TYPE_APPLICATION, /* flags */ WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN, /* format */ PixelFormat.TRANSPARENT);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
				layoutParams.layoutInDisplayCutoutMode = hostActivity.getWindow().getAttributes().layoutInDisplayCutoutMode;
			// Copies the host's system UI flags so the overlay keeps the same fullscreen state.
			view.setSystemUiVisibility(hostActivity.getWindow().getDecorView().getSystemUiVisibility());
			hostActivity.getWindowManager().addView(view, layoutParams);
		}
		else hostActivity.addContentView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, /* gravity */ Gravity.LEFT | Gravity.TOP | Gravity.FILL));
	}

	public static void removeContentView(Activity hostActivity, View view)
	{
		if(hostActivity instanceof NativeActivity)
		{
			// Only views still attached to a window can be removed from the window manager.
			if(view.getWindowToken() != null) hostActivity.getWindowManager().removeView(view);
		}
		else
		{
			// A null parent means the view is not in any layout, so nothing is removed.
			ViewGroup parent = (ViewGroup) view.getParent();
			if(parent != null) parent.removeView(view);
		}
	}

	@Override
	protected void attachBaseContext(Context newBase)
	{
		super.attachBaseContext(KDNativeApplication.applyLanguageOverride(newBase));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results go only to the native context; super is not called.
		m_NativeContext.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Left empty, so the back key never finishes the activity.
	 */
	@Override
	public void onBackPressed()
	{
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// The native context sees the new configuration before super handles it.
		m_NativeContext.onConfigurationChanged(newConfig);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		try
		{
			final String libName = KDUtils.getMetaDataString(this, "android.app.lib_name");
			// Must succeed before any native call below can work.
			System.loadLibrary(libName == null ? "main" : libName);
			m_NativeLoaded = true;
			m_NativeContext.start();

			KDNativeNotification.init(this);

			// Pass the package name as the only argument to native code.

			final List<String> paths = new ArrayList<>();
			paths.add(getPackageName());
			onCreateNative(paths.toArray(new String[paths.size()]));
		}
		catch(Throwable t)
		{
			// If loadLibrary itself failed, m_NativeLoaded stays false so onDestroy skips native
			// teardown; super.onCreate still runs below, as Activity requires.
			t.printStackTrace();
			finish();
		}

		super.onCreate(savedInstanceState);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
			// Notify native code whenever the window insets change.
			getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener()
			{
				@Override
				public WindowInsets onApplyWindowInsets(final View view, final WindowInsets windowInsets)
				{
					// Passes null as the configuration on inset changes, then leaves the insets to
					// the view's default handling.
					m_NativeContext.onConfigurationChanged(null);
					return view.onApplyWindowInsets(windowInsets);
				}
			});
		}
	}

	@Override
	protected void onDestroy()
	{
		// Native teardown comes before super.onDestroy and before the native context stops; without
		// the native library there is nothing to tear down.
		if(m_NativeLoaded) onDestroyNative();
		super.onDestroy();

		if(m_NativeLoaded) m_NativeContext.stop();

		// Terminate the process completely.
		// The process exits after teardown, so nothing from this run remains in memory for a later
		// launch.
		System.exit(0);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		m_NativeContext.onNewIntent(this, intent);
	}

	@Override
	protected void onPause()
	{
		// Native pause runs before super.onPause, just as native resume runs before
		// super.onResume.
		onPauseNative();

		super.onPause();

		// When finishing, onDestroy is posted to run after this pause returns, so teardown and
		// process exit do not wait for the system's destroy callback.
		if(isFinishing())
			m_Handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					onDestroy();
				}
			});

		m_BackupManager.dataChanged();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		m_NativeContext.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onResume()
	{
		onResumeNative();

		super.onResume();
	}

	@Override
	public boolean onSearchRequested()
	{
		// Default search handling runs only when the manufacturer string matches; otherwise
		// returning true consumes the request.
		if("Amazon".equals(Build.MANUFACTURER)) return super.onSearchRequested();
		return true;
	}

	// Native methods

	private native void onCreateNative(String[] arguments);
	private native void onDestroyNative();
	private native void onPauseNative();
	private native void onResumeNative();
}
