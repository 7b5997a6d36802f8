/*
 * Wraps a header row's view in a RecyclerView holder and adds nothing else.
 */
package me;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Marks the header rows of BaseArrayAdapter.
 */
public class HeaderViewHolder extends RecyclerView.ViewHolder {
	public HeaderViewHolder(View itemView) {
		super(itemView);
	}
}
