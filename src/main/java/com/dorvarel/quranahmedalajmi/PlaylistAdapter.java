/*
 * Shows a playlist's tracks in a RecyclerView, one inflated track_row per item, with click and
 * menu listeners passed into each TrackViewHolder. Rows are read on demand from the playlist and
 * the optional cache source, so replacing either through its setter redraws every row. A null
 * playlist counts as an empty list, and a null cache source hides every status line.
 */
package com.dorvarel.quranahmedalajmi;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The rows of a playlist: title and description, the current track in bold and, with a cache
 * source, each track's download or playback status.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<TrackViewHolder> {

    private final Context context;
    private final TrackViewHolder.OnTrackClickListener clickListener;
    private final TrackViewHolder.OnTrackMenuListener menuListener;
    /**
     * Not final: setPlaylist swaps it, and either field may be null.
     */
    private Playlist playlist;
    private CacheServiceApi cacheSource;

    public PlaylistAdapter(Context context, TrackViewHolder.OnTrackClickListener clickListener,
            TrackViewHolder.OnTrackMenuListener menuListener, Playlist playlist, CacheServiceApi cacheSource) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheSource = cacheSource;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is rebound because the new playlist can differ in length, order and
        // current index.
        notifyDataSetChanged();
    }

    public void setCacheSource(CacheServiceApi cacheSource) {
        this.cacheSource = cacheSource;
        notifyDataSetChanged();
    }

    /**
     * Null for a position the playlist does not have.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // With no playlist this is 0, so RecyclerView never calls onBindViewHolder and the later
        // dereferences of playlist and item are not reached.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(context).inflate(R.layout.track_row, parent, false);
        return new TrackViewHolder(row, clickListener, menuListener);
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // A track with no title shows its uri instead.
        holder.title.setText(item.title != null ? item.title : item.uri);
        // The style is set on every bind, including NORMAL, because recycled rows may still carry
        // the bold face of the row they showed before.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // Hiding the view with GONE removes its space, so a track with no description takes a
        // single-line row.
        holder.description.setVisibility(item.description != null ? View.VISIBLE : View.GONE);
        // The empty string doubles as "no status", which also covers a null cache source; the next
        // line hides the status view in that case.
        String status = cacheSource != null ? cacheSource.getStatus(item.uri).getDisplayText(context) : "";
        holder.status.setText(status);
        holder.status.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
    }
}
