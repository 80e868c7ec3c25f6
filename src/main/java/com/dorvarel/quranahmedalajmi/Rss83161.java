/*
 * Shows an RSS feed as a grid list by supplying the settings RSSActivityBase asks for: the feed
 * URL and title from string resources, the grid span and decoration values, the list adapter and
 * the activity that shows one item. onCreate sets the toolbar title and connects pull-to-refresh
 * to a forced reload, while startRefreshing and stopRefreshing show or hide the spinner. When the
 * layout has no swipe_container, refreshing still works but no spinner is shown.
 */
package com.dorvarel.quranahmedalajmi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;

public class Rss83161 extends RSSActivityBase {

	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Created on the first getItemBindingUtils call and then shared by all instances, because the
	 * field is static.
	 */
	private static RssItemBindingUtils rssItemBindingUtils;

	private SwipeRefreshLayout swipeRefresh;
	private boolean refreshable = true;

	/**
	 * Not final, so it can be changed before the base class reads it through getListStyle.
	 */
	int listStyle = ListStyle.DEFAULT;

	@Override
	protected final int getListStyle() {
		return listStyle;
	}

	@Override
	protected final String getFeedUrl() {
		return getString(R.string.Rss83161_rss_feed_url);
	}

	@Override
	protected final boolean isRefreshable() {
		return refreshable;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected int getLayoutMinSpans() { return 4; }
	@Override
	protected int getLayoutMaxSpansPortrait() { return 4; }
	@Override
	protected int getLayoutMaxSpansLandscape() { return 5; }
	@Override
	protected float getLayoutMinSpanSize() { return 180; }
	@Override
	protected float getLayoutMaxSpanSize() { return 0; }
	@Override
	protected boolean getLayoutMatchNaturalSpanSize() { return true; }
	@Override
	protected int getLayoutColumns() { return 4; }
	@Override
	protected int getLayoutStyle() { return 0; }

	@Override
	protected int getDecorationType() { return 1; }
	@Override
	protected float getDecorationSize() { return 4f; }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public ItemBindingUtils getItemBindingUtils() {
		if (rssItemBindingUtils == null) {
			rssItemBindingUtils = new RssItemBindingUtils();
		}
		return rssItemBindingUtils;

	}

	@Override
	protected RecyclerView.Adapter createAdapter() {
		// The refreshable flag is passed on, so the adapter is built with the same refresh setting
		// that isRefreshable reports.
		return new RssListAdapter(this, this, this, refreshable, "16:9");
	}

	@Override
	protected boolean isParentReachable() {
		final String parentClassName = "material";
		return parentChecker.isReachable(this, parentClassName);
	}

	@Override
	protected final String getFeedType() {
		return "RSS";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Rss83161_activity_title);
	}

	@Override
	protected final Class<?> getContentActivityClass() {
		return RSSClassicContentActivity.class;
	}

	/**
	 * With CLEAR_TOP, an existing instance of this activity is brought forward and the activities
	 * above it are closed; the HomeAsUp extra marks the intent as an up navigation.
	 */
	@Override
	protected final Intent createUpIntent() {
		Intent upIntent = new Intent(this, Rss83161.class);

		upIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		upIntent.putExtra("HomeAsUp", true);

		return upIntent;
	}

	@Override
	protected final void stopRefreshing() {
		// The null check covers layouts without swipe_container, where refreshing goes on with no
		// spinner.
		if (swipeRefresh != null) {
			swipeRefresh.setRefreshing(false);
		}
	}

	@Override
	protected final void startRefreshing() {
		if (swipeRefresh != null) {
			swipeRefresh.setRefreshing(true);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.rss_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Rss83161_activity_title);

		// The cast assumes swipe_container, if present, is a SwipeRefreshLayout.
		swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		if (swipeRefresh != null) {
			swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public final void onRefresh() {
					// Pull-to-refresh forces a reload of the feed.
					refresh(true);
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the options menu from XML
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.rss_list_options_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * These overrides only delegate to the superclass and add no behaviour of their own.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
