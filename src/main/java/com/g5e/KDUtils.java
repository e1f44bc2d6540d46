/*
 * Static helpers for activities: one switches a view's system bars to sticky immersive mode, the
 * other reads a string from the activity's manifest meta-data.
 */
package com.g5e;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

public class KDUtils
{
	/**
	 * Hides the status and navigation bars in sticky immersive mode, laid out as if they were not
	 * there.
	 */
	public static void setFullscreenUiVisibility(View view)
	{
		// The three LAYOUT flags keep the content sized for a full screen whether the bars show or
		// not, so the layout does not jump; IMMERSIVE_STICKY lets a swipe show the bars for a
		// moment without clearing the HIDE flags.
		view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	/**
	 * Returns the activity's manifest meta-data string of that name, or null where it is absent.
	 */
	public static String getMetaDataString(Activity activity, String name)
	{
		try
		{
			// Without GET_META_DATA, metaData would not be filled in; a null Bundle here means the
			// activity declares no meta-data.
			final Bundle metaData = activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA).metaData;
			// Bundle.getString also gives null when the key holds a value that is not a string.
			return metaData == null ? null : metaData.getString(name);
		}
		catch(PackageManager.NameNotFoundException e)
		{
			return null;
		}
	}
}
