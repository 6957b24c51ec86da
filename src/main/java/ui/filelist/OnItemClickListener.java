/*
 * Callback for a tap on a list row, given the tapped view and its adapter position.
 */
package ui.filelist;

import android.view.View;

public interface OnItemClickListener {
    void onItemClick(View v, int pos);
}
