/*
 * Binds the tracks of a Playlist to RecyclerView rows and forwards row taps and long presses to
 * the two listeners given at construction. Each TrackViewHolder inflates its row once and
 * registers itself as both click and context-menu listener, then reports the adapter position at
 * the moment of the event. A null playlist is treated as an empty list throughout.
 */
package com.caldarix.syakir.hosting_web;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each with its title and description. The current
 * track's row is activated and its title bold.
 * 
 * A tap calls onTrackClick(position); a long press opens the row's context menu, filled by
 * onTrackContextMenu(menu, position), so the chosen item reaches the activity's
 * onContextItemSelected().
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {
	public interface OnTrackClickListener {
		void onTrackClick(int position);
	}

	public interface OnTrackContextMenuListener {
		void onTrackContextMenu(ContextMenu menu, int position);
	}

	/**
	 * Public, but assigning it directly does not redraw the list; setPlaylist also calls
	 * notifyDataSetChanged.
	 */
	public Playlist playlist;
	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final OnTrackContextMenuListener contextMenuListener;

	public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	/** Shows another playlist (or none) and redraws the list. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return this.playlist != null ? this.playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackViewHolder(this.inflater.inflate(R.layout.audio_list_row, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		// Every value is null-checked, so a missing item binds an empty title and a hidden
		// description rather than throwing.
		AudioItem item = this.playlist != null ? this.playlist.getItem(position) : null;
		String title = item != null ? item.title : null;
		// An item with title "" and a uri shows the uri as its title.
		if(title == null || title.length() == 0) {
			// Without a title the uri is shown
			title = item != null ? item.uri : null;
		}
		String description = item != null ? item.description : null;
		// Rows are recycled, so bold and activated are set on every bind; otherwise a reused row
		// could keep the look of the current track.
		boolean current = this.playlist != null && this.playlist.isCurrentIndex(position);

		holder.titleView.setText(title);
		holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.descriptionView.setText(description);
		// GONE rather than INVISIBLE, so a row without a description takes no space for it.
		holder.descriptionView.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
		holder.itemView.setActivated(current);
	}	// onBindViewHolder(TrackViewHolder, int)

	class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView titleView;
		final TextView descriptionView;

		TrackViewHolder(View itemView) {
			super(itemView);
			this.titleView = itemView.findViewById(R.id.audio_row_title);
			this.descriptionView = itemView.findViewById(R.id.audio_row_description);
			itemView.setOnClickListener(this);
			// Also makes the row long-clickable; a long press shows its context menu
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// NO_POSITION means the row was removed or the data is being redrawn, so no stale
			// index reaches the listener.
			int position = getAdapterPosition();
			if(position != RecyclerView.NO_POSITION && PlaylistAdapter.this.clickListener != null) {
				PlaylistAdapter.this.clickListener.onTrackClick(position);
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			// Same guard as onClick; with no listener the menu stays empty.
			int position = getAdapterPosition();
			if(position != RecyclerView.NO_POSITION && PlaylistAdapter.this.contextMenuListener != null) {
				PlaylistAdapter.this.contextMenuListener.onTrackContextMenu(menu, position);
			}
		}
	}	// TrackViewHolder
}
