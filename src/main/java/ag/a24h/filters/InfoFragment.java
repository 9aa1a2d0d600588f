/*
 * Detail panel that fills in name, age mark, both ratings, description and an info line for the
 * focused grid item, and opens the item on click. The host intent's "filter_type" decides whether
 * items are read as Program or Video. "select_object" takes the object from the event's "obj"
 * extra; "click_object" uses only the id.
 */
package ag.a24h.filters;

import ag.a24h.R;
import ag.a24h.api.Metrics;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.system.Countrie;
import ag.a24h.api.models.system.Genre;
import ag.a24h.common.Base24hFragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class InfoFragment extends Base24hFragment {

    /**
     * Read in onCreateView; it stays null if there is no activity at that point.
     */
    private String filterType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_info, container, false);
        init();
        if(getActivity()!=null) filterType = getActivity().getIntent().getStringExtra("filter_type");

        return mMainView;
    }

    @Override
    protected void onEvent(String event, long id, Intent data) {
        super.onEvent(event, id, data);
        switch (event) {
            case "click_object":
                if (filterType.equals("program")) {
                    Metrics.event("show_program", id);
                    // The id is narrowed to int for showProduct; the video case passes the long id
                    // unchanged.
                    showProduct((int) id);
                }
                // The two checks are independent; a filter type that is neither "program" nor
                // "video" ignores the event.
                if (filterType.equals("video")) {
                    Metrics.event("show_video", id);
                    showVideo(id);
                }
                break;
            case "select_object":
                if (filterType.equals("program")) {
                    // The item arrives serialized under "obj", and the cast must match the filter
                    // type.
                    Program program = (Program) data.getSerializableExtra("obj");
                    showInfo(program);
                }
                if (filterType.equals("video")) {
                    Video program = (Video) data.getSerializableExtra("obj");
                    showInfo(program);
                }
                break;
        }
    }

    private void showInfo(Video program) {
        if(getActivity()==null) return;
        StringBuilder info = new StringBuilder();

        // Genres are joined first, then countries and year, all separated by ", ". Genres Drama and Comedy
        // with country France give "Drama, Comedy, France".
        if (program.genres != null)
            for (Genre genre : program.genres) {
                if (info.length() > 0)
                    info.append(", ");
                info.append(genre.name);
            }

        if (program.countries != null)
            for (Countrie country : program.countries) {
                if (info.length() > 0)
                    info.append(", ");
                info.append(country.name);
            }

        // The year gets the postfix_year string as a suffix, e.g. "Drama, France, 2010" followed
        // by that suffix.
        if (program.year != null) {
            if (info.length() > 0)
                info.append(", ");
            info.append(program.year).append(getString(R.string.postfix_year));
        }

        ((TextView) mMainView.findViewById(R.id.prodName)).setText(program.name);
        // An age of 0 or less hides the badge; an age of 16 shows "16+".
        if (program.age > 0) {
            ((TextView) mMainView.findViewById(R.id.prodAge)).setText(program.age + "+");
            mMainView.findViewById(R.id.prodAge).setVisibility(View.VISIBLE);
        } else
            mMainView.findViewById(R.id.prodAge).setVisibility(View.GONE);

        // Each rating block is shown only for a positive value and hidden otherwise.
        if (program.ratingIMDB > 0) {
            ((TextView) mMainView.findViewById(R.id.imdbVal)).setText(String.valueOf(program.ratingIMDB));
            mMainView.findViewById(R.id.imdbView).setVisibility(View.VISIBLE);
        } else
            mMainView.findViewById(R.id.imdbView).setVisibility(View.GONE);

        if (program.ratingKinopoisk > 0) {
            ((TextView) mMainView.findViewById(R.id.kpVal)).setText(String.valueOf(program.ratingKinopoisk));
            mMainView.findViewById(R.id.kpView).setVisibility(View.VISIBLE);
        } else
            mMainView.findViewById(R.id.kpView).setVisibility(View.GONE);

        // Falls back to the full description when the short one is null or empty.
        String description = program.shortDescription;
        if (description == null || description.length() == 0) description = program.description;

        ((TextView) mMainView.findViewById(R.id.prodDescription)).setText(description);
        ((TextView) mMainView.findViewById(R.id.prodInfo)).setText(info.toString());

    }

    /**
     * Program version: no genres, the year comes first with a literal " г" suffix, only the short
     * description is shown, and a null item is ignored.
     */
    private void showInfo(Program p) {
        if(getActivity()==null) return;
        if (p == null) return;
        StringBuilder info = new StringBuilder();

        // Every part is written with a leading ", ", e.g. year 2010 and country France give ",
        // 2010 г, France", which becomes "2010 г, France".
        if (p.year != null)
            info.append(", ").append(p.year).append(" г");
        if (p.countries != null)
            for (Countrie c : p.countries) {
                info.append(", ").append(c.name);
            }

        // drop the leading ", "
        String nfo = info.length() > 0 ? info.substring(2) : "";

        ((TextView) mMainView.findViewById(R.id.prodName)).setText(p.name);

        if (p.age > 0) {
            ((TextView) mMainView.findViewById(R.id.prodAge)).setText(p.age + "+");
            mMainView.findViewById(R.id.prodAge).setVisibility(View.VISIBLE);
        } else
            mMainView.findViewById(R.id.prodAge).setVisibility(View.GONE);

        // Rating blocks follow the same rule as for videos: shown only for a positive value.
        if (p.ratingIMDB > 0) {
            ((TextView) mMainView.findViewById(R.id.imdbVal)).setText(String.valueOf(p.ratingIMDB));
            mMainView.findViewById(R.id.imdbView).setVisibility(View.VISIBLE);
        } else
            mMainView.findViewById(R.id.imdbView).setVisibility(View.GONE);

        if (p.ratingKinopoisk > 0) {
            ((TextView) mMainView.findViewById(R.id.kpVal)).setText(String.valueOf(p.ratingKinopoisk));
            mMainView.findViewById(R.id.kpView).setVisibility(View.VISIBLE);
        } else
            mMainView.findViewById(R.id.kpView).setVisibility(View.GONE);

        ((TextView) mMainView.findViewById(R.id.prodDescription)).setText(p.shortDescription);
        ((TextView) mMainView.findViewById(R.id.prodInfo)).setText(nfo);
    }

}
