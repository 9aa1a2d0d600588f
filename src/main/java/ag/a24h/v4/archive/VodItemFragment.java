/*
 * Shows one video product as a vertical list of its seasons, or hides that list when the product
 * has no real seasons, and starts playback of the product or one of its episodes. The product
 * comes in through the arguments set by newInstance, and onCreate reads it back before
 * onCreateView builds the season adapter from it. playVideo checks that the source exists and
 * passes the 18+ gate before it opens VodActivity for a result. It also remembers the season and
 * episode it opened, so the "returnProduct" event can put focus back on that episode. Up and down
 * keys on a season row come back here through ListHorizontal.Delegate and move focus to the
 * neighbouring season.
 */
package ag.a24h.v4.archive;

import ag.a24h.R;
import ag.a24h.SettingsActivity;
import ag.a24h.api.Message;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.system.AgeTime;
import ag.a24h.api.models.system.Destination;
import ag.a24h.common.BaseFragment;
import ag.a24h.v4.holders.SeasonHolders;
import ag.a24h.v4.vod.VodActivity;
import ag.a24h.views.PasswordDialog;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.widget.ListHorizontal;
import ag.common.widget.ListVertical;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.recyclerview.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class VodItemFragment extends BaseFragment implements ListHorizontal.Delegate {

	private static final String PRODUCT_ID = "PRODUCT_ID";

	protected ListVertical mSeasonsList;
	protected ListHorizontal mProductList;
	protected ApiViewAdapter mSeasonAdapter;
	protected Video.Season[] seasons;
	protected ApiViewAdapter mVideoAdapter;
	private Video product;
	/**
	 * True when the season list is hidden; events then skip season-focus handling.
	 */
	protected boolean bSingleVideo = false;
	/**
	 * Season value and episode id from the last playVideo launch, read back by restoreSeason.
	 */
	protected int nSeason = 0;
	protected long nEpisode = 0;

	@Override
	public void onCreate( Bundle savedInstanceState) {
		super.onCreate( savedInstanceState);
		if (getArguments() != null) {
			// onCreateView calls product.seasons() directly, so the fragment must be built through
			// newInstance.
			product = (Video) getArguments().getSerializable( PRODUCT_ID);
		}
	}

	public static VodItemFragment newInstance( Video product){
		VodItemFragment fragment = new VodItemFragment();
		Bundle args = new Bundle();
		args.putSerializable( PRODUCT_ID, product);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mMainView = inflater.inflate(R.layout.fragment_v4_vod_item, container, false);
		init();
		mSeasonsList = mMainView.findViewById( R.id.seasontList);

		LinearLayoutManager llm = new LinearLayoutManager( mMainView.getContext(), LinearLayoutManager.VERTICAL, false);
		mSeasonsList.setLayoutManager( llm);

		seasons = product.seasons();
		// Counts as a single video when there are no seasons or the first season's n is 0.
		if( seasons.length < 1 || seasons[0].n == 0)
		{
			bSingleVideo = true;
			mSeasonsList.setVisibility( View.GONE);
		}
		else {
			mSeasonAdapter = new ApiViewAdapter<>( seasons, new ApiViewAdapter.onSelectItem() {
				@Override
				public void select(View view, JObject data, FocusType type) {
					if (view == null)
						return;
					if( !view.isSelected())
						mSeasonAdapter.updateFocus();
				}
			}, SeasonHolders.class, seasons[0].getId(), false);

			// Sends the rows' up/down/left/right callbacks to this fragment's
			// onUp/onDown/onLeft/onRight.
			mSeasonAdapter.delegate = this;
			mSeasonsList.setAdapter(mSeasonAdapter);
		}

		return mMainView;
	}

	protected void restoreSeason()
	{
		// Looks the row up by stable item id, using the season value as the id; a row that is not
		// currently bound gives null and nothing is focused.
		SeasonHolders holder = (SeasonHolders) mSeasonsList.findViewHolderForItemId( nSeason);
		if( holder != null)
			holder.focusEpisode( nEpisode);
	}

	@Override
	protected void onEvent(String event, long id, Intent data)
	{
		switch( event)
		{
			case "returnProduct":
				if( bSingleVideo)
					action( "showFirstView", 0);
				else {
					// Waits 100 ms after returning from the player so the season rows are laid out
					// before refocusing the remembered episode.
					new Handler().postDelayed( new Runnable() {
						@Override
						public void run() {
							restoreSeason();
						}
					}, 100);
				}
				return;

			case "playNow":
				if( bSingleVideo)
					playVideo( 0);
				else
				{
					// Both branches start playback with episode id 0.
					playVideo( 0);
				}
				return;

			case "playVod":
				playVideo( id);
				return;
		}
	}

	protected void playVideo( long next_id)
	{
		// When the source is missing, this records a Destination with the product id, the
		// "playVideo" action and next_id, targeted at this fragment, and shows the product's
		// access message instead of playing.
		boolean is_exist = Video.exist( product.source.id);

		if( !is_exist)
		{
			Destination.baseFragment = this;
			WinTools.getActivity().setDestination( new Destination( product.id, "playVideo", next_id));
			product.accessMessage();
			return;
		}

		if( product.age >= 18 && AgeTime.access() == false) {

			SettingsActivity.accessPassword( getResources().getString( R.string.parent_control), new PasswordDialog.PasswordDialogAccess() {
				@Override
				public void onAccessDialog(String password, boolean b) {
					if( b ) {
						// Set access now
						AgeTime.setAccessTime();
						// After the password is accepted, this runs the whole check again with the
						// same episode id.
						playVideo( next_id);
					}
					else
						GlobalVar.GlobalVars().error(  new Message( WinTools.getActivity().getResources().getString( R.string.parent_control_error)), Message.errorInfo);
				}
			});
		}
		else {
			Intent intent = new Intent( getActivity(), VodActivity.class);
			// If next_id matches no episode, nSeason falls back to 0; for example, the id 0 sent
			// by "playNow" usually gives season 0.
			nSeason = product.get( next_id) == null ? 0 : product.get( next_id).season;
			nEpisode = next_id;
			intent.putExtra("video", product);
			intent.putExtra("episode_id", next_id);
			getActivity().startActivityForResult( intent, 1);
		}
	}

	void widgetFocus( int n, int pos)
	{
		// Focuses the row at adapter position n. If that row is not bound yet, it scrolls to pos
		// and tries again every 50 ms until the row exists.
		SeasonHolders holder = (SeasonHolders) mSeasonsList.findViewHolderForAdapterPosition( n);
		if( holder != null) {
			holder.focusItem();
			mSeasonsList.scrollToPosition( pos);
		}
		else {
			mSeasonsList.scrollToPosition( pos);
			new Handler().postDelayed( new Runnable() {
				@Override
				public void run() {
					widgetFocus( n, pos);
				}
			}, 50);
		}
	}

	@Override
	public boolean onUp( long id) {

		// Starts at 1 because the first season has no row above it. For ids [10, 20, 30], onUp(30)
		// finds n = 2 and focuses position 1.
		for( int n = 1; n < seasons.length; n++) {
			final Video.Season season = seasons[n];
			if (season.getId() != id)
				continue;

			SeasonHolders holder = (SeasonHolders)mSeasonsList.findViewHolderForAdapterPosition( n - 1);
			// The row above is not laid out yet, so this scrolls it into view and repeats the same
			// onUp after 100 ms.
			if( holder == null) {
				mSeasonsList.scrollToPosition( n - 1);
				new Handler().postDelayed( new Runnable() {
					@Override
					public void run() {
						onUp( id);
					}
				}, 100);
			}
			else {
				holder.focusItem();
				if( n > 2)
					mSeasonsList.smoothScrollToPosition(n - 1);
			}

			return true;
		}

		// Reached for the first season or an unknown id; focus leaves the season list through the
		// "lostVideoList" action, and the key counts as handled.
		action( "lostVideoList", 0);
		return true;
	}

	@Override
	public boolean onDown( long id) {

		// Stops before the last season, which has no row below it. That case falls through to
		// false so the caller handles the key.
		for( int n = 0; n < seasons.length - 1; n++ ) {
			final Video.Season season = seasons[n];
			if (season.getId() != id)
				continue;

			SeasonHolders holder = (SeasonHolders)mSeasonsList.findViewHolderForAdapterPosition( n + 1);
			if( holder == null) {
				mSeasonsList.scrollToPosition( n + 1);
				new Handler().postDelayed( new Runnable() {
					@Override
					public void run() {
						onDown( id);
					}
				}, 100);
			}
			else {
				holder.focusItem();
				mSeasonsList.smoothScrollToPosition(n + 1);
			}

			return true;
		}

		return false;
	}

	@Override
	public boolean onLeft( long id) {
		// Left and right are not handled here.
		return false;
	}

	@Override
	public boolean onRight( long id) {
		return false;
	}

}
