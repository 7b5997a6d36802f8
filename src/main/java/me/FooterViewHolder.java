/*
 * Wraps a footer row's view in a RecyclerView holder and adds nothing else.
 */
package me;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Marks the footer rows of BaseArrayAdapter.
 */
public class FooterViewHolder extends RecyclerView.ViewHolder {
	public FooterViewHolder(View itemView) {
		super(itemView);
	}
}
