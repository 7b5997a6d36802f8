/*
 * Wraps a top-margin row's view in a RecyclerView holder and adds nothing else.
 */
package me;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Marks the topmargin rows of BaseArrayAdapter.
 */
public class TopMarginViewHolder extends RecyclerView.ViewHolder {
	public TopMarginViewHolder(View itemView) {
		super(itemView);
	}
}
