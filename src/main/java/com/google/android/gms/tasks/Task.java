package com.google.android.gms.tasks;

/**
 * The result of an asynchronous piece of work, completed once by CompletableTask.
 */
public abstract class Task<TResult> {
}
