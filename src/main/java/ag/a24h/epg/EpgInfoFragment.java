/*
 * Shows the details of one programme picked in the guide and offers a favourite toggle and a
 * "more" button. A "show_program" event delivers the programme object and its id, and showSchedule
 * then fills in the poster, description, age, genre and year, ratings and title. A later
 * "select_info" with the same id moves focus to the more button. The favourite button adds or
 * removes the programme through Users with this fragment as the loader, and onLoad replaces
 * current with the returned programme. Visibility follows guide events, and key handling keeps Up
 * and Down inside the panel while Left sends the guide back.
 */
package ag.a24h.epg;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Program;
import ag.a24h.common.Base24hFragment;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class EpgInfoFragment extends Base24hFragment implements Program.LoaderOne {

    private ImageView mImageView;
    private TextView mTextView, mTextName, mTextAge;
    private TextView mTextGenresYear;
    /**
     * program is the object received with "show_program"; current starts as the same object and is
     * replaced by onLoad, so the favourite state it carries is the latest one returned.
     */
    private Program current, program;
    /**
     * Event id of the last "show_program", matched against "select_info" and sent back with
     * "return_epg".
     */
    private long schedule_id =0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_epg_info, container, false);
        main();

        mImageView = mMainView.findViewById(R.id.guidePrevView);
        mTextAge = mMainView.findViewById(R.id.prodAge);
        mTextGenresYear =mMainView.findViewById(R.id.prodGenresYear);
        mTextView   = mMainView.findViewById(R.id.epgDescription);
        mTextName = mMainView.findViewById(R.id.epgName);


        // Toggles the favourite: if a favorite is set, the entry is deleted by its id, otherwise
        // the programme is added. Nothing happens until a programme has been shown.
        mMainView.findViewById(R.id.favProduct).setOnClickListener((v) ->{
            if(current == null)
                return;
            if(current.favorite !=null)
                Users.favoritesDelete(current.favorite.id, this);
            else
                Users.favorites(program, this);
        });

        mMainView.findViewById(R.id.moreButton).setOnClickListener((v) ->{
            if(current != null)
                showProduct(current.id);
        });

        // Enter opens the product on key down and is consumed here. Every other
        // key is consumed, so focus cannot leave the button by default navigation. A Left press
        // also sends "return_schedule".
        mMainView.findViewById(R.id.moreButton).setOnKeyListener((v, keyCode, event) ->{
            if(GlobalVar.isEnter(event)) {
                if(current !=null && event.getAction() == KeyEvent.ACTION_DOWN)
                    showProduct(current.id);
                return true;
            }
            if(keyCode ==KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN) {
                action("return_schedule", program.getId(), program);
            }
            return true;
        });

        return mMainView;
    }

    @Override
    protected void onEvent(String event, long id, Intent data) {
        super.onEvent(event, id, data);

        //слушаем глобальное событие и нажатии на передачу
        switch (event) {
            case "categorie_focus":
            case "return_channel":
                mMainView.setVisibility(View.GONE);
                break;
            case "epg_select_channel_archive":
            case "epg_select_channel":
                mMainView.setVisibility(View.VISIBLE);
                break;
            case "show_program":
                mMainView.setVisibility(View.VISIBLE);
                // Expects the programme under the "obj" extra, so data must not be null for this
                // event.
                program =(Program) data.getSerializableExtra("obj");
                schedule_id =id;
                current =program;
                showSchedule();
                break;
            case "select_info":
                if(id == schedule_id)
                    select();
                break;
        }
    }

    private void select() {
        mMainView.findViewById(R.id.moreButton).requestFocus();
    }

    private void showSchedule() {
        String avatar =program.getImage("poster");

        if(avatar!=null && !avatar.isEmpty()) {
            // Requests a poster sized to the screen scale; with a scale of 1 the URL ends in
            // "?w=400&h=300".
            String url =avatar + "?w=" + GlobalVar.scaleVal(400) + "&h=" +GlobalVar.scaleVal(300);
            // Clears the old poster first so the previous programme's image does not stay visible
            // while the new one loads.
            mImageView.setImageDrawable(null);
            if (!url.isEmpty())
                Picasso.get().load(url).into(mImageView);
        } else
            mImageView.setImageDrawable(null);

        mTextView.setText(program.shortDescription);

        // An age of 16 shows "16+"; zero or less hides the label.
        if(program.age > 0) {
            mTextAge.setVisibility(View.VISIBLE);
            mTextAge.setText(String.valueOf(program.age) + "+");
        } else {
            mTextAge.setVisibility(View.GONE);
        }

        // Builds "first genre, year" text: genres [Drama] and year 2010 give "Drama, 2010"
        // followed by the year suffix string. With no genres only the year part remains, and with
        // neither the text is empty.
        String text ="";
        if(program.genres!=null && program.genres.length>0) {
            text +=program.genres[0].name;
        }
        if(program.year!=null ) {
            if(text.length()>0)
                text +=", ";
            text +=program.year + WinTools.getString(R.string.postfix_year);
        }
        mTextGenresYear.setText(text);

        // Each rating block is shown only for a positive value and hidden otherwise.
        if(program.ratingIMDB> 0) {
            ((TextView)mMainView.findViewById(R.id.imdbVal)).setText(String.valueOf(program.ratingIMDB));
            mMainView.findViewById(R.id.imdbView).setVisibility(View.VISIBLE);
        } else {
            mMainView.findViewById(R.id.imdbView).setVisibility(View.GONE);
        }

        if(program.ratingKinopoisk> 0) {
            ((TextView)mMainView.findViewById(R.id.kpVal)).setText(String.valueOf(program.ratingKinopoisk));
            mMainView.findViewById(R.id.kpView).setVisibility(View.VISIBLE);
        } else {
            mMainView.findViewById(R.id.kpView).setVisibility(View.GONE);
        }

        mTextName.setText(program.name);
    }


    /**
     * Up and Down presses are always consumed so focus cannot move vertically out of the panel.
     * Left is consumed too, and when the more button has focus and a programme is set, it returns
     * to the schedule entry by schedule_id. Other keys return false.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if(mMainView.findViewById(R.id.moreButton).isFocused()  && program != null)
                        action("return_epg", schedule_id);
                    return true;
            }
        }
        return false;
    }

    /**
     * Result callback of the favourite calls; the returned programme becomes current for the next
     * toggle and for the more button.
     */
    @Override
    public void onLoad(Program program) {
        current =program;
    }

    @Override
    public void onError(int code, Message error) {
        GlobalVar.GlobalVars().error(error, 2);
    }
}
