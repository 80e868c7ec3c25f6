/*
 * Fills a view holding the three rss_ text views. Rows in the feed list and the single-item screen
 * both use it.
 */
package com.dorvarel.quranahmedalajmi;

import android.view.View;
import android.widget.TextView;

import java.text.DateFormat;

/**
 * Shows an RSS item's title, date and description in the rss_title, rss_date and rss_text views.
 */
public class RssItemBindingUtils implements ItemBindingUtils {

    /**
     * A null date clears the date view. Other dates are formatted in the device locale's medium
     * date style.
     */
    @Override
    public void bind(View row, RssItem item) {
        ((TextView) row.findViewById(R.id.rss_title)).setText(item.title);
        ((TextView) row.findViewById(R.id.rss_date)).setText(
                item.date != null ? DateFormat.getDateInstance(DateFormat.MEDIUM).format(item.date) : null);
        ((TextView) row.findViewById(R.id.rss_text)).setText(item.description);
    }
}
