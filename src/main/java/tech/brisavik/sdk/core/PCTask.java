/*
 * Pairs a thread with a tag so PCTasksManager can start, find and cancel it. The manager's
 * createTask builds and starts it, and its cancel methods call stop, which only interrupts the
 * thread; the thread keeps running until its own code reacts to the interrupt. isRunning reflects
 * whether the thread is alive, not whether the task is still listed.
 */
package tech.brisavik.sdk.core;

/**
 * Wraps a thread started by {@see PCTasksManager} together with its tag.
 */
public class PCTask {
    Thread thread;
    PCTasksManager.TaskTag tag;
	/**
	 * Leaves the thread null with tag UNDEFINED; createTask returns such a task when it fails, and
	 * isRunning reports false for it.
	 */
	PCTask() {
		tag = PCTasksManager.TaskTag.UNDEFINED;
	}
    void stop() {
		PcLogger.verbose("PCTask", "Trying to stop the task with thread " + thread.getId());
		if (thread == null || !thread.isAlive()) {
			if (thread != null)
				PcLogger.verbose("PCTask", "Thread " + thread.getId() + " is not alive anymore, no need to stop");
			else
				PcLogger.verbose("PCTask", "No thread associated with task, nothing to cancel");

			return;
		}

		PcLogger.verbose("PCTask", "Thread " + thread.getId() + " is alive, stopping...");
		thread.interrupt();
		// interrupt only sets a flag, so the logged isAlive value can still be true here.
		PcLogger.verbose("PCTask", "Thread " + thread.getId() + " stopped successfully: " + thread.isAlive());
	}
	void start() {
    	if (thread != null && thread.isAlive()){
			PcLogger.verbose("PCTask", "PCTask with tag " + tag.name() + " with thread " + thread.getId()
					+ " is already started");
			return;
		} else {
        	PcLogger.verbose("PCTask", "Starting new PCTask with tag " + tag.name() + " with thread "
					+ thread.getId());
			// A thread that already ran to completion cannot be started again; Thread.start then
			// throws IllegalThreadStateException, which createTask catches.
			thread.start();
		}
	}
	public boolean isRunning() {
		return thread != null && thread.isAlive();
	}

    @Override
	public String toString() {
		return "thread = " + (thread == null ? null : thread.getId() + "/" + (thread.isAlive() ? "alive" : "dead"))
				+ "; tag = " + (tag != null ? tag.name() : null);
	}

	PCTask(Thread thread, PCTasksManager.TaskTag tag) {
		this.thread = thread;
		this.tag = tag;
	}

	public PCTasksManager.TaskTag getTag() {
		return tag;
	}
}
