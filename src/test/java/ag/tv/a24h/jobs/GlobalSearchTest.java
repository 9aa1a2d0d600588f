package ag.tv.a24h.jobs;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ag.tv.a24h.host.Remote;

/**
 * Android's global search asks VideoSearchProvider in a process that it starts (no activity yet) on a TV
 * that signed in before; a row chosen there opens its card through the app's searchable activity.
 */
public class GlobalSearchTest extends LeanbackSession {
    private final Application app = RuntimeEnvironment.getApplication();

    @Override
    public void start() {
        // the search starts the process
    }

    @Test
    public void aFreshProcessFindsAFilmAndAProgrammeWhoseRowsOpenTheirCards() throws Exception {
        remote = new Remote(); // the manifest's providers, which the process starts with
        SearchableInfo searchable = null;
        for (ResolveInfo found : app.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_SEARCH).setPackage(app.getPackageName()), PackageManager.GET_META_DATA))
            if (found.activityInfo.metaData != null && found.activityInfo.metaData.containsKey("android.app.searchable"))
                searchable = SearchableInfo.getActivityMetaData(app, found.activityInfo, 0);
        assertTrue(searchable.shouldIncludeInGlobalSearch());
        // a TV that never signed in: the server refuses the search, which gives no rows
        assertTrue(rows(searchable, "the").isEmpty());

        stored();
        Map<String, String> rows = rows(searchable, "the");
        assertTrue(rows.toString(), rows.keySet().containsAll(List.of("The Long Road", "Weather")));

        // the row's id as Android's search appends it (encoded), then plain
        open(searchable, Uri.encode(rows.get("The Long Road")));
        assertTrue(String.join("|", remote.texts()), remote.waitFor("A family drives across the country.", 5000));
        open(searchable, rows.get("Weather"));
        assertTrue(String.join("|", remote.texts()), remote.waitFor("Weather: News, 2024", 5000));
    }

    /** The suggestions as Android's search asks them (SearchManager.getSuggestions): title to the row's intent data id. */
    private Map<String, String> rows(SearchableInfo searchable, String word) {
        Map<String, String> rows = new HashMap<>();
        try (Cursor c = ((SearchManager) app.getSystemService(Context.SEARCH_SERVICE)).getSuggestions(searchable, word, 50)) {
            while (c.moveToNext())
                rows.put(c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)), c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID)));
        }
        return rows;
    }

    /** What Android's search sends for a chosen row: the suggestion's action and data (the row's id appended) to the searchable activity. */
    private void open(SearchableInfo searchable, String id) throws Exception {
        remote.open(new Intent(searchable.getSuggestIntentAction(), Uri.parse(searchable.getSuggestIntentData() + "/" + id)).setComponent(searchable.getSearchActivity()));
    }
}
