/*
 * Runs a fixed chain of requests for one content card: metadata, then similar contents if
 * ContentFragment.allowSimilar is set, then episodes if the content has any, ending in show(). A
 * failed step still moves on to the next. Metadata and episode errors are reported through
 * GlobalVar, while errors for similar contents are not. One shared instance holds the card being
 * loaded, and an answer is dropped once that card is no longer in fragment, because cancel()
 * cleared it or load() started another card.
 */
package ag.a24h._leanback.activities.fragments.content;

import ag.a24h._leanback.activities.fragments.ContentFragment;
import ag.a24h.api.Message;
import ag.a24h.api.models.contents.Content;
import ag.common.tools.GlobalVar;

import android.util.Log;

import java.util.ArrayList;

/**
 * Loads what a content card shows besides the content itself: its metadata (purchase, history,
 * favourite), similar contents and, for a series, seasons and episodes; then has the card show its
 * buttons. cancel() drops the answers of a card that is gone.
 */
public class ContentLoader {
    private static final String TAG = ContentLoader.class.getSimpleName();
    /**
     * There is a single shared loader, so each new load replaces the card whose answers are
     * accepted.
     */
    private static final ContentLoader instance = new ContentLoader();

    /**
     * The card being loaded; answers for another card are dropped.
     */
    private ContentFragment fragment;

    public static ContentLoader getInstance() {
        return instance;
    }

    public void cancel() {
        fragment = null;
    }

    public void load(ContentFragment contentFragment) {
        // Set before the null check, so even a card with no content stops answers for the previous
        // card. With no content, show() is not called.
        fragment = contentFragment;
        final Content content = contentFragment.getContent();
        if (content == null) return;
        Log.i(TAG, "load: " + content.getId());
        content.metadata(new Content.Metadata.Loader() {
            @Override
            public void onLoad(Content.Metadata metadata) {
                // The identity check makes an answer stale after any later load() or cancel().
                if (fragment != contentFragment) return;
                contentFragment.setContentMetadata(metadata);
                loadSimilar(contentFragment, content);
            }

            @Override
            public void onError(int code, Message message) {
                if (fragment != contentFragment) return;
                GlobalVar.GlobalVars().error(message, 2);
                loadSimilar(contentFragment, content);
            }
        });
    }

    protected void loadSimilar(ContentFragment contentFragment, Content content) {
        // With similar contents turned off, the chain goes straight to episodes without a request.
        if (!ContentFragment.allowSimilar) {
            loadEpisodes(contentFragment, content);
            return;
        }
        content.similar(new Content.Loader() {
            @Override
            public void onLoad(Content[] similar) {
                if (fragment != contentFragment) return;
                contentFragment.setSimilar(similar);
                loadEpisodes(contentFragment, content);
            }

            @Override
            public void onError(int code, Message message) {
                if (fragment != contentFragment) return;
                loadEpisodes(contentFragment, content);
            }
        });
    }

    protected void loadEpisodes(ContentFragment contentFragment, Content content) {
        // Contents without episodes need no request, so the card is shown at once.
        if (!content.hasEpisodes()) {
            contentFragment.show();
            return;
        }
        content.loadEpisodes(new Content.LoaderEpisodesContents() {
            @Override
            public void onLoad(Content[] episodes) {
                if (fragment != contentFragment) return;
                // Seasons come from the content's own children whose content_type is "season", not
                // from the episodes answer. A null contents list gives an empty seasons array.
                ArrayList<Content> seasons = new ArrayList<>();
                if (content.contents != null)
                    for (Content child : content.contents)
                        if ("season".equals(child.content_type)) seasons.add(child);
                // Seasons are set before episodes, and show() runs only after both are in place.
                contentFragment.setSeasons(seasons.toArray(new Content[0]));
                contentFragment.setEpisodes(episodes);
                contentFragment.show();
            }

            @Override
            public void onError(int code, Message message) {
                if (fragment != contentFragment) return;
                GlobalVar.GlobalVars().error(message, 2);
                contentFragment.show();
            }
        });
    }
}
