/*
 * Wraps a Callable as a Runnable that completes a CompletableTask with the callable's return
 * value, or with any Exception it throws.
 */
package com.google.android.gms.tasks;

import java.util.concurrent.Callable;

final class TaskRunnable<TResult> implements Runnable {
    private CompletableTask<TResult> completableTask;
    private Callable<TResult> callable;

    TaskRunnable(CompletableTask<TResult> completableTask, Callable<TResult> callable) {
        this.completableTask = completableTask;
        this.callable = callable;
    }

    @Override
    public void run() {
        try {
            // A null return value is passed through as the result.
            this.completableTask.setResult(this.callable.call());
        } catch (Exception e) {
            this.completableTask.setException(e);
        }
    }
}
