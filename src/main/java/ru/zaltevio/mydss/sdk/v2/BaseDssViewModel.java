/*
 * Holds the shared state machinery for the SDK's screen view models: an integer state and a UI
 * message, both kept in lazily created LiveData, plus a list of registered async tasks. Subclasses
 * implement initialize and resolveNextState. Through isResultDeliveredAsApproveRequest they also
 * decide whether failures reach SessionCoordinator as an approve-request error or as a session
 * finished with an error. Closing and interrupting both set the state to -1 before reporting.
 * Interruption also cancels every registered task and runs the onWorkInterrupted hook before the
 * error goes out.
 */
package ru.zaltevio.mydss.sdk.v2;

import android.content.Context;
import android.content.Intent;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ru.zaltevio.mydss.sdk.v2.utils.DSSError;
import ru.zaltevio.mydss.sdk.v2.utils.DSSNetworkError;

/**
 * Базовый класс для внутренних ViewModel из MyDssCore. <p>
 * <p>
 * Используется для управления состоянием, фоновыми задачами и обработки ошибок.</p>
 */

abstract class BaseDssViewModel extends ViewModel {
    /**
     * Created on first access by getState and holds the current screen state as an Integer.
     */
    private MutableLiveData state;
    private MutableLiveData message;
    private boolean initialized;
    /**
     * Holds the tasks registered with addTask; cancelAllTasks cancels them but does not remove
     * them, so cancelled tasks stay in the list.
     */
    private List tasks;

    /**
     * Cancels each registered task in insertion order and leaves the list itself unchanged.
     */
    void cancelAllTasks() {
        DssLog.verbose("DSSViewModel", "Cancelling " + this.getTasks().size() + " tasks");
        Iterator iterator = this.getTasks().iterator();

        while(iterator.hasNext()) {
            AsyncTask task = (AsyncTask)iterator.next();
            task.cancel();
        }

    }

    /**
     * Moves to state -1 with setValue, so this must run on the main thread. It then hands the
     * error to the session coordinator by the route the subclass selected. Unlike
     * notifyAboutError, it also changes the observed state.
     */
    protected void closeWithError(DSSError error) {
        this.setState(-1);
        if (this.isResultDeliveredAsApproveRequest()) {
            SessionCoordinator.getInstance().notifyApproveRequestError((new DSSOperationsManager.ApproveRequest.Builder()).build(error));
        } else {
            SessionCoordinator.getInstance().finishWithError(error);
        }

    }

    /**
     * Does the same as the DSSError overload, for network errors.
     */
    protected void closeWithError(DSSNetworkError error) {
        this.setState(-1);
        if (this.isResultDeliveredAsApproveRequest()) {
            SessionCoordinator.getInstance().notifyApproveRequestError((new DSSOperationsManager.ApproveRequest.Builder()).build(error));
        } else {
            SessionCoordinator.getInstance().finishWithError(error);
        }

    }

    protected Context getContext() {
        return _MyDssCore.getContext();
    }

    /**
     * Created on the first call, so setMessage and postMessage always share one LiveData instance.
     */
    protected MutableLiveData<UiMessage> getMessage() {
        if (this.message == null) {
            this.message = new MutableLiveData();
        }

        return this.message;
    }

    /**
     * Before any state has been set or posted, the LiveData value is null and 0 is returned, so 0
     * acts as the initial state.
     */
    protected int getStateValue() {
        Integer state = (Integer)this.getState().getValue();
        return state == null ? 0 : state;
    }

    /**
     * Returns null instead of throwing when the core has no Context yet, so callers that post the
     * result may publish null.
     */
    protected String getString(int resID) {
        if (_MyDssCore.getContext() == null) {
            return null;
        } else {
            return _MyDssCore.getContext().getString(resID);
        }
    }

    protected MutableLiveData<Integer> getState() {
        if (this.state == null) {
            this.state = new MutableLiveData();
        }

        return this.state;
    }

    /**
     * Created lazily, so tasks can be registered before any explicit setup.
     */
    List getTasks() {
        if (this.tasks == null) {
            this.tasks = new ArrayList();
        }

        return this.tasks;
    }

    /**
     * The order matters. The state becomes -1 first, then tasks are cancelled, then the subclass
     * hook runs, and only then is the closed-activity error reported.
     */
    protected void interrupt() {
        DssLog.info("DSSViewModel", "Work interrupted, clearing state");
        this.setState(-1);
        this.cancelAllTasks();
        this.onWorkInterrupted();
        DSSError error = new DSSError(DSSError.DSS_ERROR_ACTIVITY_WAS_CLOSED);
        if (this.isResultDeliveredAsApproveRequest()) {
            SessionCoordinator.getInstance().notifyApproveRequestError((new DSSOperationsManager.ApproveRequest.Builder()).build(error));
        } else {
            SessionCoordinator.getInstance().finishWithError(error);
        }

    }

    protected abstract boolean initialize(Intent intent);

    protected boolean isInitialized() {
        return this.initialized;
    }

    /**
     * The default false sends every error through finishWithError; subclasses that answer an
     * approve request override this to return true.
     */
    protected boolean isResultDeliveredAsApproveRequest() {
        return false;
    }

    /**
     * Reports the error without touching the state, unlike closeWithError.
     */
    protected void notifyAboutError(DSSError error) {
        if (this.isResultDeliveredAsApproveRequest()) {
            SessionCoordinator.getInstance().notifyApproveRequestError((new DSSOperationsManager.ApproveRequest.Builder()).build(error));
        } else {
            SessionCoordinator.getInstance().finishWithError(error);
        }

    }

    protected void notifyAboutError(DSSNetworkError error) {
        if (this.isResultDeliveredAsApproveRequest()) {
            SessionCoordinator.getInstance().notifyApproveRequestError((new DSSOperationsManager.ApproveRequest.Builder()).build(error));
        } else {
            SessionCoordinator.getInstance().finishWithError(error);
        }

    }

    /**
     * interrupt calls this hook after the tasks are cancelled; the default implementation only
     * logs a warning.
     */
    protected void onWorkInterrupted() {
        DssLog.warning("DSSViewModel", "Default implementation of onWorkInterrupted() does nothing");
    }

    /**
     * postValue may be called from any thread. The value reaches observers later on the main
     * thread, and when several values are posted before then, only the last one is delivered.
     */
    protected void postMessage(UiMessage message) {
        this.getMessage().postValue(message);
    }

    protected void postState(int newState) {
        DssLog.debug("DSSViewModel", "Posting state: " + newState);
        this.getState().postValue(newState);
    }

    protected abstract void resolveNextState();

    /**
     * Nothing in this class sets the flag; subclasses record here whether initialize succeeded.
     */
    protected void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    /**
     * setValue delivers the message at once but must be called on the main thread; background code
     * uses postMessage instead.
     */
    protected void setMessage(UiMessage message) {
        this.getMessage().setValue(message);
    }

    /**
     * Like setMessage, this runs on the main thread only; background threads use postState.
     */
    protected void setState(int newState) {
        DssLog.debug("DSSViewModel", "Setting state: " + newState);
        this.getState().setValue(newState);
    }

    void addTask(AsyncTask task) {
        DssLog.verbose("DSSViewModel", "Adding a new task");
        this.getTasks().add(task);
    }
}
