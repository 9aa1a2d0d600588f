/*
 * Feeds a RecyclerView with schedule entries shown as large guide cards. Each card shows the
 * program or episode title, the date and start time, a preview image, the channel logo and a
 * watched-progress bar. The data array comes from the constructor or set, and item ids come from
 * each entry's schedule id, so those ids must be unique for stable ids to work. onBindViewHolder
 * fills a card, passing logo loading to channelLogo and the progress bar to updateView. ItemHolder
 * swaps colors and logo variants on focus and sends a play action through GlobalVar on click.
 */
package ag.a24h.dialog.adapter;

import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Schedule;
import ag.a24h.api.models.system.History;
import ag.a24h.tools.DataMain;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.squareup.picasso.Picasso;

public class BigScheduleAdapter extends RecyclerView.Adapter<BigScheduleAdapter.ItemHolder> {
	public static final String TAG = "BigScheduleAdapter";
	/**
	 * Starts as an empty array, but set and the constructor accept null; getItemCount and
	 * getItemId handle null, while getItem and getPosition would throw a NullPointerException.
	 */
	protected Schedule mDataSet[] = {};

	public class ItemHolder extends  RecyclerView.ViewHolder {
		/**
		 * Entry bound most recently by onBindViewHolder; the click handler reads it at click time,
		 * so a recycled holder plays the entry it currently shows.
		 */
		protected Schedule data;
		public ItemHolder(View view) {
			super(view);
			view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean focus) {
					focus(focus);
				}
			});
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    // Sends the entry's id and the entry itself under the "more_schedule_play"
                    // action key.
                    GlobalVar.GlobalVars().action("more_schedule_play", data.getId(), data);
				}
			});
		}
		/**
		 * Focused cards hide the plain logo, show the select variant and switch to light
		 * backgrounds with dark text; unfocused cards restore the dark scheme. Holders are reused
		 * across positions, so both branches set the colors they touch.
		 */
		public void focus(boolean focus) {
			ImageView channelView = (ImageView) itemView.findViewById(R.id.channelView);
			ImageView channelSelectView = (ImageView) itemView.findViewById(R.id.channelViewSelect);
			if(focus) {
				channelView.setVisibility(View.GONE);
				channelSelectView.setVisibility(View.VISIBLE);

				itemView.findViewById(R.id.layTop).setBackgroundColor(Color.parseColor("#afafaf"));
				itemView.findViewById(R.id.guideName).setBackgroundColor(Color.parseColor("#eeeeee"));
				((TextView)itemView.findViewById(R.id.guideName)).setTextColor(Color.parseColor("#4a4a4a"));
				((TextView)itemView.findViewById(R.id.guideTime)).setTextColor(Color.parseColor("#4a4a4a"));
			} else {
				channelView.setVisibility(View.VISIBLE);
				channelSelectView.setVisibility(View.GONE);

				((TextView)itemView.findViewById(R.id.guideTime)).setTextColor(Color.parseColor("#eeeeee"));

				itemView.findViewById(R.id.layTop).setBackgroundColor(Color.parseColor("#212121"));
				itemView.findViewById(R.id.guideName).setBackgroundColor(Color.parseColor("#4a4a4a"));
				((TextView)itemView.findViewById(R.id.guideName)).setTextColor(Color.parseColor("#eeeeee"));
			}
		}
	}

	public BigScheduleAdapter() {
		super();
		// Stable ids let RecyclerView match rows across notifyDataSetChanged by the ids returned
		// from getItemId.
		setHasStableIds(true);
	}
	public BigScheduleAdapter(Schedule[] col) {
		super();
		mDataSet = col;
		setHasStableIds(true);
	}

	@Override
	public long getItemId(int position) {
		// Positions outside the array fall back to the base implementation, which returns
		// RecyclerView.NO_ID.
		if((mDataSet != null) && (position < mDataSet.length)) {
			return mDataSet[position].getScheduleId();
		}
		return super.getItemId(position);
	}
	/**
	 * Matches on getId, whereas getItemId and getPosition use getScheduleId; returns null when no
	 * entry matches.
	 */
	public Schedule getItem(long id) {
		for(Schedule item : mDataSet) {
			if(item.getId() == id) return item;
		}
		return null;
	}
	/**
	 * Linear search by schedule id: for ids [7, 9, 4], getPosition(4) returns 2, and an absent id
	 * gives -1.
	 */
	public int getPosition(long id) {
		int position = 0;
		for (Schedule item : mDataSet) {
			if( item.getScheduleId() == id) {
				return position;
			}
			position ++;
		}
		return -1;
	}
	@Override
	public int getItemCount() {
		return (mDataSet == null) ? 0 : mDataSet.length;
	}
	public void set(Schedule[] col) {
		mDataSet = col;
		notifyDataSetChanged();
	}

	@Override
	public BigScheduleAdapter.ItemHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.holder_v4_guide_big, viewGroup, false);
		return new ItemHolder(v);
	}

	@Override
	public void onBindViewHolder(final ItemHolder viewholder, final int position) {
		final ItemHolder holder = viewholder;
		holder.data = mDataSet[position];
		TextView label = (TextView) holder.itemView.findViewById(R.id.guideName);

		// An episode title wins over the program name, and a positive series number is put in
		// front of it, so series 3 with title "Pilot" reads "3. Pilot".
		String name = holder.data.program.name;
		if(holder.data.episode != null) {
			name = holder.data.episode.name;
			if(holder.data.episode.series > 0)
				name = holder.data.episode.series + ". " + name;
        }
		label.setText(name);

		ImageView view = (ImageView) holder.itemView.findViewById(R.id.guideView);
		Channel channel = holder.data.channel;
		// Prefers the channel object held by DataMain for this id and falls back to the one
		// embedded in the schedule entry.
		if (DataMain.instanse().get(channel.getId()) != null)
			channel = DataMain.instanse().get(channel.getId());
		// Cancels any pending Picasso load and clears the image first, so a recycled view shows no
		// leftover picture when no new one is loaded.
		Picasso.get().cancelRequest(view);
		view.setImageDrawable(null);
		// Only entries for which checkNow is false get a preview, taken at mid-program: timestamp
		// 1000 with duration 3600 gives time 2800.
		if (!TimeFunc.checkNow(holder.data.timestamp)) {
			long time = holder.data.timestamp + holder.data.duration / 2;
			if (channel != null) {
				// The second assignment replaces the first, so the frame URL uses the rec2 base;
				// the value is written onto the channel object, which may be the one shared
				// through DataMain.
				channel.screenUrl = "http://media.streaming.example/screen/" + channel.id + "/";
				channel.screenUrl = "http://rec2.streaming.example:1941/ch/" + channel.id +"/1/";
				String link = channel.screenUrl + time + ".jpg";
				// An explicit image on the entry overrides the computed frame URL.
				if(holder.data.img != null) {
					link = holder.data.img.src;
					Log.i(TAG, "channel image img:" + link);
				}
				Picasso.get().load(link).into(view);
			}
		}

		ImageView channelView = (ImageView) holder.itemView.findViewById(R.id.channelView);
		ImageView channelSelectView = (ImageView) holder.itemView.findViewById(R.id.channelViewSelect);
		String time = holder.data.date + "\n" + holder.data.time();
		((TextView) holder.itemView.findViewById(R.id.guideTime)).setText(time);

		// With an icon, the plain logo ends up visible and the select variant is hidden by the
		// line below; without an icon both are hidden. When channel is null, visibility is left as
		// it was.
		if (channel != null) {
			if( (channel.icon != null) && !channel.icon.isEmpty()) {
				channelLogo(channel, channelView, "blackback");
				channelLogo(channel, channelSelectView, "whiteback");

				channelSelectView.setVisibility(View.VISIBLE);
				channelView.setVisibility(View.VISIBLE);
			} else {
				channelView.setVisibility(View.GONE);
			}
			channelSelectView.setVisibility(View.GONE);
		}

		updateView(holder.data, holder.itemView);
	}

	/**
	 * Loads a logo sized to a scaled 75 by 57 box. With a cover color image, that image is loaded
	 * as the foreground and the cover bg image becomes the view's background. Otherwise the image
	 * for the given back variant is loaded over a gray background.
	 */
	protected void channelLogo(Channel channel, final ImageView view,String back) {
		int width = GlobalVar.scaleVal(75);
		int height = GlobalVar.scaleVal(57);

		if(channel.cover != null && channel.cover.color_bg != null) {
			String link = channel.cover.color_bg + "?w=" + width + "&h=" + height;
			Log.i(TAG, "cinema img:" + link);
			Glide.with(view.getContext())
					.asBitmap()
					.load(link)
					.into(view);
			link = channel.cover.bg+ "?w=" + width + "&h=" + height;
			Log.i(TAG, "cinema img:" + link);
			final String bgLink = link;
			// The tag records which background this view expects; the asynchronous callback drops
			// any bitmap whose link no longer matches, so a recycled view keeps only its current
			// background.
			view.setTag(R.id.channelView, bgLink);
			Glide.with(view.getContext())
					.asBitmap()
					.load(link)
					.into(new SimpleTarget<Bitmap>() {
						@Override public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
							if (!bgLink.equals(view.getTag(R.id.channelView))) return;
							BitmapDrawable background = new BitmapDrawable(view.getContext().getResources(), resource);
							view.setBackground(background);

						}
					});
		} else {
			String link = channel.getImage(back) + "?w=" + width + "&h=" + height;
			Log.i(TAG, "cinema img:" + link);
			Glide.with(view.getContext())
					.asBitmap()
					.load(link)
					.into(view);
			// Clearing the tag makes callbacks still pending from earlier cover loads find no
			// match and do nothing.
			view.setTag(R.id.channelView, null);
			view.setBackgroundColor(Color.parseColor("#cccccc"));
		}
	}

	protected void updateView(Schedule data, View view) {
		LinearLayout lineLayout = (LinearLayout)view.findViewById(R.id.lineSee);
		// Without history, the progress bar collapses to width 0 and the triangle is hidden.
		if(data.history == null) {
			view.findViewById(R.id.triangle).setVisibility(View.GONE);
			lineLayout.getLayoutParams().width = 0;
			return;
		}
		// Bar width is the card's layout width scaled by watched seconds over duration, and the
		// factors of 100 cancel. For width 400 and 900 of 3600 seconds: 400*100*900/3600/100 =
		// 100. A duration of 0 makes the float division infinite or NaN instead of throwing.
		int nWidth = Math.round( (float)view.getLayoutParams().width * 100 * data.history.seconds / data.duration / 100 );
		lineLayout.getLayoutParams().width = nWidth;

		Log.i(TAG, "nWidth:" +nWidth + " seconds:" + data.history.seconds );
		// The triangle shows once at least 80% has been watched: 2880 of 3600 seconds gives
		// exactly 80, which is not below 80, so it is visible.
		view.findViewById(R.id.triangle).setVisibility(
				data.history.seconds * 100f / data.duration < 80f ? View.GONE : View.VISIBLE
		);
	}
}
