package com.talmenex.jeeran;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Provides search suggestions based on a search term and records newly entered
 * queries.
 */
public class MySuggestionProvider extends SearchRecentSuggestionsProvider {
	/**
	 * Must match the authority this provider is declared under, or saved suggestions cannot be
	 * queried.
	 */
	public final static String AUTHORITY = "com.talmenex.MySuggestionProvider";
	/**
	 * Stores whole queries only, not second-line text.
	 */
	public final static int MODE = DATABASE_MODE_QUERIES;

	public MySuggestionProvider() {
		setupSuggestions(AUTHORITY, MODE);
	}

}
