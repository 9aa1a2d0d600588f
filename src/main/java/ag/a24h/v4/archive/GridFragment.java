/*
 * Shows one category of the archive as a three-column grid of programs or videos, with a detail
 * panel for the focused item. newInstance packs the owner and genre ids into arguments, onCreate
 * reads them, and onCreateView builds the grid and calls loadData, which picks the filter and
 * requests page 1. The result arrives in onLoad(Program[]) or onLoad(Video[]); each builds an
 * ApiViewAdapter whose select callback sets the current item, redraws the panel through showInfo
 * and calls updateProgram or update. Those two append further pages of 21 while the focus is near
 * the end, sharing the isLoading and bStopSearch flags.
 */
package ag.a24h.v4.archive;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Filter;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.system.Countrie;
import ag.a24h.api.models.system.Genre;
import ag.a24h.common.BaseFragment;
import ag.a24h.v4.holders.ProductHolder;
import ag.a24h.v4.holders.ProductVerticalHolder;
import ag.a24h.v4.holders.VodHolder;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.common.widget.Grid;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.recyclerview.widget.GridLayoutManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class GridFragment extends BaseFragment implements
		Program.Loader,Video.Loader {
	public static	final	String	TAG = "GridFragment";
	private static 	final 	String 	GENRE_ID = "GENRE_ID";
	private static final String OWN_ID = "OWN_ID";

	/**
	 * Owner filter id and the sub-filter id to show, both read from the arguments in onCreate;
	 * they stay 0 when no arguments were set.
	 */
	private		long	genre_id = 0;
	private		long	own_id = 0;

	/**
	 * Adapter for whichever list was loaded last; both loaders replace it, and the paging methods
	 * read its item count and positions.
	 */
	protected	ApiViewAdapter mSerialsAdapter;

    /**
     * currentProduct follows focus, while currentProductSelect only changes on a click; the video
     * pair below works the same way.
     */
    protected	Program currentProduct,             // выбранный сериал
    		currentProductSelect;


	protected	Video currentVideo,
			currentVideoSelect;

	/**
	 * bStopSearch is set once a page returns fewer than 21 items and stops further paging until
	 * loadData resets it; isLoading blocks a second page request while one is pending.
	 */
	protected	boolean	bStopSearch = false;
	protected	boolean	isLoading = false;
	 

	private	ProgressBar	mGridLoading;

	protected	Grid	Content;

    /**
     * mGenreCategory is the filter whose items are shown and whose programs or video calls fetch
     * every page; main is the owner filter from Filter.get(own_id).
     */
    protected	Filter mGenreCategory, main;
	protected static Map<String,GridFragment> AmediaContentAll;
	
    /**
     * Returns the fragment held in AmediaContentAll under the genre id if there is one, otherwise
     * a new fragment whose arguments carry both ids; a reused fragment keeps the arguments it was
     * first built with.
     */
    public	static GridFragment newInstance( long own_id, long id) {
    	if (AmediaContentAll == null) AmediaContentAll = new HashMap<>(); 
    	GridFragment fragment = AmediaContentAll.get( String.valueOf( id ) );
    	if (fragment == null) {
    		fragment = new GridFragment();
    		Bundle args = new Bundle();
    		args.putLong(GENRE_ID, id);
    		args.putLong(OWN_ID, own_id);
    		fragment.setArguments(args);
    	}
        return fragment;
    }
    
    public GridFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        	genre_id = getArguments().getLong(GENRE_ID);
        	own_id = getArguments().getLong(OWN_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
     	mMainView = inflater.inflate(R.layout.fragment_v4_grid, container, false);
     	mGridLoading = mMainView.findViewById(R.id.pbGridLoading);
		init();
        mMainView.findViewById(R.id.emptyText).setVisibility(View.GONE);
		 
		mGridLoading = mMainView.findViewById(R.id.pbGridLoading);
		Content = mMainView.findViewById(R.id.ContentView);
		// Three columns; the listPos events send positions modulo 3 to match this layout.
		GridLayoutManager	m = new GridLayoutManager(getContext(), 3);
		Content.setLayoutManager(m);
		
        // Must run after Content is set, since the loader callbacks give it an adapter.
        loadData();
  		
    	return mMainView;
    }
    

    protected	void	loadData() {
         
        main = Filter.get( own_id );
        // Each filter visited gets main's type before its id is compared, so mGenreCategory
        // carries the parent's type. The top filter itself (genre_id == own_id) lists all of it.
        mGenreCategory = main;
        for (Filter g: main.filters ) {
            g.type = main.type;
            if ( g.getId() == genre_id ) {
                mGenreCategory = g;
                break;
            }
        }
        // A fresh load may page again even if an earlier category reached its last page.
        bStopSearch = false;
        // Only the type "program" uses the Program path; any other type goes through the video
        // path.
        if ( mGenreCategory.type.equals("program"))
            mGenreCategory.programs( 1, this );
        else
            mGenreCategory.video( 1, this );

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	boolean res = false;
    	// Only the key-down of a back key is handled; every other event returns false so it is
    	// passed on.
    	if (event.getAction()==KeyEvent.ACTION_DOWN && GlobalVar.isBack(event)) {
    		View v;
    		if ((v = WinTools.getActivity().findViewById(R.id.menuGenreList)) != null) {
    			v.requestFocus();
    			action("showGenreMenu", 0L);
    		}
    		// Back is consumed even when the genre menu view is absent.
    		res = true;
    	}
    	return res;
    }

	@Override
	protected void onEvent(String event, long id, Intent data) {
		switch (event){
			case "hideGenreMenuClick":
				hideGenreMenuClick();
				break;
			case "productHideDetail_arh":
				// An id of 0 means there is no item to return focus to.
				if (id == 0) break;

				final JViewHolder h = (JViewHolder) Content.findViewHolderForItemId(id);

				// Focus fails when the item's holder isn't bound or refuses focus. The grid is
				// then scrolled to the item, taking its position from the holder or looking it up
				// in the adapter by id, and the same event is fired again 100 ms later so the
				// retry runs after layout; this repeats until focus succeeds.
				if ( h == null || !h.itemView.requestFocus() ){
					if (h != null)
						Content.scrollToPosition( h.getAdapterPosition() );
					else if (mSerialsAdapter != null)
						Content.scrollToPosition( mSerialsAdapter.getPositionId( id ) );

					final long fid = id;
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							action("productHideDetail_arh", fid);
						}
					}, 100);
				}
		}
	}

	protected void hideGenreMenuClick(){
        // There is nothing to focus in an empty or unset grid.
        if (Content.getAdapter() == null || Content.getAdapter().getItemCount() == 0) return;
        Content.scrollToPosition(0);
        // After scrolling to the top, polls every 10 ms until the holder for position 0 is laid
        // out, then gives it focus.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                JViewHolder h = (JViewHolder) Content.findViewHolderForAdapterPosition(0);
                if (h != null)
                    h.itemView.requestFocus();
                else
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideGenreMenuClick();
                        }
                    }, 10);
            }
        }, 10);
    }

	public	void	clearInfo(){
		((TextView)mMainView.findViewById(R.id.prodName)).setText("");
		((TextView)mMainView.findViewById(R.id.prodDescription)).setText("");
		((TextView)mMainView.findViewById(R.id.prodInfo)).setText("");
	}

	/**
	 * Genres are joined with ", ". Countries and year always get a leading ", ", which is
	 * dropped when there are no genres.
	 */
	public	void	showInfoVideo(){
		String	info = "";
		Genre[] genres = currentVideo.genres;
		if ( genres != null)
			for( Genre g : currentVideo.genres) {
				if (info.length() > 0) info += ", ";
				info += g.name;
			}

		if ( currentVideo.countries != null)
			for (Countrie cc : currentVideo.countries){
				info += ", " + cc.name;
			}
		if( currentVideo.year != null)
			info += ", " + currentVideo.year + " г";
		// Example: no genres, one country C and no year gives ", C", trimmed to "C".
		if (info.startsWith(", ")) info = info.substring( 2 );

		((TextView)mMainView.findViewById(R.id.prodName)).setText(currentVideo.name);
		if (currentVideo.age > 0){
			((TextView)mMainView.findViewById(R.id.prodAge)).setText(String.valueOf(currentVideo.age) + "+");
			((TextView)mMainView.findViewById(R.id.prodAge)).setVisibility(View.VISIBLE);
		}else
			((TextView)mMainView.findViewById(R.id.prodAge)).setVisibility(View.GONE);

		if (currentVideo.ratingIMDB > 0){
			((TextView)mMainView.findViewById(R.id.imdbVal)).setText(String.valueOf(currentVideo.ratingIMDB));
			mMainView.findViewById(R.id.imdbView).setVisibility(View.VISIBLE);
		}else
			mMainView.findViewById(R.id.imdbView).setVisibility(View.GONE);

		if (currentVideo.ratingKinopoisk > 0){
			((TextView)mMainView.findViewById(R.id.kpVal)).setText(String.valueOf(currentVideo.ratingKinopoisk));
			mMainView.findViewById(R.id.kpView).setVisibility(View.VISIBLE);
		}else
			mMainView.findViewById(R.id.kpView).setVisibility(View.GONE);

		// A null or empty short description falls back to the full description.
		String des = currentVideo.shortDescription;
		if (des == null || des.length() == 0)
			des = currentVideo.description;
		((TextView)mMainView.findViewById(R.id.prodDescription)).setText( des );
		((TextView)mMainView.findViewById(R.id.prodInfo)).setText(info);
	}

	/**
	 * Video info wins: while a video is current the program panel is not drawn, even if
	 * currentProduct is set.
	 */
	public	void	showInfo(){
		clearInfo();
		if ( currentVideo != null ) {
			showInfoVideo();
			return;
		}

		if ( currentProduct == null ) return;


		// The program line holds only year and countries, each added with a leading ", "; the
		// first two characters are cut when anything was added.
		String	info = "";

		if ( currentProduct.year != null)
			info += ", " + currentProduct.year + " г";
		if ( currentProduct.countries != null)
		for (Countrie cc : currentProduct.countries){
			info += ", " + cc.name;
		}
		if (info.length() >= 2) info = info.substring( 2 );

		((TextView)mMainView.findViewById(R.id.prodName)).setText(currentProduct.name);
		if (currentProduct.age > 0){
			((TextView)mMainView.findViewById(R.id.prodAge)).setText(String.valueOf(currentProduct.age) + "+");
			((TextView)mMainView.findViewById(R.id.prodAge)).setVisibility(View.VISIBLE);
		}else
			((TextView)mMainView.findViewById(R.id.prodAge)).setVisibility(View.GONE);

		if (currentProduct.ratingIMDB > 0){
			((TextView)mMainView.findViewById(R.id.imdbVal)).setText(String.valueOf(currentProduct.ratingIMDB));
			mMainView.findViewById(R.id.imdbView).setVisibility(View.VISIBLE);
		}else
			mMainView.findViewById(R.id.imdbView).setVisibility(View.GONE);

		if (currentProduct.ratingKinopoisk > 0){
			((TextView)mMainView.findViewById(R.id.kpVal)).setText(String.valueOf(currentProduct.ratingKinopoisk));
			mMainView.findViewById(R.id.kpView).setVisibility(View.VISIBLE);
		}else
			mMainView.findViewById(R.id.kpView).setVisibility(View.GONE);

		((TextView)mMainView.findViewById(R.id.prodDescription)).setText( currentProduct.shortDescription );
		((TextView)mMainView.findViewById(R.id.prodInfo)).setText(info);
	}

    @Override
	public void onLoad(Program[] result) {
		// Handles page 1 of programs; later pages go through updateProgram.
		mGridLoading.setVisibility(View.GONE);
		if (result.length == 0) mMainView.findViewById(R.id.emptyText).setVisibility(View.VISIBLE);
		
 		// ProductHolder cells, an initial id of 0 and autofocus off.
 		mSerialsAdapter = new ApiViewAdapter(
 				result,
 				new ApiViewAdapter.onSelectItem() {
					@Override
					public void select(View view, JObject obj, FocusType e) {
						// Sent on every select callback, before the selected check.
						action("hideGenreMenu", own_id);
						// An unselected view only refreshes focus in the adapter, with no paging,
						// panel update or click handling.
						if (!view.isSelected()) {
							mSerialsAdapter.updateFocus();
							return;
						}
						// Column index in the 3-column grid, e.g. position 7 gives 1.
						action("listPos", mSerialsAdapter.getPositionId( obj.getId() ) % 3 );
 						// Paging is checked before currentProduct changes, so the check takes the
 						// new id directly.
 						updateProgram( obj.getId() );
						
						Program p = (Program) obj; 

						currentProduct = p;
						// Only a click opens the product; focus alone just updates the panel.
						if (e == FocusType.click) {
							currentProductSelect = p;
							action("showProduct", obj.getId());
						}

                        showInfo();
 					}
				}, 
 				ProductHolder.class,
				0,
				false);

		Content.setAdapter(mSerialsAdapter);
 		 
        // Nothing has been selected in this list yet, so the panel is cleared unless a video or
        // product is already current.
        showInfo();
	}
	

	/**
	 * Appends the next page of programs when the item with this id is within 9 of the end.
	 */
	protected	void	updateProgram(long id) {
		if (isLoading) return;

		if ( bStopSearch )
			return;

		// Example: with 21 items, position 12 gives 21, not above 21, so nothing loads; position
		// 13 gives 22 and starts a load.
		if (mSerialsAdapter.getPositionId( id ) + 9 > mSerialsAdapter.getItemCount() ) {
			isLoading = true;
			// pages of 21 items
			int page = Math.round( (mSerialsAdapter.getItemCount()+9)/21 );
			if ( page * 21 < mSerialsAdapter.getItemCount() ) page++;
			mGenreCategory.programs( page+1, new Program.Loader() {
				@Override
				public void onLoad(Program[] result) {
					// The new array is the current data followed by the new page, in order.
					JObject[] rr = new JObject[ mSerialsAdapter.getItemCount() + result.length];
					int pos = 0;
					for( JObject g: mSerialsAdapter.getDataSet() )
						rr[pos++] = g;
					for( JObject g: result )
						rr[pos++] = g;
					// A short page is taken as the last one.
					bStopSearch = result.length < 21;
					mSerialsAdapter.setDataSet(rr);
					// Cleared before the re-check below, so that check may load again.
					isLoading = false;

					// After 100 ms paging is checked again for the focused product, so one load
					// can be followed by more while the focus is still near the end.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							updateProgram( currentProduct.getId() );
						}
					}, 100);

				}

				@Override
				public void onError(int result, Message msg) {
					isLoading = false;
					// On error the flag is cleared; the next selection checks again.
				}
			} );
		}
	}

    /**
     * Error handler shared by both first-page loaders: hides the spinner and shows the empty
     * message.
     */
    @Override
    public void onError(int error, Message msg) {
		mGridLoading.setVisibility(View.GONE);
		mMainView.findViewById(R.id.emptyText).setVisibility(View.VISIBLE);
    }

	@Override
	public void onLoad(Video[] result) {
		mGridLoading.setVisibility(View.GONE);
		if (result.length == 0) mMainView.findViewById(R.id.emptyText).setVisibility(View.VISIBLE);

		// The holder class depends only on the owner id, not on the filter type.
		Class	holderClass = VodHolder.class;
		if ( own_id == 78) holderClass = ProductVerticalHolder.class;
		if ( own_id == 99) holderClass = ProductVerticalHolder.class;

		mSerialsAdapter = new ApiViewAdapter(
				result,
				new ApiViewAdapter.onSelectItem() {
					@Override
					public void select(View view, JObject obj, FocusType e) {
						action("hideGenreMenu", own_id);

						if ( !view.isSelected() ) {
							mSerialsAdapter.updateFocus();
							return;
						}

						action("listPos", mSerialsAdapter.getPositionId( obj.getId() ) % 3 );
						Video p = (Video) obj;


						currentVideo = p;
						// Unlike the program path, currentVideo is set before update, which reads
						// it again after each loaded page.
						update( obj.getId() );

						if (e == FocusType.click) {
							currentVideoSelect = p;
							// A click sends showSerials with the video id.
							action("showSerials", obj.getId());
						}


                        showInfo();
					}
				},
				holderClass,
				0,
                false);

		Content.setAdapter(mSerialsAdapter);

        showInfo();

	}

	/**
	 * Video counterpart of updateProgram, with its own page rule.
	 */
	protected	void	update(long id) {
		if (isLoading) return;

		if ( bStopSearch )
			return;

		Log.i(TAG, "FINISH?" + mSerialsAdapter.getItemCount());
		// Same 9-item threshold as updateProgram.
		if (mSerialsAdapter.getPositionId( id ) + 9 > mSerialsAdapter.getItemCount() ) {
			isLoading = true;
			// only request the next page when the current ones are full (21 items each)
			int page = Math.round( (mSerialsAdapter.getItemCount())/21 );
			if ( page * 21 == mSerialsAdapter.getItemCount() )
				mGenreCategory.video( page+1, new Video.Loader() {
					@Override
					public void onLoad(Video[] result) {

						JObject[] rr = new JObject[ mSerialsAdapter.getItemCount() + result.length];
						int pos = 0;
						for( JObject g: mSerialsAdapter.getDataSet() )
							rr[pos++] = g;
						for( JObject g: result )
							rr[pos++] = g;
						Log.i(TAG, "Load count:" + result.length);
                        bStopSearch = result.length < 21;

						mSerialsAdapter.setDataSet(rr);

						// isLoading stays set until this runs, so selections during the next 300
						// ms start no other request; then paging is checked again for the current
						// video.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								isLoading = false;
								update( currentVideo.getId() );
							}
						}, 300);

					}

					@Override
					public void onError(int result, Message msg) {
						isLoading = false;
					}
				} );
		}
	}


}
