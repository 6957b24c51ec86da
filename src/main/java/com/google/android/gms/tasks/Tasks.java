/*
 * Static factories for Task objects. forResult and forException return tasks that are already
 * complete. call hands the work to an executor and returns a task that completes when the callable
 * finishes.
 */
package com.google.android.gms.tasks;

import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public final class Tasks {
    public Tasks() {
    }

    public static <TResult> Task<TResult> forException(Exception exception) {
        CompletableTask<TResult> task = new CompletableTask<>();
        task.setException(exception);
        return task;
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        CompletableTask<TResult> task = new CompletableTask<>();
        task.setResult(result);
        return task;
    }

    public static <TResult> Task<TResult> call(Executor executor, Callable<TResult> callback) {
        Preconditions.checkNotNull(executor, "Executor must not be null");
        Preconditions.checkNotNull(callback, "Callback must not be null");

        final CompletableTask<TResult> task = new CompletableTask<>();
        // The task is returned without waiting for the work, so it may still be pending; with an
        // executor that runs work inline it is already complete.
        executor.execute(new TaskRunnable<>(task, callback));
        return task;
    }
}
