/*
 * Content provider that stores recent search queries and offers them back as suggestions.
 * AUTHORITY and MODE must match the values used when the queries are saved.
 */
package cn.almetra.cartracker.track;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Provides suggestions based on recent search queries.
 */
public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {

	public static final String AUTHORITY = "cn.almetra.cartracker.SuggestionProvider";
	public static final int MODE = DATABASE_MODE_QUERIES;

	public SearchSuggestionProvider() {
		super();
		setupSuggestions(AUTHORITY, MODE);
	}
}
