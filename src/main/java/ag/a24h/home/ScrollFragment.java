/*
 * Hosts the home screen: it inflates fragment_scroll, attaches a HomeAdapter to a VerticalList
 * with a vertical LinearLayoutManager, and fills it with the Filters returned by
 * Filter.mainFilters. A "fullUpdate" event repeats that load, and "partUpdate" calls partUpdate,
 * which does nothing here.
 */
package ag.a24h.home;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Filter;
import ag.a24h.common.BaseFragment;
import ag.a24h.widgets.VerticalList;

import android.content.Intent;
import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

public class ScrollFragment extends BaseFragment {
	/**
	 * Holds the most recently created instance, assigned in onCreateView.
	 */
	public static ScrollFragment self;

	protected HomeAdapter adapter = new HomeAdapter();

	protected Filter[] filterList;

	protected ScrollView mContainer;
	protected VerticalList mList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		mMainView = inflater.inflate(R.layout.fragment_scroll, container, false);

		init();

		// Save reference to Fragment

		self = this;
		mContainer = (ScrollView) mMainView.findViewById(R.id.container);
		mList = (VerticalList) mMainView.findViewById(R.id.list);
		mList.setFixedScroll(true);

		LinearLayoutManager manager = new LinearLayoutManager(mMainView.getContext());
		mList.setLayoutManager(manager);
		mList.setAdapter(adapter);

		// Runs after the adapter is attached, so loaded rows appear directly in the visible list.
		LoadData();

		return mMainView;
	}

	/**
	 * Отображение списка главного меню
	 **/
	protected void LoadData() {

		Filter.mainFilters(new Filter.Loader() {
			@Override
			public void onLoad(Filter[] filters) {
				// filterList keeps the array as loaded; rows that HomeAdapter later removes
				// replace only the adapter's array, not this one. Load errors are ignored, so the
				// previous rows stay.
				filterList = filters;
				adapter.set(filterList);
			}

			@Override
			public void onError(int code, Message error) {

			}
		});
	}

	@Override
	protected void onEvent(String action, long id, Intent event) {
		super.onEvent(action, id, event);
		// Actions other than these two reach only the base class.
		switch (action) {
			case "fullUpdate":
				LoadData();
				break;
			case "partUpdate":
				partUpdate();
				break;
		}

	}

	protected void partUpdate() {
	}
}
