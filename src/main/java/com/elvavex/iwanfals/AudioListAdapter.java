/*
 * Binds a Playlist to a RecyclerView. The playlist supplies the row count and row contents, and
 * row taps and long-press menus are forwarded to the two listeners with the row's position at that
 * moment. The playlist is held by reference, so its current index and playerState, which
 * AudioService writes, are read afresh each time a row is bound. Rows show those changes only
 * after a notify call, such as the one in setPlaylist.
 */
package com.elvavex.iwanfals;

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
 * One row per playlist track, inflated from the screen's row layout. The row of the playlist's
 * current index is activated and bold, and its state icon shows the playlist's player state:
 * play while preparing or playing, pause while paused, nothing when stopped.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {
    /**
     * Gets the raw adapter position of the tapped row, which is -1 for a row without one.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Fills the long-press menu of the row at position.
     */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Caches the two child views looked up by id; either may be null when the row layout lacks it,
     * and onBindViewHolder checks for that.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final ImageView stateView;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.row_title);
            stateView = (ImageView) itemView.findViewById(R.id.row_state);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Inflated for every row; a layout without row_title or row_state simply skips that part of
     * the binding.
     */
    private final int rowLayoutId;
    /**
     * May be null, which gives an empty list.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener itemClickListener,
                            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new list may differ in both length and content.
        notifyDataSetChanged();
    }

    /**
     * Null for a bad position or without a playlist.
     */
    public AudioItem getItem(int position) {
        // The index check turns a stale position, such as -1 from a row being removed, into null
        // instead of a call on the playlist.
        if (playlist == null || !playlist.isValidIndex(position))
            return null;
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutId, parent, false));
        // Listeners are set once per holder, not on every bind, and read getAdapterPosition when
        // tapped, so a recycled row reports the item it currently shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null)
                    itemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        // The position is read when the menu is built and may be -1 during a layout change; it is
        // passed on unchanged.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                if (contextMenuListener != null)
                    contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // Falls back to the uri when the title is null or empty, so an item with title "" and uri
        // "a.mp3" shows "a.mp3"; a null item shows an empty row.
        String title = "";
        if (item != null)
            title = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        // Only the row whose position equals the playlist's current index is marked.
        boolean current = playlist != null && playlist.getCurrentIndex() == position;

        // Activated lets drawables with an activated state mark the current row.
        holder.itemView.setActivated(current);
        if (holder.titleView != null) {
            holder.titleView.setText(title);
            holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (holder.stateView != null) {
            // Rows other than the current one count as Stopped, so at most one row shows an icon;
            // playlist is never null here when current is true.
            AudioService.PlayerState state = current ? playlist.playerState : AudioService.PlayerState.Stopped;
            if (state == AudioService.PlayerState.Paused) {
                holder.stateView.setImageResource(R.drawable.ic_pause_24dp);
                holder.stateView.setVisibility(View.VISIBLE);
            } else if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing) {
                holder.stateView.setImageResource(R.drawable.ic_play_24dp);
                holder.stateView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the icon's space, so titles stay aligned whether or not a row
                // has an icon.
                holder.stateView.setVisibility(View.INVISIBLE);
            }
        }
    }
}
