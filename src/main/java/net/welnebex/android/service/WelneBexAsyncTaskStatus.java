/*
 * Three states a task can be in, declared in the order a run passes through them.
 */
package net.welnebex.android.service;

/**
 * Where a WelneBexAsyncTask is in its run.
 */
public enum WelneBexAsyncTaskStatus {
	StateNotStarted, StateLoading, StateCompleted
}
