package ru.zaltevio.mydss.sdk.v2;

import android.content.Intent;

import ru.zaltevio.mydss.sdk.v2.utils.DSSError;
import ru.zaltevio.mydss.sdk.v2.utils.DSSNetworkError;
import ru.zaltevio.mydss.sdk.v2.utils.DSSPolicyNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSUserCallback;

/**
 * Registers this device for an account: the device is created at the service, activated with the
 * activation code when it must be (state -11), protected with a new password (state 1) and stored;
 * a device that another one must approve then waits for that (state 2). Registering from an init QR
 * that the caller did not give, the QR is scanned first (state -21).
 */
public final class __ui_viewmodels_DSSRegistrationViewModel extends DssScannerViewModel {

    private String kid;
    private String uid;
    private String userName;
    private String serviceUrl;
    private String alias;
    private String parentUserName;
    private PushNotificationData data;
    private boolean setupBiometry;
    private __ui_BaseCoordinator.RegistrationWay way;

    /**
     * Shared by the create, store and status calls: any error closes the screen with that error,
     * and every started task goes to addTask.
     */
    private abstract class Callback implements DSSUserCallback {
        @Override
        public void error(DSSError error) {
            closeWithError(error);
        }

        @Override
        public void error(DSSNetworkError error) {
            closeWithError(error);
        }

        @Override
        public void onTaskCreated(AsyncTask task) {
            addTask(task);
        }
    }

    /** The account comes from the service, not from the coordinator, unless it awaits approval. */
    @Override
    protected boolean isUserRequiredImmediately() {
        return false;
    }

    @Override
    protected boolean initialize(Intent intent) {
        super.initialize(intent);
        // An account already in the session skips the extras; resolveNextState then sends it
        // straight to approval waiting (state 2).
        user = SessionCoordinator.getInstance().getUser();
        if (user != null) {
            return true;
        }
        String registrationWay = intent.getStringExtra("dsssdk_extra_registration_way");
        if (registrationWay == null) {
            DssLog.error("DSSRegistrationViewModel", "Missing registration way");
            return false;
        }
        // valueOf throws IllegalArgumentException for a name that is not a RegistrationWay
        // constant, and nothing here catches it.
        way = __ui_BaseCoordinator.RegistrationWay.valueOf(registrationWay);
        kid = intent.getStringExtra("dsssdk_extra_kid");
        uid = intent.getStringExtra("dsssdk_extra_uid");
        userName = intent.getStringExtra("dsssdk_extra_user_name");
        serviceUrl = intent.getStringExtra("dsssdk_extra_service_url");
        alias = intent.getStringExtra("dsssdk_extra_alias");
        parentUserName = intent.getStringExtra("dsssdk_extra_parent_user_name");
        data = (PushNotificationData) intent.getSerializableExtra("dsssdk_extra_push_data");
        setupBiometry = intent.getBooleanExtra("dsssdk_extra_setup_biometry", false);
        qrCodeKinit = (DSSQRCodeKinit) intent.getSerializableExtra("dsssdk_extra_qr_code_kinit");
        return true;
    }

    @Override
    protected void resolveNextState() {
        // Runs only from the initial state 0; later states are driven by the callbacks.
        if (getStateValue() != 0) return;
        if (user != null) {
            setState(2);
        } else if (way == __ui_BaseCoordinator.RegistrationWay.KInit && qrCodeKinit == null) {
            setState(-21);
        } else if (qrCodeKinit != null && !qrCodeKinit.isActivated()) {
            askActivationCode();
        } else {
            registerUser();
        }
    }

    /** The init QR scanned when none was given: activated with the user's code where it must be, then registered. */
    @Override
    protected void checkRecognizedQR(DSSQRCode code) {
        if (!(code instanceof DSSQRCodeKinit)) {
            closeWithError(new DSSError(DSSError.DSS_ERROR_QR_TYPE_INVALID));
            return;
        }
        qrCodeKinit = (DSSQRCodeKinit) code;
        if (qrCodeKinit.isActivated()) {
            registerUser();
        } else {
            askActivationCode();
        }
    }

    /** Next step of the registration: create the device, activate it, then ask for its password. */
    void registerUser() {
        // Called again from the create callback, so each call does one step: create when there is
        // no account, activate when it is not activated, else ask for the password (state 1).
        if (user == null) {
            setState(-2);
            Callback created = new Callback() {
                @Override
                public void success(DSSUser createdUser) {
                    user = createdUser;
                    setState(-3);
                    registerUser();
                }
            };
            if (way == __ui_BaseCoordinator.RegistrationWay.KInit) {
                // A service URL given in the extras wins over the one in the QR.
                DSSUsersManagerNonQual.createDSSUserWithInitQR(kid, uid, qrCodeKinit,
                        serviceUrl != null ? serviceUrl : qrCodeKinit.getServiceURL(), alias, data, created);
            } else if (way == __ui_BaseCoordinator.RegistrationWay.AnotherDevice) {
                DSSUsersManagerNonQual.createDSSUserWithApproval(kid, uid, serviceUrl, alias, data, parentUserName, created);
            } else {
                DSSUsersManagerNonQual.createDSSUser(kid, uid, serviceUrl, alias, data, created);
            }
        } else if (!user.isActivated()) {
            askActivationCode();
        } else {
            setState(1);
        }
    }

    /** Asks for the activation code (state -11), the keypad taking as many digits as the service's policy says. */
    private void askActivationCode() {
        setState(-2);
        // With no service URL in the extras, this needs the init QR to be set.
        DSSPolicyManager.getDSSParams(serviceUrl != null ? serviceUrl : qrCodeKinit.getServiceURL(), new DSSPolicyNetworkCallback() {
            @Override
            public void success(DSSParams params) {
                retryCounter = params.getActivationCodeLength();
                credentialsType = CredentialsType.ACTIVATION_REQUIRED;
                setState(-11);
            }

            @Override
            public void error(DSSNetworkError error) {
                closeWithError(error);
            }

            @Override
            public void onTaskCreated(AsyncTask task) {
                addTask(task);
            }
        });
    }

    @Override
    protected boolean canUseFingerprintInsteadOfPassword() {
        // Fingerprint stands in for the password only when the caller asked to set up biometry.
        return setupBiometry && super.canUseFingerprintInsteadOfPassword();
    }

    /** Stores the account under its new password; one that awaits approval goes on to wait for it. */
    @Override
    protected void saveUser() {
        super.saveUser();
        String password = getDecryptedPasswordAsString();
        setState(-2);
        DSSUsersManagerNonQual.store(user, userName, password, new Callback() {
            @Override
            public void success(DSSUser storedUser) {
                user = storedUser;
                // The protection item is replaced only once the store has succeeded.
                if (protectionItem != null) {
                    _StorageManager.getInstance().replaceProtectionItem(protectionItem);
                }
                // A device awaiting approval is not finished yet; it waits in state 2.
                if (user.status == DSSDevice.DSSDeviceStatus.ApproveRequired) {
                    setState(2);
                } else {
                    setState(-1);
                    SessionCoordinator.getInstance().finishWithUser(user);
                }
            }
        });
    }

    /** Asks the service whether another device approved this one (state 3, then 4 or 5 if not yet). */
    void checkStatus(boolean shownToUser) {
        setState(3);
        DSSUsersManagerNonQual.checkApprovalStatus(user, new Callback() {
            @Override
            public void success(DSSUser approvedUser) {
                setState(-1);
                SessionCoordinator.getInstance().finishWithUser(approvedUser);
            }

            @Override
            public void error(DSSNetworkError error) {
                // Error type 8 is treated as not yet approved rather than as a failure: state 5
                // when shownToUser, else 4.
                if (error.getType() == 8) {
                    setState(shownToUser ? 5 : 4);
                } else {
                    closeWithError(error);
                }
            }
        });
    }

    /** Leaves the approval for later: the stored account is handed back as it is. */
    void postpone() {
        // State -1 is set before the account is handed back, as on every finishing path.
        setState(-1);
        SessionCoordinator.getInstance().finishWithUser(user);
    }
}
