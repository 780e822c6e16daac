/*
 * Forwards each TaskFeedback callback to a wrapped TaskFeedback by posting it as a Runnable to an
 * Android Handler. The wrapped callbacks therefore run later on that handler's Looper thread, in
 * posting order, rather than on the thread that reported them.
 */
package com.cybeto.sdk.common.task;

import android.os.Handler;

import com.cybeto.sdk.common.util.Preconditions;

public class HandlerTaskFeedbackWrapper<V> implements TaskFeedback<V> {
    private final TaskFeedback<V> feedback;
    private final Handler handler;

    public HandlerTaskFeedbackWrapper(TaskFeedback<V> feedback) {
        // A Handler built with no arguments binds to the Looper of the constructing thread, so
        // this constructor must run on a thread that has one, such as the main thread.
        this(feedback, new Handler());
    }

    public HandlerTaskFeedbackWrapper(TaskFeedback<V> feedback, Handler handler) {
        Preconditions.checkNotNull(feedback, "feedback must not be null");
        Preconditions.checkNotNull(handler, "handler must not be null");

        this.feedback = feedback;
        this.handler = handler;
    }

    @Override
    public void onStart() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                feedback.onStart();
            }
        });
    }

    @Override
    public void onCancel() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                feedback.onCancel();
            }
        });
    }

    @Override
    public void onResults(final V result) {
        // Only the reference is captured, so any later change to the result object is what the
        // wrapped callback sees when the post runs.
        handler.post(new Runnable() {
            @Override
            public void run() {
                feedback.onResults(result);
            }
        });
    }

    @Override
    public void onFinish(final V result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                feedback.onFinish(result);
            }
        });
    }

    @Override
    public void onError(final Exception e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                feedback.onError(e);
            }
        });
    }

    public TaskFeedback<V> getFeedback() {
        return feedback;
    }

    public Handler getHandler() {
        return handler;
    }
}
