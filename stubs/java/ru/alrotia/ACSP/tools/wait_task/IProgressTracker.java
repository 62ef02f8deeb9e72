package ru.alrotia.ACSP.tools.wait_task;

/** Stand-in for the crypto provider's progress listener (ru.alrotia.ACSP.tools.wait_task.IProgressTracker), as Task calls it. */
public interface IProgressTracker {

    void onProgress(String message);

    void onComplete();
}
