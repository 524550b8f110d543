package com.bravano.vvportal.viewer.push.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The app's own AsyncTask, usable from any thread (the search queue starts tasks from a worker
 * thread): doInBackground runs on the given executor, and onPostExecute, or onCancelled for a
 * cancelled task, always runs on the main thread. onPreExecute runs on the thread that calls
 * execute. A task runs once; executing it again throws IllegalStateException.
 *
 * @param <Params>   type of the arguments of doInBackground
 * @param <Progress> unused progress type, kept for the usual signature
 * @param <Result>   type of the background result
 */
public abstract class AsyncTask<Params, Progress, Result> {

    /** execute() runs tasks one at a time, in order, on one background thread */
    private static final ExecutorService SERIAL_EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "push-AsyncTask");
            // never keeps the process alive on its own
            t.setDaemon(true);
            return t;
        }
    });

    private static Handler sMainHandler;

    private final AtomicBoolean mStarted = new AtomicBoolean();
    private final AtomicBoolean mCancelled = new AtomicBoolean();
    private final AtomicBoolean mTaskInvoked = new AtomicBoolean();
    private final AtomicBoolean mResultPosted = new AtomicBoolean();
    private volatile FutureTask<Result> mFuture;

    private static synchronized Handler getMainHandler() {
        if (sMainHandler == null) {
            sMainHandler = new Handler(Looper.getMainLooper());
        }
        return sMainHandler;
    }

    /**
     * Runs on the thread that calls execute, before doInBackground.
     */
    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    /**
     * Main thread, after doInBackground, unless the task was cancelled.
     */
    protected void onPostExecute(Result result) {
    }

    /**
     * Main thread, instead of onPostExecute, when the task was cancelled. result is null when
     * doInBackground never ran.
     */
    protected void onCancelled(Result result) {
        onCancelled();
    }

    protected void onCancelled() {
    }

    public final boolean isCancelled() {
        return mCancelled.get();
    }

    /**
     * Marks the task cancelled, so onCancelled replaces onPostExecute. A task not yet started
     * never runs doInBackground; a running one is interrupted when mayInterruptIfRunning.
     *
     * @return false when the task had already finished
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        mCancelled.set(true);
        FutureTask<Result> future = mFuture;
        return future == null || future.cancel(mayInterruptIfRunning);
    }

    /**
     * Runs the task on a shared background thread, after the tasks started before it.
     */
    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> execute(Params... params) {
        return executeOnExecutor(SERIAL_EXECUTOR, params);
    }

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec, final Params... params) {
        if (!mStarted.compareAndSet(false, true)) {
            throw new IllegalStateException("Cannot execute task: a task can be executed only once");
        }

        onPreExecute();

        mFuture = new FutureTask<Result>(new Callable<Result>() {
            @Override
            public Result call() throws Exception {
                mTaskInvoked.set(true);
                Result result = null;
                try {
                    if (!isCancelled()) {
                        result = doInBackground(params);
                    }
                } catch (RuntimeException e) {
                    mCancelled.set(true);
                    throw e;
                } catch (Error e) {
                    mCancelled.set(true);
                    throw e;
                } finally {
                    postResult(result);
                }
                return result;
            }
        }) {
            @Override
            protected void done() {
                // cancelled before it started: call() never ran, onCancelled still has to
                if (!mTaskInvoked.get()) {
                    postResult(null);
                }
            }
        };
        exec.execute(mFuture);
        return this;
    }

    private void postResult(final Result result) {
        if (!mResultPosted.compareAndSet(false, true)) {
            return;
        }
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (isCancelled()) {
                    onCancelled(result);
                } else {
                    onPostExecute(result);
                }
            }
        });
    }
}
