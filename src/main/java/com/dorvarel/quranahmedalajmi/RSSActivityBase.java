/*
 * Downloads an RSS feed on a worker thread, parses it with an XML pull parser and shows its items
 * in a grid RecyclerView. Subclasses supply the feed URL, the grid sizing, the decoration, the
 * adapter and the screen that opens an item, all through abstract hooks. onCreate builds the grid
 * and the adapter. onStart calls refresh, which runs load and readFeed on a new thread and posts
 * the result back to the main thread. There onLoaded stores it and passes it to the adapter. The
 * loading and items fields are touched only on the main thread, and they keep loads from
 * overlapping or repeating.
 */
package com.dorvarel.quranahmedalajmi;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A screen listing the items of the RSS feed at getFeedUrl(), set up by the subclass's hooks. The
 * feed is loaded in the background when the screen starts with nothing loaded, and again on
 * refresh; a tap on an item opens it in getContentActivityClass().
 */
public abstract class RSSActivityBase extends AndromoActivity
        implements RssListAdapter.OnItemClickListener, ItemBindingUtils.Provider {

    /**
     * Bound to the main looper, so onLoaded runs on the UI thread even though the load ends on a
     * worker thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * onLoaded casts this to RssListAdapter, so an adapter of any other type throws
     * ClassCastException when a load succeeds.
     */
    private RecyclerView.Adapter adapter;
    /** The loaded items; null until a load succeeds. */
    private List<RssItem> items;
    /**
     * Set from the start of a load until onLoaded runs. refresh ignores every call while it is
     * set.
     */
    private boolean loading;

    protected abstract int getListStyle();

    protected abstract String getFeedUrl();

    protected abstract boolean isRefreshable();

    protected abstract int getLayoutMinSpans();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract int getLayoutMaxSpansLandscape();

    /** The narrowest column in dp; 0 for getLayoutColumns() columns. */
    protected abstract float getLayoutMinSpanSize();

    protected abstract float getLayoutMaxSpanSize();

    protected abstract boolean getLayoutMatchNaturalSpanSize();

    protected abstract int getLayoutColumns();

    protected abstract int getLayoutStyle();

    /** 0: no decoration; else getDecorationSize() dp of space around each row. */
    protected abstract int getDecorationType();

    protected abstract float getDecorationSize();

    @Override
    public abstract ItemBindingUtils getItemBindingUtils();

    protected abstract RecyclerView.Adapter createAdapter();

    protected abstract String getFeedType();

    protected abstract String getActivityTitle();

    protected abstract Class<?> getContentActivityClass();

    protected abstract Intent createUpIntent();

    /**
     * onLoaded calls this after every load, successful or not, to match the startRefreshing call
     * made when refresh begins one.
     */
    protected abstract void stopRefreshing();

    protected abstract void startRefreshing();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getActivityTitle());
        RecyclerView list = (RecyclerView) findViewById(R.id.rss_list);
        // getColumns has already clamped this count to the subclass's minimum and the
        // orientation's maximum.
        final int spans = getColumns();
        GridLayoutManager grid = new GridLayoutManager(this, spans);
        // An item takes as many spans as it needs to be getLayoutMinSpanSize() dp wide.
        float spanWidth = getResources().getConfiguration().screenWidthDp / (float) spans;
        // Example: a 360 dp screen forced to 3 spans gives spans 120 dp wide. A minimum of 150 dp
        // needs ceil(1.25) = 2 spans per item. A minimum of 0 gives ceil(0) = 0, which is raised
        // to 1, and the result never exceeds the grid's spans.
        final int itemSpans = Math.min(spans, Math.max(1, (int) Math.ceil(getLayoutMinSpanSize() / spanWidth)));
        // Every position gets the same size, so all items are equally wide.
        grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return itemSpans;
            }
        });
        list.setLayoutManager(grid);
        if (getDecorationType() != 0) {
            // Converts dp to pixels: 8 dp at density 2.0 gives 16 px. The space goes on all four
            // sides of each item, so neighbouring items end up twice that far apart.
            final int space = Math.round(getDecorationSize() * getResources().getDisplayMetrics().density);
            list.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.set(space, space, space, space);
                }
            });
        }
        // The adapter is attached once. Later loads only swap its items.
        adapter = createAdapter();
        list.setAdapter(adapter);
    }

    /**
     * The grid's spans: as many getLayoutMinSpanSize() dp steps as the screen is wide, kept
     * between getLayoutMinSpans() and the orientation's maximum.
     */
    private int getColumns() {
        Configuration config = getResources().getConfiguration();
        int max = config.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
        // Example: minimum size 100 dp on a 411 dp screen fits 4 columns. A landscape maximum of 3
        // cuts this to 3. Because the minimum span count is applied last, it wins when it is
        // larger than the maximum.
        int fit = getLayoutMinSpanSize() > 0 ? (int) (config.screenWidthDp / getLayoutMinSpanSize()) : getLayoutColumns();
        return Math.max(getLayoutMinSpans(), Math.min(max, fit));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Passing false means only the first start, or a start after a failed load (items still
        // null), fetches the feed. Returning to the screen after a success does not reload.
        refresh(false);
    }

    /**
     * Loads the feed unless a load is running or, without force, the items are already loaded.
     */
    protected void refresh(boolean force) {
        // A forced refresh still waits for a running load, so at most one worker thread loads at a
        // time.
        if (loading || (!force && items != null)) {
            return;
        }
        // Set before the thread starts, so a second refresh tap during this load is ignored.
        loading = true;
        startRefreshing();
        // The URL is read on the main thread because the worker thread must not call into the
        // activity's hooks.
        final String url = getFeedUrl();
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<RssItem> loaded;
                try {
                    loaded = load(url);
                } catch (IOException | XmlPullParserException e) {
                    e.printStackTrace();
                    // A failed download or parse becomes null, which onLoaded reports as an error.
                    loaded = null;
                }
                // The inner Runnable can only capture a variable that is effectively final, and
                // loaded is assigned twice.
                final List<RssItem> result = loaded;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onLoaded(result);
                    }
                });
            }
        }).start();
    }

    /**
     * Shows the items, or says that the feed could not be loaded when they are null.
     */
    private void onLoaded(List<RssItem> loaded) {
        loading = false;
        stopRefreshing();
        // On failure items keeps its earlier value, so a failed forced refresh leaves the old list
        // on screen.
        if (loaded == null) {
            Toast.makeText(this, R.string.rss_feed_error, Toast.LENGTH_LONG).show();
        } else {
            // Storing the list makes later non-forced refreshes, such as the next onStart, return
            // early.
            items = loaded;
            ((RssListAdapter) adapter).setItems(loaded);
        }
    }

    private static List<RssItem> load(String url) throws IOException, XmlPullParserException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Only a 200 response is read. Any other code becomes an IOException carrying the code
            // and the URL.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            // The stream is closed by try-with-resources before the finally block disconnects.
            try (InputStream in = connection.getInputStream()) {
                return readFeed(in);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The items of an RSS 2.0 feed, in its order.
     */
    static List<RssItem> readFeed(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser detect the encoding from the XML declaration.
        parser.setInput(in, null);
        List<RssItem> items = new ArrayList<>();
        // Non-null only between an item's start and end tags. Because of this, the channel's own
        // title, link and description outside any item are skipped by the item != null checks.
        RssItem item = null;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                if (tag.equals("item")) {
                    item = new RssItem();
                } else if (item != null && tag.equals("title")) {
                    // nextText returns the element's text and leaves the parser on its end tag, so
                    // the loop continues after the element.
                    item.title = parser.nextText().trim();
                } else if (item != null && tag.equals("link")) {
                    item.link = parser.nextText().trim();
                } else if (item != null && tag.equals("description")) {
                    item.description = parser.nextText().trim();
                } else if (item != null && tag.equals("pubDate")) {
                    // The pubDate text goes to DateParser untrimmed, unlike the other fields.
                    item.date = DateParser.parse(parser.nextText());
                } else if (item != null && tag.equals("author")) {
                    item.author = parser.nextText().trim();
                }
            } else if (event == XmlPullParser.END_TAG && parser.getName().equals("item")) {
                // Items are added at their end tags, in document order. item is then reset so tags
                // between items are ignored.
                items.add(item);
                item = null;
            }
        }
        return items;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Hides the refresh action for feeds whose subclass says they cannot be refreshed.
        menu.findItem(R.id.refresh).setVisible(isRefreshable());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            // force reloads even when items are shown, but a load already running still wins.
            refresh(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(RssItem item) {
        // The item travels as a Serializable extra. The up intent built by the subclass lets the
        // content screen return to this list.
        startActivity(new Intent(this, getContentActivityClass())
                .putExtra(RSSClassicContentActivity.EXTRA_ITEM, item)
                .putExtra(RSSClassicContentActivity.EXTRA_UP_INTENT, createUpIntent()));
    }
}
