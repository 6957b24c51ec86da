package com.google.android.gms.tasks;

/**
 * The listeners of one task, told when it completes. Nothing in the app registers a listener, so
 * there is no one to tell yet.
 */
final class TaskListeners<TResult> {

    TaskListeners() {
    }

    public void notifyListeners(Task<TResult> task) {
    }
}
