/*
 * Holds the current feed items for the RSS list. RSSActivityBase creates it through createAdapter
 * and calls setItems when a load succeeds. Each row inflates rss_row, is filled by whatever
 * ItemBindingUtils the provider returns at bind time, and reports a tap to the listener together
 * with its item.
 */
package com.dorvarel.quranahmedalajmi;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a feed's items, bound by the provider's ItemBindingUtils. The list shows no images,
 * so imageRatio is not used; neither is refreshable.
 */
public class RssListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Told of a tap on a row.
     */
    public interface OnItemClickListener {
        void onItemClick(RssItem item);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener listener;
    private final ItemBindingUtils.Provider provider;
    /**
     * Starts empty, so getItemCount is 0 before the first load finishes.
     */
    private List<RssItem> items = new ArrayList<>();

    public RssListAdapter(Context context, OnItemClickListener listener, ItemBindingUtils.Provider provider,
            boolean refreshable, String imageRatio) {
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.provider = provider;
    }

    /**
     * Keeps the given list itself, not a copy, and redraws every row.
     */
    public void setItems(List<RssItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The holder is an empty anonymous subclass because ViewHolder is abstract. No views are
        // cached, so each bind looks them up again.
        return new RecyclerView.ViewHolder(inflater.inflate(R.layout.rss_row, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final RssItem item = items.get(position);
        // The provider is asked on every bind. The click listener captures this bind's item, so a
        // recycled row reports the item it currently shows.
        provider.getItemBindingUtils().bind(holder.itemView, item);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(item);
            }
        });
    }
}
