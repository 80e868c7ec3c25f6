/*
 * Tests the RSS feed screens: Rss83161's list, its refresh and the item page it opens, the static
 * RSSActivityBase.readFeed parser on a small inline feed, and a subclass whose feed cannot be
 * loaded. The list test steps through the activity lifecycle by hand so it can see the spinner
 * before the feed arrives, then waits for the rows. readFeed turns XML into RssItem objects, and
 * RssItemBindingUtils binds them onto an rss_row view.
 */
package com.dorvarel.quranahmedalajmi;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RssTest {

    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Formats an ISO instant as a medium date in the default zone and locale, in the form the rows
     * are expected to show, so expected values hold on any machine.
     */
    private static String day(String instant) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(Instant.parse(instant).toEpochMilli()));
    }

    @Test
    public void listsTheFeedRefreshesAndOpensAnItemThatGoesBackUp() throws Exception {
        // Only create and start run at first, so the spinner can be seen refreshing before
        // postCreate, resume and visible let the list lay out.
        ActivityController<Rss83161> controller = Robolectric.buildActivity(Rss83161.class).create().start();
        Rss83161 activity = controller.get();
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_container);
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.rss_list);
        assertTrue(swipe.isRefreshing());
        controller.postCreate(null).resume().visible();
        // The list uses a GridLayoutManager that has 4 spans in this run.
        assertEquals(4, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        // Two child views mean both feed items are bound, and by then the spinner is off.
        Host.waitFor(() -> list.getChildCount() == 2);
        assertFalse(swipe.isRefreshing());
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("New episode: Al-Mulk", text(row, R.id.rss_title));
        assertEquals(day("2026-12-07T09:00:00Z"), text(row, R.id.rss_date));
        assertEquals("The third recitation is out. Listen to it on the podcast screen.", text(row, R.id.rss_text));

        // A menu refresh turns the spinner on again and reloads the same two items.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(swipe.isRefreshing());
        Host.waitFor(() -> !swipe.isRefreshing());
        assertEquals(2, list.getAdapter().getItemCount());

        // Tapping row 1 starts RSSClassicContentActivity. That intent is then used to build the
        // page, which shows the item's title, date and text.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(RSSClassicContentActivity.class.getName(), open.getComponent().getClassName());
        RSSClassicContentActivity content = Robolectric.buildActivity(RSSClassicContentActivity.class, open).setup().get();
        View page = content.findViewById(android.R.id.content);
        assertEquals("The live stream is on air", text(page, R.id.rss_title));
        assertEquals(day("2026-12-01T18:30:00Z"), text(page, R.id.rss_date));
        assertEquals("The radio now carries a live recitation every evening.", text(page, R.id.rss_text));

        // Home starts an up intent to Rss83161 with HomeAsUp set and finishes the content page.
        shadowOf(content).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(content).getNextStartedActivity();
        assertEquals(Rss83161.class.getName(), up.getComponent().getClassName());
        assertTrue(up.getBooleanExtra("HomeAsUp", false));
        assertTrue(content.isFinishing());
    }

    @Test
    public void missingFieldsStayEmptyAndUnreadableDatesAreUnknown() throws Exception {
        // The first item's pubDate carries a +0100 offset, which readFeed turns into the UTC
        // instant one hour earlier. The second item has no title and an unreadable pubDate.
        String feed = "<rss version=\"2.0\"><channel><title>Channel</title>"
                + "<item><title>Dated</title><pubDate>Sat, 05 Dec 2026 23:15:00 +0100</pubDate></item>"
                + "<item><description>Only text</description><pubDate>yesterday</pubDate></item>"
                + "</channel></rss>";
        List<RssItem> items = RSSActivityBase.readFeed(new ByteArrayInputStream(feed.getBytes(StandardCharsets.UTF_8)));

        assertEquals(2, items.size());
        assertEquals("Dated", items.get(0).title);
        assertEquals(Instant.parse("2026-12-05T22:15:00Z").toEpochMilli(), items.get(0).date.getTime());
        // Missing elements and unreadable dates come back as null.
        assertNull(items.get(0).description);
        assertNull(items.get(1).title);
        assertNull(items.get(1).date);

        View row = LayoutInflater.from(Host.app()).inflate(R.layout.rss_row, null);
        // Binding the null fields leaves the title and date views empty, while the description
        // still shows.
        new RssItemBindingUtils().bind(row, items.get(1));
        assertEquals("", text(row, R.id.rss_title));
        assertEquals("", text(row, R.id.rss_date));
        assertEquals("Only text", text(row, R.id.rss_text));
    }

    @Test
    public void aFeedThatCannotBeLoadedStopsTheSpinnerAndSaysSo() throws Exception {
        // refreshing is set during start and cleared once the load fails, followed by the
        // rss_feed_error toast and an empty adapter.
        final MissingFeed activity = Robolectric.buildActivity(MissingFeed.class).create().start().get();
        assertTrue(activity.refreshing);
        Host.waitFor(() -> !activity.refreshing);
        assertEquals(activity.getString(R.string.rss_feed_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.rss_list)).getAdapter().getItemCount());
    }

    /** A list of a feed the stand-in server does not have. */
    public static class MissingFeed extends RSSActivityBase {
        /**
         * Set and cleared by the startRefreshing and stopRefreshing overrides, so the test can
         * watch the refresh state without a SwipeRefreshLayout.
         */
        boolean refreshing;

        @Override protected void setContentView() { setContentView(R.layout.rss_main); }
        @Override public boolean onCreateOptionsMenu(Menu menu) {
            getMenuInflater().inflate(R.menu.rss_list_options_menu, menu);
            return super.onCreateOptionsMenu(menu);
        }
        /**
         * Host.BASE + "missing.xml" is the URL on which the load fails in the test above.
         */
        @Override protected String getFeedUrl() { return Host.BASE + "missing.xml"; }
        @Override protected void startRefreshing() { refreshing = true; }
        @Override protected void stopRefreshing() { refreshing = false; }
        @Override protected RecyclerView.Adapter createAdapter() { return new RssListAdapter(this, this, this, true, "16:9"); }
        @Override public ItemBindingUtils getItemBindingUtils() { return new RssItemBindingUtils(); }
        /**
         * The remaining overrides give a single-column list with no decoration, enough for the
         * base class to build its list and run a refresh.
         */
        @Override protected int getListStyle() { return ListStyle.DEFAULT; }
        @Override protected boolean isRefreshable() { return true; }
        @Override protected int getLayoutMinSpans() { return 1; }
        @Override protected int getLayoutMaxSpansPortrait() { return 1; }
        @Override protected int getLayoutMaxSpansLandscape() { return 1; }
        @Override protected float getLayoutMinSpanSize() { return 0; }
        @Override protected float getLayoutMaxSpanSize() { return 0; }
        @Override protected boolean getLayoutMatchNaturalSpanSize() { return true; }
        @Override protected int getLayoutColumns() { return 1; }
        @Override protected int getLayoutStyle() { return 0; }
        @Override protected int getDecorationType() { return 0; }
        @Override protected float getDecorationSize() { return 0; }
        @Override protected String getFeedType() { return "RSS"; }
        @Override protected String getActivityTitle() { return "Missing"; }
        @Override protected Class<?> getContentActivityClass() { return RSSClassicContentActivity.class; }
        @Override protected Intent createUpIntent() { return new Intent(this, MissingFeed.class); }
    }
}
