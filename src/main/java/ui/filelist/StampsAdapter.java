/*
 * Lists timestamped files in a RecyclerView and, when a row is tapped, shows a certificate dialog
 * for that file. The framework calls onCreateViewHolder and onBindViewHolder, which hand off to
 * createStampViewHolder and bindStamp. Both read the shared FileList and the three formatters
 * built once in the constructor. Each createdAt string is parsed with the combined date-time
 * pattern, then formatted again as a separate date and time, with a " UTC" label added to the
 * time.
 */
package ui.filelist;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.strategeens.geens.R;

import app.storage.FileUtils;
import model.FileItem;
import model.FileList;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class StampsAdapter extends RecyclerView.Adapter<StampsAdapter.StampViewHolder> {

    /**
     * Needed beyond construction: the dialog builder and the browser intent both run from this
     * context.
     */
    private Context context;
    private FileList stamps;
    /**
     * Patterns come from string resources. This one only parses incoming createdAt strings, while
     * dateFormat and timeFormat only format the parsed moment.
     */
    private SimpleDateFormat dateTimeFormat;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;

    public StampsAdapter(Context context, FileList stamps) {
        super();
        this.stamps = stamps;
        this.context = context;
        this.dateTimeFormat = new SimpleDateFormat(context.getString(R.string.date_time_format));
        this.dateFormat = new SimpleDateFormat(context.getString(R.string.date_format));
        this.timeFormat = new SimpleDateFormat(context.getString(R.string.time_format));
    }

    /**
     * Swaps the list without calling any notify method, so rows already on screen keep the old
     * data until the adapter is told to refresh.
     */
    public void setStamps(FileList stamps) {
        this.stamps = stamps;
    }

    public StampViewHolder createStampViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.stamps_list_row, parent, false);
        StampViewHolder holder = new StampViewHolder(itemView);

        // The listener is attached once per created holder, not on each bind. Because it reads
        // getAdapterPosition at click time, a recycled holder opens the file now shown at its
        // position.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final FileItem file = stamps.get(holder.getAdapterPosition());
                final Calendar datetime = Calendar.getInstance();

                // If parsing fails, the stack trace is printed and datetime keeps the current time
                // from Calendar.getInstance(), so the dialog shows the moment of the click.
                try {
                    datetime.setTime(dateTimeFormat.parse(file.getCreatedAt()));
                } catch(Exception e) {
                    e.printStackTrace();
                }

                // Build timestamp certificate dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.timestamp_certificate);

                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                // Inflated with no parent because the AlertDialog takes the view through setView.
                View dialogView = inflater.inflate(R.layout.d_timestamp, null);

                TextView titleView = (TextView) dialogView.findViewById(R.id.tv_title);
                titleView.setText(file.getName());

                TextView sizeView = (TextView) dialogView.findViewById(R.id.tv_size);
                sizeView.setText(FileUtils.formatSize(file.getSize()));

                TextView dateView = (TextView) dialogView.findViewById(R.id.tv_date);
                dateView.setText(dateFormat.format(datetime.getTime()));

                TextView timeView = (TextView) dialogView.findViewById(R.id.tv_time);
                // " UTC" is plain text added after whatever timeFormat produced; the formatter's
                // own zone is not set here.
                timeView.setText(timeFormat.format(datetime.getTime()) + " UTC");

                TextView hashView = (TextView) dialogView.findViewById(R.id.tv_hash);
                hashView.setText(file.getHash());

                TextView txView = (TextView) dialogView.findViewById(R.id.tv_tx);
                txView.setText(file.getTransactionId());

                // Tapping the transaction id opens a web page for it through an ACTION_VIEW
                // intent, with the id appended to a fixed transaction URL.
                txView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://ropsten.etherscan.io/tx/" + file.getTransactionId()));
                        context.startActivity(browserIntent);
                    }
                });

                // OK only dismisses; the dialog changes no state.
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

                builder.setView(dialogView);
                builder.show();
            }
        });

        return holder;
    }

    /**
     * Uses the same parsing as the dialog, with the same fallback to the current time on failure.
     * A row shows only name, size, date and time; the hash and transaction id appear only in the
     * dialog.
     */
    public void bindStamp(StampViewHolder holder, int position) {
        FileItem file = stamps.get(position);
        Calendar datetime = Calendar.getInstance();

        try {
            datetime.setTime(dateTimeFormat.parse(file.getCreatedAt()));
        } catch(Exception e) {
            e.printStackTrace();
        }

        holder.titleView.setText(file.getName());
        holder.sizeView.setText(FileUtils.formatSize(file.getSize()));
        holder.dateView.setText(dateFormat.format(datetime.getTime()));
        holder.timeView.setText(timeFormat.format(datetime.getTime()) + " UTC");
    }

    @Override
    public void onBindViewHolder(StampViewHolder holder, int position) {
        this.bindStamp(holder, position);
    }

    @Override
    public StampViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return this.createStampViewHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        // Reads the list held right now, so after setStamps the count changes before any notify
        // call.
        return stamps.size();
    }

    /**
     * Looks up the four row TextViews once per inflated row, so bindStamp can set text without
     * searching the view tree each time.
     */
    public class StampViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView sizeView;
        public TextView dateView;
        public TextView timeView;

        public StampViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.tv_title);
            sizeView = (TextView) view.findViewById(R.id.tv_size);
            dateView = (TextView) view.findViewById(R.id.tv_date);
            timeView = (TextView) view.findViewById(R.id.tv_time);
        }
    }
}
