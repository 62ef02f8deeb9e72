/*
 * Handles new-device QR codes for the scanner: a recognized code triggers a lookup of the user's
 * devices by key id. A match in ApproveRequired status is stored and state becomes 1; a match in
 * any other status, no match, a different QR type or a network error closes with an error.
 * processDevice then approves or rejects that device according to approveMode, and on success sets
 * state -1 and notifies SessionCoordinator. Both network steps set state -2 before starting.
 */
package ru.zaltevio.mydss.sdk.v2;

import ru.zaltevio.mydss.sdk.v2.utils.DSSDevicesNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSError;
import ru.zaltevio.mydss.sdk.v2.utils.DSSNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSNetworkError;

public final class __ui_viewmodels_DSSAwaitingDeviceViewModel extends DssScannerViewModel {

    /**
     * Set before the device lookup starts; the list callback reads its kid when matching devices.
     */
    protected DSSQRCodeNewDevice newDeviceQr;

    /**
     * Null until the lookup finds a matching device awaiting approval; approveDevice and
     * rejectDevice send it to the server.
     */
    private DSSDevice device;

    /**
     * Defaults to false, so processDevice rejects unless setDeviceToBeApproved(true) was called
     * first.
     */
    private boolean approveMode;

    private void approveDevice() {
        DSSDevicesManagerNonQual.approve(user, device, new DSSNetworkCallback() {
            @Override
            public void success() {
                // The state is set to -1 before the coordinator is notified of the approval.
                setState(-1);
                SessionCoordinator.getInstance().notifyDeviceActionSuccess(DSSDevicesManager.Action.Approve);
            }

            @Override
            public void error(DSSNetworkError err) {
                closeWithError(err);
            }

            @Override
            public void onTaskCreated(AsyncTask task) {
                addTask(task);
            }
        });
    }

    private void rejectDevice() {
        DSSDevicesManagerNonQual.reject(user, device, new DSSNetworkCallback() {
            @Override
            public void success() {
                // Same success order as approveDevice, but it reports the Reject action.
                setState(-1);
                SessionCoordinator.getInstance().notifyDeviceActionSuccess(DSSDevicesManager.Action.Reject);
            }

            @Override
            public void error(DSSNetworkError err) {
                closeWithError(err);
            }

            @Override
            public void onTaskCreated(AsyncTask task) {
                addTask(task);
            }
        });
    }

    @Override
    protected void checkRecognizedQR(DSSQRCode qrCode) {
        // Проверка на необходимость работы с qr кодом данного типа
        if (qrCode instanceof DSSQRCodeNewDevice) {
            newDeviceQr = (DSSQRCodeNewDevice) qrCode;

            // Ищем устройство с таким же kid
            setState(-2);
            DSSDevicesManager.listDevices(user, new DSSDevicesNetworkCallback() {
                @Override
                public void success(DSSDevice[] result) {
                    // The first device whose key id matches decides the outcome and returns; an
                    // empty list falls through to the not-found error.
                    for (DSSDevice curDevice : result) {
                        if (curDevice.myDSSKeyId.equals(newDeviceQr.getKid())) {
                            // Найдено устройство с нужным kid
                            if (curDevice.status == DSSDevice.DSSDeviceStatus.ApproveRequired) {
                                // Устройство ожидает подтверждения или отклонения
                                device = curDevice;
                                setState(1);
                            } else {
                                // Устройство находится в другом статусе
                                DSSError incorrectStateError = new DSSError(DSSError.DSS_ERROR_DEVICE_STATUS_INCORRECT);
                                closeWithError(incorrectStateError);
                            }
                            return;
                        }
                    }
                    // Если попали сюда, значит, не нашли устройство с соответствующим kid,
                    // показываем ошибку
                    DSSError noKeyIdError = new DSSError(DSSError.DSS_ERROR_DEVICE_NOT_FOUND);
                    closeWithError(noKeyIdError);
                }

                @Override
                public void error(DSSNetworkError err) {
                    closeWithError(err);
                }

                @Override
                public void onTaskCreated(AsyncTask task) {
                    addTask(task);
                }
            });
        } else {
            // Any QR code other than a new-device code closes the flow with an invalid-type error.
            DSSError error = new DSSError(DSSError.DSS_ERROR_QR_TYPE_INVALID);
            closeWithError(error);
        }
    }

    /**
     * Подтверждает или отклоняет устройство в зависимости от выбранного режима
     */
    protected void processDevice() {
        // When checkKey returns false nothing is sent and the state does not change.
        if (checkKey()) {
            setState(-2);
            // Проверяем режим: подтверждение или отклонение
            if (approveMode) {
                approveDevice();
            } else {
                rejectDevice();
            }
        }
    }

    /**
     * Согласно передаваемым параметрам - устанавливается режим: апрув или нет
     * @param mode - режим апрува/не аппрува
     */
    protected void setDeviceToBeApproved(boolean mode) {
        approveMode = mode;
    }

    @Override
    protected void resolveNextState() {
        // Only state 0 moves on, to -21; every other state is left unchanged.
        if (getStateValue() == 0) {
            setState(-21);
        }
    }
}
