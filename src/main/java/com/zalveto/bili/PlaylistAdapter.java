package com.zalveto.bili;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of the playlist screen: one per track, showing its title, with the current track in
 * bold after a play mark. A tap and a long press are handed to the listeners with the row's
 * position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    /**
     * Told when a row is tapped.
     */
    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    /**
     * Fills the context menu of a long-pressed row.
     */
    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * One row's view.
     */
    static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView nameView;

        TrackHolder(View row) {
            super(row);
            nameView = row.findViewById(R.id.track_name);
        }
    }

    public Playlist playlist;
    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
                           OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /**
     * Shows another playlist, or none when null.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = inflater.inflate(R.layout.audio_list_item, parent, false);
        final TrackHolder holder = new TrackHolder(row);

        // The position is read when the event comes, since rows are reused for other tracks.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });

        // A context menu listener also makes the row long-clickable; the long press opens the
        // activity's context menu.
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // A track without a title shows its uri.
        String name = (item.title != null && item.title.length() > 0) ? item.title : item.uri;

        if (playlist.isCurrent(position)) {
            holder.nameView.setText("\u25B6 " + name);
            holder.nameView.setTypeface(null, Typeface.BOLD);
        } else {
            holder.nameView.setText(name);
            holder.nameView.setTypeface(null, Typeface.NORMAL);
        }
    }
}
