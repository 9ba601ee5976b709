/*
 * Minimal background task. execute marks it running, calls onPreExecute, then hands doInBackground
 * to a shared thread pool and posts the result back to the main looper for onPostExecute. The
 * cancelled flag is checked before submitting, before the background work and before delivery, so
 * a cancel stops whatever has not yet started.
 */
package common.app.support;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on a worker thread, and onPreExecute and onPostExecute on the main thread
 * (onPreExecute on the caller's, which is the main thread). A task cancelled
 * before its background work starts skips that work and onPostExecute.
 */
public abstract class AsyncTaskBase<Params, Progress, Result> {

    public enum TaskStatus {
        PENDING, RUNNING, FINISHED
    }

    /**
     * One cached pool serves all tasks: idle threads are reused, and new ones are made on demand.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private volatile TaskStatus status = TaskStatus.PENDING;

    private volatile boolean cancelled = false;

    public void onPreExecute() {
    }

    public abstract Result doInBackground(Params... params);

    public void onPostExecute(Result result) {
    }

    public void onProgressUpdate(Progress... values) {
    }

    public final TaskStatus getStatus() {
        return status;
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        boolean wasFinished = status == TaskStatus.FINISHED;
        // Only sets the flag; work already running continues, and its result is then dropped.
        cancelled = true;
        // True unless the task had already finished.
        return !wasFinished;
    }

    @SafeVarargs
    public final AsyncTaskBase<Params, Progress, Result> execute(final Params... params) {
        status = TaskStatus.RUNNING;
        onPreExecute();
        if (cancelled) {
            status = TaskStatus.FINISHED;
            return this;
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Result result = cancelled ? null : doInBackground(params);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!cancelled) {
                                onPostExecute(result);
                            }
                        } finally {
                            // Status becomes FINISHED even when onPostExecute throws or was
                            // skipped.
                            status = TaskStatus.FINISHED;
                        }
                    }
                });
            }
        });
        return this;
    }
}
