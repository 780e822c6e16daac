/*
 * Passes each TaskFeedback callback straight through to a wrapped instance on the calling thread.
 * The class is not final, so a subclass can override single callbacks and keep the others
 * forwarding.
 */
package com.cybeto.sdk.common.task;

import com.cybeto.sdk.common.util.Preconditions;

public class TaskFeedbackWrapper<V> implements TaskFeedback<V> {
    private final TaskFeedback<V> feedback;

    public TaskFeedbackWrapper(TaskFeedback<V> feedback) {
        // Null is rejected here, so the forwarding methods never need their own check.
        Preconditions.checkNotNull(feedback, "feedback must not be null");

        this.feedback = feedback;
    }

    @Override
    public void onStart() {
        feedback.onStart();
    }

    @Override
    public void onCancel() {
        feedback.onCancel();
    }

    @Override
    public void onResults(V results) {
        feedback.onResults(results);
    }

    @Override
    public void onFinish(V results) {
       feedback.onFinish(results);
    }

    @Override
    public void onError(Exception e) {
        feedback.onError(e);
    }

    public TaskFeedback<V> getFeedback() {
        return feedback;
    }
}
