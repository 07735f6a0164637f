package com.Valdedex.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist one track per row: title, description, and for the current track a bold title
 * with the player's play or pause mark. Taps and context menus go back to the screen by adapter
 * position, which is the playlist index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackSelected(int position);
    }

    /**
     * Fills the context menu of a long-pressed row; the screen handles the chosen entry.
     */
    public interface OnTrackContextMenuListener {
        void onTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener trackClickListener;
    private final OnTrackContextMenuListener trackContextMenuListener;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener trackClickListener,
                           OnTrackContextMenuListener trackContextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.trackClickListener = trackClickListener;
        this.trackContextMenuListener = trackContextMenuListener;
        this.playlist = playlist;
    }

    /**
     * Replaces the playlist, for example with the service's instance, and redraws every row.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at the position, or null when there is no playlist or no such track.
     */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(R.layout.audio_row, parent, false));
    }

    /**
     * Only the current track shows a state mark: play while playing, pause while paused, none
     * while preparing or stopped.
     */
    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean isCurrent = playlist.isCurrentIndex(position);

        holder.titleView.setText(item != null ? item.title : null);
        holder.titleView.setTypeface(null, isCurrent ? Typeface.BOLD : Typeface.NORMAL);

        String description = item != null ? item.description : null;
        if (description != null && description.length() > 0) {
            holder.descriptionView.setText(description);
            holder.descriptionView.setVisibility(View.VISIBLE);
        }
        else {
            holder.descriptionView.setVisibility(View.GONE);
        }

        if (isCurrent && playlist.playerState == AudioService.State.Playing) {
            holder.stateView.setImageResource(android.R.drawable.ic_media_play);
            holder.stateView.setVisibility(View.VISIBLE);
        }
        else if (isCurrent && playlist.playerState == AudioService.State.Paused) {
            holder.stateView.setImageResource(android.R.drawable.ic_media_pause);
            holder.stateView.setVisibility(View.VISIBLE);
        }
        else {
            holder.stateView.setVisibility(View.GONE);
        }
    }

    /**
     * Reads its position when the user acts, not when it was bound, so rows moved by a redraw
     * still report the right track.
     */
    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;
        final ImageView stateView;

        TrackViewHolder(View rowView) {
            super(rowView);
            titleView = (TextView) rowView.findViewById(R.id.row_title);
            descriptionView = (TextView) rowView.findViewById(R.id.row_description);
            stateView = (ImageView) rowView.findViewById(R.id.row_state);
            rowView.setOnClickListener(this);
            // Also makes the row long-clickable; a long press then builds this row's context menu.
            rowView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            trackClickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            trackContextMenuListener.onTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
