/*
 * Holds a task's outcome, set once from outside as either a result or an exception. setResult and
 * setException each mark the task complete under the lock, then notify the listeners after
 * releasing it. A second completion of either kind is rejected by the precondition check.
 */
package com.google.android.gms.tasks;

import com.google.android.gms.common.internal.Preconditions;

final class CompletableTask<TResult> extends Task<TResult> {
    private final Object lock;

    private final TaskListeners<TResult> listeners;
    private TResult result;
    private Exception exception;

    /**
     * Once true it stays true, and both setters check it before writing, so the first completion
     * wins.
     */
    private boolean completed;

    public CompletableTask() {
        this.lock = new Object();
        this.listeners = new TaskListeners<>();
    }

    private final void checkNotComplete() {
        Preconditions.checkState(!this.completed, "Task is already complete");
    }

    public final void setException(Exception exception) {
        Preconditions.checkNotNull(exception, "Exception must not be null");

        synchronized (this.lock) {
            checkNotComplete();
            this.completed = true;
            this.exception = exception;
        }

        this.listeners.notifyListeners(this);
    }

    public final void setResult(TResult result) {
        synchronized (this.lock) {
            checkNotComplete();
            this.completed = true;
            this.result = result;
        }

        this.listeners.notifyListeners(this);
    }
}
