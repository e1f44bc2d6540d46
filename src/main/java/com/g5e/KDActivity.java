/*
 * The splash is a separate ImageView window added when the activity first attaches, and
 * dismissSplash fades it out and removes it. A ContentObserver on the auto-rotate setting swaps
 * each fixed requested orientation for its sensor variant while auto-rotate is on, and back again
 * when it is off. Window features, flags, the black background and the cutout mode are set before
 * super.onCreate. Fullscreen UI flags are reapplied on system UI changes and whenever focus is
 * gained.
 */
package com.g5e;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

// Base activity that shows a splash screen and follows the system auto-rotation setting.

@SuppressLint("Registered")
public class KDActivity extends Activity
{
	// Fields

	protected final Handler m_Handler = new Handler();

	private ImageView m_Splash;
	/**
	 * Set by dismissSplash even when no splash exists yet, so a dismissal before attach keeps the
	 * splash from ever appearing.
	 */
	private boolean m_SplashDismissed;

	/**
	 * Change callbacks are delivered through m_Handler, and self notifications are accepted too.
	 */
	private final ContentObserver m_SystemSettingsObserver = new ContentObserver(m_Handler)
	{
		@Override
		public boolean deliverSelfNotifications()
		{
			return true;
		}

		@Override
		public void onChange(boolean selfChange)
		{
			onChange(selfChange, null);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri)
		{
			// Example: with auto-rotate on, a requested LANDSCAPE becomes SENSOR_LANDSCAPE, and
			// turning it off maps it back; any other requested orientation is left alone.
			if(Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) != 0)
			{
				if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				else if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				else if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
			else
			{
				if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				else if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				else if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
		}
	};

	// Methods

	public void dismissSplash()
	{
		m_SplashDismissed = true;
		if(m_Splash == null) return;

		// The field is cleared before animating, so a second call returns early instead of fading
		// the same view again.
		final ImageView splash = m_Splash;
		m_Splash = null;

		// Fades alpha to 0 over 600 ms with acceleration; the window is removed only when the fade
		// ends.
		final Animator animator = ObjectAnimator.ofFloat(splash, "alpha", 0.0f);
		animator.addListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				getWindowManager().removeView(splash);
				splash.setImageDrawable(null);
			}
		});
		animator.setDuration(600).setInterpolator(new AccelerateInterpolator());
		animator.start();
	}

	@Override
	public void onAttachedToWindow()
	{
		if(m_Splash == null && !m_SplashDismissed)
		{
			// getIdentifier returns 0 when no drawable named logo exists, and in that case no
			// splash is shown.
			final int logo = getResources().getIdentifier("drawable/logo", null, getPackageName());
			if(logo != 0)
			{
				m_Splash = new ImageView(this);
				m_Splash.setImageResource(logo);
				m_Splash.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// LAST_APPLICATION_WINDOW keeps the splash above the activity's own window, and
				// the translucent format lets the fade reveal what lies beneath.
				final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.LAST_APPLICATION_WINDOW, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN, PixelFormat.TRANSLUCENT);
				// Copies the activity's cutout mode so the splash covers the same area as the
				// activity window.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
					layoutParams.layoutInDisplayCutoutMode = getWindow().getAttributes().layoutInDisplayCutoutMode;
				KDUtils.setFullscreenUiVisibility(m_Splash);
				getWindowManager().addView(m_Splash, layoutParams);
			}
		}
		super.onAttachedToWindow();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Registering and then calling onChange directly applies the current auto-rotate setting
		// at once instead of waiting for the first change.
		getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, m_SystemSettingsObserver);
		m_SystemSettingsObserver.onChange(true);
		// These window settings come before super.onCreate, since requestWindowFeature must be
		// called before any content is created.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		getWindow().setBackgroundDrawableResource(android.R.color.black);
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
		super.onCreate(savedInstanceState);

		final View windowView = getWindow().getDecorView();
		windowView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
		{
			@Override
			public void onSystemUiVisibilityChange(int visibility)
			{
				KDUtils.setFullscreenUiVisibility(windowView);
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		// Matches the registration made in onCreate.
		getContentResolver().unregisterContentObserver(m_SystemSettingsObserver);
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if(!hasFocus) return;

		// Acts only on gaining focus; losing focus leaves the flags as they are.
		KDUtils.setFullscreenUiVisibility(getWindow().getDecorView());
	}
}
