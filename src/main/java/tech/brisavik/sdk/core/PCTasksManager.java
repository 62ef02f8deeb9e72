/*
 * Keeps a static list of PCTask entries, with every method that touches it synchronized on the
 * class. createTask adds a task and starts its thread, while the cancel methods interrupt matching
 * tasks and drop them from the list. removeTasksByThreadId drops entries without interrupting
 * them. tagForRequest maps each request kind to a tag so related requests can be found or
 * cancelled together.
 */
package tech.brisavik.sdk.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A class which is used to start and stop tasks (which are {@see Thread}). Each task contains
 * a {@see TaskTag} tag, which is used for logging and cancelling. Manager itself does not guarantee
 * {@see Thread} integrity - it does not define rules for launching, iteration, cancelling of threads
 */
public class PCTasksManager {
	/**
	 * Holds started tasks until they are cancelled or removed by thread id; finished threads stay
	 * listed until then.
	 */
	private static List<PCTask> tasks = new ArrayList<>();

	public enum TaskTag {
		AUTOSIGNER,
		AUTOSIGNER_CONFIRM_TRANSACTION,
		AUTOSIGNER_GET_TRANSACTIONS,
		LOAD_OPERATION_LIST,
		LOAD_OPERATION,
		PROCESS_OPERATION,
		LOAD_TRANSACTION_LIST,
		LOAD_TRANSACTION,
		PROCESS_TRANSACTION,
		REGISTER_USER,
		RENEW_USER,
		EXTENDED_AUTH,
		UPDATE_USER,
		PKI,
		SYSTEM,
		UNDEFINED,
	}

	/**
	 * The task is added before start, so if start throws, the added entry stays in the list and
	 * the caller receives an empty PCTask instead.
	 */
	static synchronized PCTask createTask(Thread thread, TaskTag tag) {
		try {
			PCTask task = new PCTask(thread, tag);
			boolean taskAdded = tasks.add(task);
			PcLogger.verbose("PCTasksManager", "Adding a new task to task queue: " + taskAdded);
			PcLogger.verbose("PCTasksManager", "Queue size after adding a task: " + tasks.size());
			task.start();
			return task;
		} catch (Exception e) {
			PcLogger.error("PCTasksManager", "Task wasn't added to queue. Exception caught", e);
		}
		return new PCTask();
	}

	/**
	 * contains and remove use equals, which PCTask does not override, so only the same task object
	 * matches.
	 */
	public static synchronized void cancel(PCTask task) {
		if (tasks.contains(task)) {
			PcLogger.verbose("PCTasksManager", "task " + task + " found in task queue");
			task.stop();
			tasks.remove(task);
		}
	}

	public static synchronized void cancelAllTasks() {
		PcLogger.verbose("PCTasksManager", "Stopping all the tasks");
		for (PCTask task : tasks) {
			task.stop();
		}
		// Clearing after the loop avoids modifying the list while the for-each iterates over it.
		tasks.clear();
	}

	public static synchronized void cancelAllTasksByTag(TaskTag tag) {
		PcLogger.verbose("PCTasksManager", "Searching tasks of tag " + tag + " to stop");
		Iterator<PCTask> it = tasks.iterator();
		while (it.hasNext()) {
			PCTask task = it.next();
			if (task.tag == tag) {
				PcLogger.verbose("PCTasksManager", "Found task: " + task);
				task.stop();
				// Removing through the iterator is what allows removal during iteration without a
				// ConcurrentModificationException.
				it.remove();
			}
		}
	}

	public static synchronized int getTaskQueueSize(){
    	return tasks.size();
	}

	public static synchronized boolean hasTaskWithTag(TaskTag tag) {
		for (PCTask task : tasks) {
			// A listed task counts only while its thread is alive, so finished tasks still in the
			// list return false.
			if (task.tag == tag && task.isRunning()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Unlike the cancel methods, this removes matching entries without interrupting their threads.
	 */
	static synchronized void removeTasksByThreadId(long threadId) {
		Iterator<PCTask> it = tasks.iterator();
		while (it.hasNext()) {
			PCTask task = it.next();
			if (task.thread.getId() == threadId) {
				PcLogger.verbose("PCTasksManager", "Removing task " + task);
				it.remove();
			}
		}
	}

	/**
	 * Groups request kinds by the work they belong to, e.g. METHOD_CONFIRM_TRANSACTION_V3 maps to
	 * PROCESS_TRANSACTION. Any kind not listed falls to UNDEFINED.
	 */
	static PCTasksManager.TaskTag tagForRequest(Request.RequestEnum request) {
		switch (request) {
			// Event, health-check and error-report requests all share the SYSTEM tag.
			case METHOD_EVENT_V3:
			case METHOD_ROOT_DETECTED:
			case METHOD_HIGH_RISK_APPS_DETECTED:
			case METHOD_INVALID_PASSWORD:
			case METHOD_ACTIVATION_CODE_INCORRECT:
			case METHOD_HEALTH_CHECK:
				return PCTasksManager.TaskTag.SYSTEM;

			case METHOD_KEY_UPDATE_V4:
				return PCTasksManager.TaskTag.UPDATE_USER;

			case METHOD_REMOTE_TEMPLATES_V3:
			case METHOD_GET_TEMPLATES_V3:
				return PCTasksManager.TaskTag.EXTENDED_AUTH;

			case METHOD_REGISTER:
			case METHOD_REGISTER_DEVICE:
			case METHOD_REGISTER_PUBLIC_KEY:
			case METHOD_REGISTER_FINGERPRINT:
				return PCTasksManager.TaskTag.REGISTER_USER;

			case METHOD_KEY_RENEW_CHALLENGE_V4:
			case METHOD_KEY_RENEW_RESPONSE_V4:
				return PCTasksManager.TaskTag.RENEW_USER;

			case METHOD_REGISTER_AUTOSIGN_PUBLIC_KEY:
			case METHOD_GET_SCORING_SETTINGS:
				return PCTasksManager.TaskTag.AUTOSIGNER;

			case METHOD_GET_AUTOCONFIRM_TRANSACTIONS_V3:
				return PCTasksManager.TaskTag.AUTOSIGNER_GET_TRANSACTIONS;

			case METHOD_AUTOCONFIRM_TRANSACTION_V3:
				return PCTasksManager.TaskTag.AUTOSIGNER_CONFIRM_TRANSACTION;

			case METHOD_GET_TRANSACTIONS:
			case METHOD_GET_TRANSACTIONS_V3:
				return PCTasksManager.TaskTag.LOAD_TRANSACTION_LIST;

			case METHOD_LOQ_GET_TRANSACTION_ID_V3:
			case METHOD_GET_TRANSACTION_DATA:
			case METHOD_GET_TRANSACTION_DATA_V3:
			case METHOD_GET_BINARY_DATA_V3:
				return PCTasksManager.TaskTag.LOAD_TRANSACTION;

			case METHOD_CONFIRM_TRANSACTION:
			case METHOD_CONFIRM_TRANSACTION_V3:
			case METHOD_DECLINE_TRANSACTION:
			case METHOD_DECLINE_TRANSACTION_V3:
				return PCTasksManager.TaskTag.PROCESS_TRANSACTION;

			case METHOD_GET_OPERATIONS_V4:
				return PCTasksManager.TaskTag.LOAD_OPERATION_LIST;

			case METHOD_GET_OPERATION_DATA_V4:
				return PCTasksManager.TaskTag.LOAD_OPERATION;

			case METHOD_PROCESS_OPERATION_V4:
				return PCTasksManager.TaskTag.PROCESS_OPERATION;

			case METHOD_PKI_GET_CERTIFICATE_STATUS_V4:
				return PCTasksManager.TaskTag.PKI;

			default: return PCTasksManager.TaskTag.UNDEFINED;
		}
	}
}
