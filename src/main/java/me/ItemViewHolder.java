/*
 * Wraps an item row's view in a RecyclerView holder and adds nothing else.
 */
package me;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Marks the item rows of BaseArrayAdapter.
 */
public class ItemViewHolder extends RecyclerView.ViewHolder {
	public ItemViewHolder(View itemView) {
		super(itemView);
	}
}
