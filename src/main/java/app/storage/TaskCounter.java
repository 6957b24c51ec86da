package app.storage;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Counts running tasks down and broadcasts "all_share_tasks_have_finished" locally when the last
 * one is done.
 */
public class TaskCounter {
    private int count;
    private Context context;

    public TaskCounter(int count, Context context) {
        this.count = count;
        this.context = context;
    }

    public void decrement() {
        count--;
        if (count == 0) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("all_share_tasks_have_finished"));
        }
    }
}
