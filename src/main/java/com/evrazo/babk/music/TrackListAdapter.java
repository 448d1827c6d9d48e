/*
 * Shows a Playlist in a RecyclerView, one track_row per item. getItemCount and getItem read the
 * playlist field, and a null playlist counts as an empty list. onBindViewHolder fills each row
 * from its item and from the playlist's current index and player state. setPlaylist swaps the
 * playlist and redraws every row. Each holder passes taps and context-menu creation to the two
 * listeners, with the position the row has at the moment of the event rather than the one it was
 * bound with.
 */
package com.evrazo.babk.music;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item: its title, and for the current track a bold title and its player
 * state. A tap plays the row; a long press opens the row's context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    /**
     * The position comes from getAdapterPosition, so it can be RecyclerView.NO_POSITION while the
     * row has no known position.
     */
    public interface TrackClickListener {
        void onItemClick(int position);
    }

    public interface TrackContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener contextMenuListener;
    /**
     * Not final: setPlaylist replaces it, and it may be null, in which case the list shows no
     * rows.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, TrackClickListener clickListener,
                            TrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // There is no per-item change information, so every visible row is rebound against the new
        // playlist.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // With no playlist this is null; otherwise it is whatever Playlist.getItem returns for
        // that position.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // Zero while the playlist is null, so onBindViewHolder, which uses playlist without a
        // check, only runs once a playlist is set.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is not attached here because RecyclerView adds it itself; parent only supplies
        // the layout params.
        return new TrackViewHolder(inflater.inflate(R.layout.track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");

        // Both typefaces are set because holders are reused, and a bold title from an earlier
        // current row would otherwise stay bold.
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // 0 means no label. For example, on the current row with playerState Paused, state becomes
        // track_paused.
        int state = 0;
        if (current) {
            if (playlist.playerState == AudioService.State.Playing)
                state = R.string.track_playing;
            else if (playlist.playerState == AudioService.State.Paused)
                state = R.string.track_paused;
            else
                state = R.string.track_current;
        }
        // The empty text clears a label left in a reused holder by a row that was current before.
        if (state != 0)
            holder.state.setText(state);
        else
            holder.state.setText("");
    }

    /**
     * One object handles both events for its row, and the constructor registers it on the row
     * view.
     */
    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView state;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.track_row_title);
            state = (TextView) itemView.findViewById(R.id.track_row_state);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read when the tap happens, so rows moved since binding still report
            // the right index.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
