/*
 * Hears that a retryable task failed and is held back before it runs again.
 */
package com.calroto.execution.backpressure;

import com.calroto.execution.tasks.Task;

public interface BackPressureListener {
    void onBackPressure(Task task, Exception cause);
}
