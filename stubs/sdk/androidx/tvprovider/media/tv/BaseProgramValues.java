// Stand-in for the AndroidX TV provider library (androidx.tvprovider:tvprovider), which no
// registry here serves. Shared builder of the preview and watch-next rows: each setter writes the
// platform TvContract column; toContentValues() gives the row for ContentResolver.insert.
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.content.Intent;
import android.media.tv.TvContract;
import android.net.Uri;

abstract class BaseProgramValues<T extends BaseProgramValues<T>> {
    final ContentValues values = new ContentValues();

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    public T setId(long id) {
        values.put(TvContract.BaseTvColumns._ID, id);
        return self();
    }

    public T setType(int type) {
        values.put(TvContract.PreviewPrograms.COLUMN_TYPE, type);
        return self();
    }

    public T setTitle(String title) {
        values.put(TvContract.PreviewPrograms.COLUMN_TITLE, title);
        return self();
    }

    public T setDescription(String description) {
        values.put(TvContract.PreviewPrograms.COLUMN_SHORT_DESCRIPTION, description);
        return self();
    }

    public T setPosterArtUri(Uri uri) {
        values.put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI, uri == null ? null : uri.toString());
        return self();
    }

    public T setPosterArtAspectRatio(int ratio) {
        values.put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, ratio);
        return self();
    }

    public T setContentId(String contentId) {
        values.put(TvContract.PreviewPrograms.COLUMN_CONTENT_ID, contentId);
        return self();
    }

    public T setInternalProviderId(String id) {
        values.put(TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, id);
        return self();
    }

    public T setIntent(Intent intent) {
        values.put(TvContract.PreviewPrograms.COLUMN_INTENT_URI, intent.toUri(Intent.URI_INTENT_SCHEME));
        return self();
    }

    /**
     * Because this setter sits in the shared base, WatchNextProgram.Builder gets setWeight too.
     * The library offers setWeight only on PreviewProgram.Builder, since the weight column belongs
     * to the preview programs table.
     */
    public T setWeight(int weight) {
        values.put(TvContract.PreviewPrograms.COLUMN_WEIGHT, weight);
        return self();
    }

    public T setDurationMillis(int duration) {
        values.put(TvContract.PreviewPrograms.COLUMN_DURATION_MILLIS, duration);
        return self();
    }

    public T setLastPlaybackPositionMillis(int position) {
        values.put(TvContract.PreviewPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS, position);
        return self();
    }
}
