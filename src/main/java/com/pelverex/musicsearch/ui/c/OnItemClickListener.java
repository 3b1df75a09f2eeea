/*
 * Callback for a tap on a list item, giving the view and its position.
 */
package com.pelverex.musicsearch.ui.c;

import android.view.View;

public interface OnItemClickListener {
	void onItemClick(View view, int position);
}
