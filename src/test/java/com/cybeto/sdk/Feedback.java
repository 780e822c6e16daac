package com.cybeto.sdk;

import com.cybeto.sdk.common.task.TaskFeedback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records the callbacks of one task: its results, its finish value or error, and whether it is done.
 */
public class Feedback<T> implements TaskFeedback<T> {
    public final List<T> results = new CopyOnWriteArrayList<T>();
    public volatile T finished;
    public volatile boolean done;
    public volatile Exception error;

    public void onStart() {
    }

    public void onCancel() {
        done = true;
    }

    public void onResults(T result) {
        results.add(result);
    }

    public void onFinish(T result) {
        finished = result;
        done = true;
    }

    public void onError(Exception e) {
        error = e;
        done = true;
    }
}
