package ru.alrotia.ACSP.tools.wait_task;

/** Stand-in for the crypto provider's task interface (ru.alrotia.ACSP.tools.wait_task.TaskUtility), which Task implements. */
public interface TaskUtility {

    void setProgressTracker(IProgressTracker progressTracker);
}
