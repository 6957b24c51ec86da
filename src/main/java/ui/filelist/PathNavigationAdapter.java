/*
 * Shows the folders of a FolderPath one per row. A tap trims a FileManager's pathStack back to the
 * tapped folder and then asks the FileManager to refresh. The click listener reads the folder at
 * the holder's current adapter position, while indices for removal come from paths, so paths and
 * pathStack must match by index. Unlike the fragment-based path list, the tapped folder stays on
 * the stack and nothing is opened directly.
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
import ui.views.FileManager;

public class PathNavigationAdapter extends RecyclerView.Adapter<PathNavigationAdapter.PathNavigationViewHolder> {
    private FolderPath paths;
    private Context context;
    private FileManager fileManager;

    public PathNavigationAdapter(Context context, FolderPath paths, FileManager fileManager) {
        this.paths = paths;
        this.context = context;
        this.fileManager = fileManager;
    }

    public void setPaths(FolderPath paths) {
        this.paths = paths;
    }

    @Override
    public PathNavigationAdapter.PathNavigationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.path_list_row, parent, false);
        final PathNavigationAdapter.PathNavigationViewHolder holder = new PathNavigationAdapter.PathNavigationViewHolder(v);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Folder current = paths.get(holder.getAdapterPosition());
                    // A folder whose id is -1 clears the whole stack. Any other folder keeps its
                    // own entry and removes only the indices above it, from the end down. Example:
                    // with five entries and a tap on index 1, indices 4, 3 and 2 go and indices 0
                    // and 1 remain. Both branches end in refresh.
                    if (current.getId() == -1) {
                        fileManager.pathStack.clear();
                    } else {
                        //Clear the rest of the list
                        for (int i = paths.size()-1; i > paths.indexOf(current); i--) {
                            //Remove from the navigator stack
                            fileManager.pathStack.remove(i);
                        }
                    }
                    //Refresh the list
                    fileManager.refresh();
                } catch (Exception e) { e.printStackTrace(); }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(PathNavigationAdapter.PathNavigationViewHolder holder, int position) {
        Folder path = paths.get(position);
        holder.titleView.setText(path.getTitle());
        // The first row hides its icon. Other rows set it visible again, because a holder can be
        // reused at a different position.
        if (position == 0)
            holder.iconView.setVisibility(View.INVISIBLE);
        else
            holder.iconView.setVisibility(View.VISIBLE);
    }

    public class PathNavigationViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public ImageView iconView;
        public PathNavigationViewHolder(View v) {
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
