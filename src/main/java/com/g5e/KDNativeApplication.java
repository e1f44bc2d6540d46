/*
 * Gives back a context whose resources use the language tag stored in the app's preferences, or
 * the same context when none is stored.
 */
package com.g5e;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class KDNativeApplication
{
	/**
	 * The engine keeps the player's language under "language" in the package-named preferences.
	 * Without it the context is returned as it is.
	 */
	public static Context applyLanguageOverride(Context context)
	{
		final String language = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString("language", null);
		if(language == null) return context;

		// Works on a copy, so the incoming context keeps its own locale; for example a stored "fr"
		// yields a context whose resources resolve French strings.
		final Configuration configuration = new Configuration(context.getResources().getConfiguration());
		configuration.setLocale(Locale.forLanguageTag(language));
		return context.createConfigurationContext(configuration);
	}
}
