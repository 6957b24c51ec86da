/*
 * Shows the folders of a FolderPath one per row and lets a tap jump back to one of them through an
 * OfflineFilesFragment. Each row's click listener reads the folder at the holder's adapter
 * position, trims the fragment's pathStack and then calls openFolder. The adapter takes sizes and
 * indices from paths but removes from pathStack, so both must hold the same folders in the same
 * order for the right entries to go. onBindViewHolder sets the title and hides the icon of the
 * first row only.
 */
package ui.filelist;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.strategeens.geens.R;

import model.Folder;
import model.FolderPath;
import ui.files.OfflineFilesFragment;

public class PathAdapter extends RecyclerView.Adapter<PathAdapter.PathViewHolder> {
    private FolderPath paths;
    private Context context;
    private OfflineFilesFragment navigator;

    public PathAdapter(Context context, FolderPath paths, OfflineFilesFragment navigator) {
        this.paths = paths;
        this.context = context;
        this.navigator = navigator;
    }

    public void setPaths(FolderPath paths) {
        this.paths = paths;
    }

    @Override
    public PathAdapter.PathViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.path_list_row, parent, false);
        final PathAdapter.PathViewHolder holder = new PathAdapter.PathViewHolder(v);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Folder current = paths.get(holder.getAdapterPosition());
                    // A folder whose id is -1 empties the whole stack and opens null. Otherwise
                    // the stack loses every index above the tapped one, walking down from the end
                    // so the lower indices stay valid, then loses the tapped folder itself, which
                    // is then passed to openFolder. Example: with five entries and a tap on index
                    // 2, indices 4 and 3 are removed and then the entry equal to the tapped
                    // folder.
                    if (current.getId() == -1) {
                        navigator.pathStack.clear();
                        navigator.openFolder(null);
                    } else {
                        //Clear the rest of the list
                        for (int i = paths.size()-1; i > paths.indexOf(current); i--) {
                            //Remove from the navigator stack
                            navigator.pathStack.remove(i);
                        }
                        //Remove the current folder too
                        navigator.pathStack.remove(navigator.pathStack.indexOf(current));
                        //Open the selected folder
                        navigator.openFolder(current);
                    }
                } catch (Exception e) { e.printStackTrace(); }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(PathAdapter.PathViewHolder holder, int position) {
        Folder path = paths.get(position);
        holder.titleView.setText(path.getTitle());
        // Only the first row hides its icon. The else branch makes the icon visible again on a
        // recycled holder that was once at position 0. INVISIBLE still keeps the icon's space in
        // the layout.
        if (position == 0)
            holder.iconView.setVisibility(View.INVISIBLE);
        else
            holder.iconView.setVisibility(View.VISIBLE);
    }

    public class PathViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public ImageView iconView;
        public PathViewHolder(View v) {
            super(v);
            titleView = (TextView) v.findViewById(R.id.title);
            iconView = (ImageView) v.findViewById(R.id.image);
        }
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }
}
