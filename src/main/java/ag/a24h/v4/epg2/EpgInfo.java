/*
 * Shows a details panel for one TV guide entry (a Schedule) and lets the user add its program to
 * favorites or remove it. Events reaching onEvent drive the panel: "selectGuide" and "infoGuide"
 * pass a Schedule to selectGuide, which shows the panel and, for a new entry, posts mGuideRunnable
 * after 200 ms, so fast scrolling only renders the entry the user stops on. The runnable fills the
 * views through showGuide and asks Program.one for the full program, keeping the result only if
 * mGuide still points to that entry. current holds the latest Program, which decides the favorite
 * icon, and mGuide holds the displayed entry.
 */
package ag.a24h.v4.epg2;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Schedule;
import ag.a24h.common.BaseFragment;
import ag.a24h.tools.DataMain;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class EpgInfo extends BaseFragment {

    /**
     * Displayed schedule entry, assigned only in selectGuide; it stays null until the first entry
     * arrives, so the event and key handlers check it before use.
     */
    protected Schedule mGuide;
    /**
     * Program whose favorite record decides the star icon; replaced by the server's answer after
     * each favorite toggle and after Program.one finishes.
     */
    protected Program current;
    /**
     * Set when the user opens the product page from the more button and cleared by "selectGuide";
     * "epgProductHideInfo" reads it to choose between refocusing the button and going back to the
     * guide.
     */
    protected boolean showProduct = false;
    protected TextView mTextView;
    protected TextView mTextName;
    protected TextView mTextAge;
    protected TextView mTextGenresYear;
    protected ImageView mImageView;
    protected ImageView mImageFavoriteView;

    /**
     * Некая задержка перед сменой телепередачи, для предотвращения отображения, временно выбранной
     */
    private final Handler mHideHandler = new Handler();

    public EpgInfo( ) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate( R.layout.fragment_v4_epg_info, container, false );

        init();

        // Stays hidden until the first selectGuide call makes it visible.
        mMainView.setVisibility(View.GONE);

        mImageView      = mMainView.findViewById( R.id.guidePrevView );
        mTextAge        = mMainView.findViewById( R.id.prodAge );
        mTextGenresYear = mMainView.findViewById( R.id.prodGenresYear );
        mTextView       = mMainView.findViewById( R.id.epgDescription );
        mTextName       = mMainView.findViewById( R.id.epgName );
        mImageFavoriteView  = mMainView.findViewById( R.id.favProduct );
        // Toggles the favorite: when current already has a favorite record, that record is deleted
        // by its id, otherwise mGuide's program is added. Either way the returned Program replaces
        // current, "updateTop" is broadcast and the icon is redrawn. Errors are ignored, so the
        // icon keeps its old state.
        mImageFavoriteView.setOnClickListener( new View.OnClickListener( ) {
            @Override
            public void onClick(View v) {
                // Clicks that come before any entry was selected do nothing.
                if( current == null )
                    return;
                if( current.favorite != null )
                    Users.favoritesDelete( current.favorite.id, new Program.LoaderOne() {
                        @Override
                        public void onLoad( Program prog ) {
                            current = prog;
                            action( "updateTop", 0 );
                            updateView( );
                            updateView( );
                        }
                        @Override
                        public void onError( int err, Message code ) {
                        }
                    }  );
                else
                    Users.favorites( mGuide.program, new Program.LoaderOne() {
                        @Override
                        public void onLoad( Program prog ) {
                            current = prog;
                            action( "updateTop", 0 );
                            updateView( );
                        }
                        @Override
                        public void onError( int err, Message code ) {
                        }
                    }  );
            }
        });
        return mMainView;
    }

    @Override
    protected void onEvent( String event, long id, Intent intent ) {
        // Unknown events fall through the switch without effect.
        switch( event ) {
            case "ShowGuideEpg":
                mMainView.setVisibility(View.GONE);
                break;
            case "epgProductHideInfo":
                // If the product page closes for the displayed program and it had been opened from
                // this panel, focus goes back to the more button. Otherwise, after 50 ms,
                // "return_epg" is sent with the current entry's id.
                if( mGuide != null && mGuide.program.id == id && showProduct )
                    mMainView.findViewById( R.id.moreButton ).requestFocus();
                else
                    new Handler().postDelayed(new Runnable( ) {
                        public void run( ) {
                            // Checked when the runnable runs, because the post happens whether or
                            // not an entry exists.
                            if( mGuide != null )
                                action( "return_epg", mGuide.getId() );
                        }
                    }, 50 );
                break;
            case "infoGuide":
                // Unlike "selectGuide", this also moves focus to the more button and leaves
                // showProduct unchanged.
                selectGuide( (Schedule) intent.getSerializableExtra( "obj" ) );
                mMainView.findViewById( R.id.moreButton ).requestFocus();
                break;
            case "selectGuide":
                showProduct = false;
                selectGuide( (Schedule) intent.getSerializableExtra( "obj" ) );
                break;
        }
    }

    /**
     * Shows the add icon when current has no favorite record and the delete icon when it has one;
     * current must be non-null.
     */
    protected void updateView( ) {
        if( current.favorite == null )
            mImageFavoriteView.setImageResource( R.drawable.fav_blur );
        else
            mImageFavoriteView.setImageResource( R.drawable.fav_del );
    }

    protected void selectGuide( Schedule guide ) {
        // current gets the summary program at once, so the favorite icon has data before the full
        // load returns.
        current = guide.program;

        mMainView.setVisibility( View.VISIBLE );

        // Re-selecting the entry with the same id keeps the panel and its pending or finished load
        // as they are.
        if( mGuide != null && mGuide.getId( ) == guide.getId( ) )
            return;

        // Drops the pending display of the previous entry. For example, crossing three entries 100
        // ms apart shows only the third, 200 ms after it was reached.
        if( mGuide != null )
            mHideHandler.removeCallbacks( mGuideRunnable );
        mGuide = guide;
        mHideHandler.postDelayed( mGuideRunnable, 200 );
    }

    /**
     * Delayed display step, posted by selectGuide and removed again in selectGuide and
     * onDestroyView.
     */
    protected final Runnable mGuideRunnable = new Runnable() {
        @Override
        public void run() {

            // Captures the entry so that a late server answer is thrown away if another entry was
            // selected in the meantime (the check compares references).
            final Schedule guide = mGuide;
            Program.one( mGuide.program.getId( ), new Program.LoaderOne() {
                @Override
                public void onLoad( Program p1 ) {
                    if( guide != mGuide )
                        return;
                    current = p1;
                    updateView( );
                }

                @Override
                public void onError( int err, Message code ) {
                }
            } );
            // The panel is filled from the schedule data right away, without waiting for the
            // program load.
            showGuide( );
        }
    };

    /**
     * Fills the panel from mGuide's program: picture, description, age badge, genre and year line,
     * two ratings and title. mGuide must be non-null.
     */
    protected void showGuide( ) {
        String img = mGuide.program.getImage( );
        // The listener reads mGuide at click time, so it opens whatever entry is shown at that
        // moment.
        mMainView.findViewById( R.id.moreButton ).setOnClickListener( new View.OnClickListener( ){
            public void onClick( View v ) {
                showProduct = true;
                showProduct( (int) mGuide.program.id );
            }
        });

        // Puts a resize segment before "/res/". For example, if scaleVal gives 600 and 450,
        // "/x/res/p.jpg" becomes "/x/resize/600x450/res/p.jpg".
        if( img != null )
            img = img.replace( "/res/", "/resize/" + GlobalVar.scaleVal( 400 ) + "x" + GlobalVar.scaleVal( 300 ) + "/res/" );
        Log.i( TAG, "IMG:" + img );
        // Clears the old picture so the previous program's image does not linger while loading or
        // when there is no image.
        mImageView.setImageDrawable( null );
        if( img != null && !img.isEmpty( ) )
            Picasso.get( ).load( img ).into( mImageView );

        mTextView.setText( mGuide.program.shortDescription );

        DataMain.instanse( ).get( mGuide.channel_id );

        String genres = "";
        String age = "";
        if( mGuide.program.age > 0 )
            age = ", " + mGuide.program.age + "+";

        String year = mGuide.program.year == null ? "" : ", " + mGuide.program.year + getString( R.string.postfix_year );

        String rates = "";
        if( mGuide.program.ratingIMDB > 0 )
            rates = ", <b>IMDB</b>: " + mGuide.program.ratingIMDB;

        if( mGuide.program.ratingKinopoisk > 0 )
            rates += ", <b>" + WinTools.getString(R.string.title_kipopoisk)  + "</b>: " + mGuide.program.ratingKinopoisk;

        String duration = ", " + (mGuide.duration/60) + WinTools.getString( R.string.postfix_min );

        String gen = age + rates + year + duration;
        if( gen.length( ) >= 2 )
            gen = gen.substring( 2 );

        // The age badge appears only for a positive age; for example, 16 shows "16+".
        if( mGuide.program.age > 0 ) {
            mTextAge.setVisibility( View.VISIBLE );
            mTextAge.setText( String.valueOf( mGuide.program.age ) + "+" );
        } else
            mTextAge.setVisibility( View.GONE );

        // The genre line is the first genre's name, then the year with its suffix, with ", " only
        // when both exist. For example, genre "Drama" and year 2010 give "Drama, 2010" plus the
        // suffix.
        gen = "";
        if( mGuide.program.genres != null && mGuide.program.genres.length > 0 )
            gen = "" + mGuide.program.genres[ 0 ].name;

        if( mGuide.program.year != null ) {
            if (gen.length( ) > 0)
                gen += ", ";

            gen += mGuide.program.year + WinTools.getString( R.string.postfix_year );
        }
        mTextGenresYear.setText( gen );
        // Each rating block is shown only when its value is positive.
        if( mGuide.program.ratingIMDB > 0 ) {
            ((TextView) mMainView.findViewById( R.id.imdbVal )).setText( String.valueOf( mGuide.program.ratingIMDB ) );
            mMainView.findViewById( R.id.imdbView ).setVisibility( View.VISIBLE );
        } else
            mMainView.findViewById( R.id.imdbView ).setVisibility( View.GONE );

        if( mGuide.program.ratingKinopoisk > 0 ) {
            ((TextView) mMainView.findViewById( R.id.kpVal )).setText( String.valueOf( mGuide.program.ratingKinopoisk ) );
            mMainView.findViewById( R.id.kpView ).setVisibility( View.VISIBLE );
        } else
            mMainView.findViewById( R.id.kpView ).setVisibility( View.GONE );

        // When an episode is attached, the title is the episode name, prefixed by the series
        // number when that is positive (series 3 gives "3. name"). Otherwise the title is the
        // program name.
        String name = mGuide.program.name;
        if( mGuide.episode != null ) {
            name = mGuide.episode.name;
            if( mGuide.episode.series > 0 )
                name = mGuide.episode.series + ". " + name;
        }
        mTextName.setText( name );
    }

    @Override
    public void onDestroyView( ) {
        // Removes the pending display so it cannot touch views after they are destroyed.
        mHideHandler.removeCallbacks( mGuideRunnable );
        super.onDestroyView( );
    }

    @Override
    public boolean dispatchKeyEvent( KeyEvent event ) {
        // Only key-down events are handled; everything else returns false and goes to other
        // handlers.
        if( event.getAction() != KeyEvent.ACTION_DOWN )
            return false;
        switch( event.getKeyCode() ) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Left on the more button goes back to the guide with the entry id. The key counts
                // as handled even when mGuide is null.
                if( mMainView.findViewById( R.id.moreButton ).isFocused( ) ) {
                    if( mGuide != null )
                        action( "return_epg", mGuide.getId() );
                    return true;
                }
                break;
            // Up and down are always reported as handled, so they go no further from this panel.
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return true;
        }
        return false;
    }
}
