/*
 * Binds a Playlist to a RecyclerView using the platform's two-line list item layout; setPlaylist
 * swaps the playlist and redraws every row. Each ViewHolder registers itself as its row's click
 * and context menu listener and forwards the adapter position to the listeners given at
 * construction. The bold title changes only when rows are rebound, so a change of current item
 * needs a notify call from the owner.
 */
package com.drasania.mp3;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per playlist item, its title over its description; the current item's title is bold. A
 * tap goes to onItemClick, a long press opens a context menu that onCreateItemMenu fills, and
 * the chosen item reaches the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateItemMenu(ContextMenu menu, int position);
	}

	/**
	 * Public so the owner can read it; assigning it directly skips notifyDataSetChanged.
	 */
	public Playlist playlist;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;


	/**
	 * The context is neither kept nor used.
	 */
	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist) {
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
	}


	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}


	@Override
	public int getItemCount() {
		// A null playlist shows an empty list.
		return (playlist != null) ? playlist.size() : 0;
	}


	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// simple_list_item_2 supplies text1 and text2, which the ViewHolder looks up.
		return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false));
	}


	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// Positions equal item indexes, so getItem gives a non-null item for every position below
		// getItemCount.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
	}


	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		ViewHolder(View view) {
			super(view);
			title = view.findViewById(android.R.id.text1);
			description = view.findViewById(android.R.id.text2);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// getAdapterPosition is NO_POSITION (-1) while a row is being removed, and the
			// listener receives that value as it is.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			menuListener.onCreateItemMenu(menu, getAdapterPosition());
		}
	}
}
