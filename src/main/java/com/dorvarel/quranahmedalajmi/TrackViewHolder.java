/*
 * Holds a playlist row's title, description and status views, and registers itself as the row's
 * click and context-menu listener. Both events are passed on to the screen's listeners together
 * with the row's current adapter position, so the screen finds the track in its own list.
 */
package com.dorvarel.quranahmedalajmi;

import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

/**
 * A playlist row. A tap and the row's context menu go to the screen with the row's position.
 */
public class TrackViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnCreateContextMenuListener {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    final TextView title;
    final TextView description;
    final TextView status;
    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;

    TrackViewHolder(View row, OnTrackClickListener clickListener, OnTrackMenuListener menuListener) {
        super(row);
        // The views are looked up once here and reused on every bind of this row.
        this.title = (TextView) row.findViewById(R.id.row_title);
        this.description = (TextView) row.findViewById(R.id.row_description);
        this.status = (TextView) row.findViewById(R.id.row_status);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        row.setOnClickListener(this);
        row.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(View view) {
        // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being removed
        // or its data has changed before layout. The value reaches the listener unchanged.
        clickListener.onTrackClick(getAdapterPosition());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // The menu is filled by the screen, which gets the position to know which track the menu
        // is for.
        menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
    }
}
