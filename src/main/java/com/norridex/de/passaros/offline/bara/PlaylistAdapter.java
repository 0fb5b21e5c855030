/*
 * Turns a Playlist into RecyclerView rows. Row count and items are read through the playlist
 * field, which may be null and then gives zero rows. setPlaylist swaps the list and redraws every
 * row. Each RowHolder keeps its row's two text views and passes taps and context-menu requests to
 * the listeners with its current adapter position; either listener may be null and is then
 * skipped.
 */
package com.norridex.de.passaros.offline.bara;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks in a RecyclerView, one row of the given layout each (its
 * {@code row_title} and {@code row_description} texts); the current track's row is activated.
 * A tap goes to the ItemClickListener, a long press opens the TrackMenuListener's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface TrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final TrackMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, TrackMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * No per-row change is known here, so notifyDataSetChanged redraws all rows.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null only when there is no playlist, and then getItemCount is 0, so binding never asks for
     * an item.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        if (holder.title != null) {
            // A null or empty title falls back to the uri, so a track titled "" shows its uri.
            holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        }
        if (holder.description != null) {
            holder.description.setText(item.description);
            // GONE rather than an empty text, so an empty description takes no space in the row.
            holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        }
        // Rows are recycled, so activation is set on every bind, true or false; otherwise a reused
        // row could keep an old highlight.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View view) {
            super(view);
            // A row layout may lack either view; onBindViewHolder checks both for null.
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // getAdapterPosition is read at tap time, so the position stays right after rows
                // move.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (menuListener != null) {
                menuListener.onCreateTrackMenu(menu, getAdapterPosition());
            }
        }
    }
}
