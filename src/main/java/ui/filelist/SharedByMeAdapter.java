/*
 * Lists the items the user has shared. Each row shows the display name, one tappable entry per
 * shared Access and an icon for the item's kind. Tapping an access entry asks for confirmation and
 * then sends a revoke request with that access's id. When the response has no error, the access is
 * removed from the item, the item itself is removed once it has no accesses left, and the list is
 * redrawn. The access entries are built anew on every getView call.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.strategeens.geens.R;

import app.storage.ApiResponse;
import app.storage.ResponseCallback;
import api.ItemRequests;
import model.Access;
import model.FileItem;
import model.FileList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SharedByMeAdapter extends ArrayAdapter<FileItem> {

    private Context context;
    private FileList items;

    public SharedByMeAdapter(Context context, int textViewResourceId, FileList items) {
        super(context, textViewResourceId, items);
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final FileItem item = items.get(position);
        View v = convertView;
        // Reuses the passed row when there is one. Its text and icon are then overwritten below,
        // and its access entries are rebuilt.
        if (convertView == null)
            v = inflater.inflate(R.layout.shared_by_me_list_item, null);

        TextView title = (TextView) v.findViewById(R.id.tv_title);
        final String name = item.getDisplayName();
        title.setText(name);

        LinearLayout sharedTo = (LinearLayout) v.findViewById(R.id.list_shared_to);
        // Clearing first keeps a recycled row from showing the previous item's users next to this
        // item's.
        sharedTo.removeAllViews();

        // counter_idx gives each entry its index in the item's access list at the time the row was
        // drawn, and the response handler removes by that index. Example: with three accesses,
        // tapping the second entry captures index 1.
        int counter_idx = 0;
        if (item.getSharedAccesses() != null) {
            for (Access entry : item.getSharedAccesses()) {
                final int accessIndex = counter_idx;
                final Access access = entry;
                // The entry is inflated with no parent and is then attached through addView.
                TextView textView = (TextView) inflater.inflate(R.layout.shared_to_list_item, null);
                textView.setText(entry.getUserIdent());

                textView.setOnClickListener(new View.OnClickListener() {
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
                                    // The request body is {"accesses": [id]} and holds only the
                                    // tapped entry's access id.
                                    JSONObject json = new JSONObject();
                                    JSONArray accessIds = new JSONArray();
                                    accessIds.put(access.getId());
                                    json.put("accesses", accessIds);
                                    ItemRequests.revokeAccess(json, new ResponseCallback() {
                                        @Override
                                        public void onResponse(ApiResponse response) {
                                            // On success the access at the captured index is
                                            // removed. If that empties the item's list, the row at
                                            // the position captured when the row was drawn is
                                            // removed too, and notifyDataSetChanged redraws
                                            // everything. An error response only shows a toast,
                                            // and nothing changes.
                                            if (!response.hasError()) {
                                                item.getSharedAccesses().remove(accessIndex);
                                                if (item.getSharedAccesses().isEmpty())
                                                    items.remove(position);
                                                notifyDataSetChanged();
                                            } else
                                                Toast.makeText(context, R.string.error_server, Toast.LENGTH_SHORT).show();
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

                sharedTo.addView(textView);
                counter_idx++;
            }
        }
        ImageView iconView = (ImageView) v.findViewById(R.id.ivIcon);
        // Kinds 0 and 1 share the folder icon and kind 2 gets the attachment icon. Other kinds
        // keep the icon left on a reused row.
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
