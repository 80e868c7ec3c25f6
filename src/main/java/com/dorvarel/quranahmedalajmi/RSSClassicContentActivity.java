/*
 * Shows one RSS item handed over by the list screen. The item arrives as a serializable extra and
 * is bound into the rss_item view by RssItemBindingUtils. The home button starts the intent stored
 * in EXTRA_UP_INTENT and finishes.
 */
package com.dorvarel.quranahmedalajmi;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

/**
 * Shows one feed item: its title, date and text. Up starts the up intent the list gave and
 * finishes.
 */
public class RSSClassicContentActivity extends AndromoActivity {

    /**
     * RSSActivityBase.onItemClick fills both extras when it starts a content activity.
     */
    static final String EXTRA_ITEM = "com.dorvarel.quranahmedalajmi.extra.RSS_ITEM";
    static final String EXTRA_UP_INTENT = "com.dorvarel.quranahmedalajmi.extra.UP_INTENT";

    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_content);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new RssItemBindingUtils().bind(findViewById(R.id.rss_item), (RssItem) getIntent().getSerializableExtra(EXTRA_ITEM));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            startActivity((Intent) getIntent().getParcelableExtra(EXTRA_UP_INTENT));
            // Finishing after starting the up intent drops this screen from the back stack.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
