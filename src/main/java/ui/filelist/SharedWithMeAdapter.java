/*
 * Lists items that others have shared with the user. Each row shows the display name, the sharing
 * user taken from the first received access, and an icon for the item's kind. Tapping the author
 * asks for confirmation and then sends a revoke request for that first access. When the response
 * has no error, the whole item is removed and the list redrawn. Rows are reused, so the author
 * view's visibility is set on every bind.
 */
package ui.filelist;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.strategeens.geens.R;

import app.storage.ApiResponse;
import app.storage.ResponseCallback;
import api.ItemRequests;
import model.FileItem;
import model.FileList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SharedWithMeAdapter extends ArrayAdapter<FileItem> {
    private Context context;
    /**
     * Public, so code outside the adapter can read or replace the backing list directly. The
     * superclass still holds the list passed to the constructor.
     */
    public FileList items;

    public SharedWithMeAdapter(Context context, int textViewResourceId, FileList items) {
        super(context, textViewResourceId, items);
        this.items = items;
        this.context = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        final FileItem item = items.get(position);
        View v = convertView;
        if (convertView == null)
            v = inflater.inflate(R.layout.shared_with_me_list_item, null);

        TextView title = (TextView) v.findViewById(R.id.tv_title);
        final String name = item.getDisplayName();
        title.setText(name);

        TextView from = (TextView) v.findViewById(R.id.tv_author);
        // Only the first received access is shown and used for revoking. When the list is null the
        // author is set to GONE instead, and its old click listener stays but cannot be tapped
        // while the view is hidden.
        if (item.getReceivedAccesses() != null) {
            // a reused row may have hidden the author for an item without received accesses
            from.setVisibility(View.VISIBLE);
            from.setText(item.getReceivedAccesses().get(0).getUserIdent());
            from.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getContext() is the ArrayAdapter's context, the one passed to the
                    // constructor.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(name);
                    builder.setMessage(R.string.are_you_sure_to_revoke_sharing);
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            try {
                                JSONObject json = new JSONObject();
                                JSONArray accessIds = new JSONArray();
                                // The request body is {"accesses": [id]}. It sends the first
                                // access's id.
                                accessIds.put(item.getReceivedAccesses().get(0).getId());
                                json.put("accesses", accessIds);
                                ItemRequests.revokeAccess(json, new ResponseCallback() {
                                    @Override
                                    public void onResponse(ApiResponse response) {
                                        if (!response.hasError()) {
                                            // On success the whole item is removed at the position
                                            // captured when the row was drawn, then the list is
                                            // redrawn. An error response only shows a toast.
                                            items.remove(position);
                                            notifyDataSetChanged();
                                        } else
                                            Toast.makeText(getContext(), R.string.error_server, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } catch (Exception e) { e.printStackTrace(); }
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.show();
                }
            });
        } else
            from.setVisibility(View.GONE);

        ImageView iconView = (ImageView) v.findViewById(R.id.ivIcon);
        // Kinds 0 and 1 share the folder icon and kind 2 gets the attachment icon. Any other kind
        // sets nothing, so a reused row keeps its old icon.
        switch (item.getKind()) {
            case 0:
                iconView.setImageResource(R.drawable.ic_folder_grey600_24dp);
                break;
            case 1:
                iconView.setImageResource(R.drawable.ic_folder_grey600_24dp);
                break;
            case 2:
                iconView.setImageResource(R.drawable.ic_attachment_grey600_24dp);
                break;
            default:
                break;
        }

        return v;
    }

}
