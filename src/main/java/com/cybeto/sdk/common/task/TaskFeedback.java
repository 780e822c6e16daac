/*
 * Callbacks through which a task reports start, cancellation, results, finish with results, and
 * errors.
 */
package com.cybeto.sdk.common.task;

import com.cybeto.sdk.common.NonObfuscatable;

public interface TaskFeedback<V> extends NonObfuscatable {
    void onStart();

    void onCancel();

    void onResults(V results);

    void onFinish(V results);

    void onError(Exception e);
}
