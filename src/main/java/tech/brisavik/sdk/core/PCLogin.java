/*
 * Parses the JSON login payload into a PCLogin, then lets the caller pick a matching stored user,
 * load the login transaction from the server, and confirm or decline it. The required order is
 * importFromJson, then requestLoginTransaction with a user from suggestUsers, then confirm or
 * decline, because user and transaction start as null and validate rejects calls made before they
 * are set. All results, including validation failures, reach the caller through callbacks posted
 * with PCSDK.postToCallbackThread rather than return values or exceptions.
 */
package tech.brisavik.sdk.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import tech.brisavik.sdk.v5.utils.PCAbstractError;
import tech.brisavik.sdk.v5.utils.PCDeclineCallback;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCGeneralCallback;
import tech.brisavik.sdk.v5.utils.PCGetTransactionBinaryDataCallback;
import tech.brisavik.sdk.v5.utils.PCGetTransactionCallback;
import tech.brisavik.sdk.v5.utils.PCKeysProcessor;
import tech.brisavik.sdk.v5.utils.PCLoginCallback;
import tech.brisavik.sdk.v5.utils.PCMultipleConfirmationCallback;
import tech.brisavik.sdk.v5.utils.PCMultipleDeclinationCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;
import tech.brisavik.sdk.v5.utils.PCTaskCallback;

/**
 * Класс для работы с импортированным логином. Позволяет получить сведения о транзакции, содержащей данные для входа. Позволяет подтвердить или отклонить операцию, а также предложить пользователя для её подтверждения.
 */
public class PCLogin implements Serializable {
    /**
     * Идентификатор сессии входа.
     */
    private String sessionId;

    /**
     * Идентификатор системы, с которым сравнивается идентификатор системы пользователя.
     */
    private String systemId;

    /**
     * Адрес онлайн подтверждения.
     */
    private String loqUrl;

    /**
     * Данные в Base64, добавляемые к бинарным данным транзакции.
     */
    private String pulp;

    /**
     * Время истечения срока действия в миллисекундах.
     */
    private long expirationTimeMillis;

    /**
     * Транзакция для подтверждения.
     */
    private PCTransaction transaction;

    /**
     * Пользователь для подтверждения входа.
     */
    private PCUser user;

    /**
     * Приватный конструктор. Для получения экземпляра используйте статический метод {@link PCLogin#importFromJson(String, GetLoginDataCallback)}
     */
    private PCLogin() {

    }

    /**
     * Метод для получения экземпляра {@link PCLogin} из JSON строки, предназначенной для входа в систему.
     *
     * @param json     JSON строка с данными для входа.
     * @param callback GetLoginDataCallback
     */
    public static void importFromJson(String json, final GetLoginDataCallback callback) {
        // Any exception from parsing, such as malformed JSON or a non-numeric "expires", lands in
        // the catch below and is reported as PC_ERROR_INVALID_QR after logging.
        try {
            JSONObject jsonObject = new JSONObject(json);

            // has() only checks presence, so a key that exists with the wrong type passes here and
            // fails later in getLong or getString.
            if (!jsonObject.has("sid") ||
                    !jsonObject.has("expires") ||
                    !jsonObject.has("sysId") ||
                    !jsonObject.has("loqUrl") ||
                    !jsonObject.has("pulp")) {

                PCSDK.postToCallbackThread(() -> callback.error(new PCError(PCError.PC_ERROR_INVALID_QR)));
                return;
            }

            // "expires" is in seconds; for example, expires = 1000 and a corrected clock of
            // 1,000,500 ms gives 1,000,500 / 1000 = 1000, which is not less, so the payload is
            // accepted.
            long expires = jsonObject.getLong("expires");

            if (expires < PCHelper.timeInfo.getCorrectedTimeMillis() / 1000) {
                PCSDK.postToCallbackThread(() -> callback.error(new PCError(PCError.PC_ERROR_QR_CODE_EXPIRED)));
                return;
            }

            String systemId = jsonObject.getString("sysId");

            // Only whether the count is zero matters; several stored users with the same system ID
            // are all accepted, and suggestUsers lists them.
            int count = 0;

            for (PCUser storedUser : PCUsersManager.listStorage()) {
                // The comparison ignores case, the same rule used by suggestUsers and validate.
                if (storedUser.systemId.equalsIgnoreCase(systemId)) {
                    count++; //user exists
                }
            }

            if (count == 0) {
                PCSDK.postToCallbackThread(() -> callback.error(new PCError(PCError.PC_ERROR_UNKNOWN_SYSTEM_ID)));
                return;
            }

            // user and transaction stay null here, so confirm and decline fail validation until
            // requestLoginTransaction has succeeded.
            PCLogin login = new PCLogin();

            login.sessionId = jsonObject.getString("sid");
            login.systemId = jsonObject.getString("sysId");
            login.loqUrl = jsonObject.getString("loqUrl");
            login.pulp = jsonObject.getString("pulp");
            // Stored in milliseconds so validate can compare it directly with the corrected
            // millisecond clock; the example above gives 1,000,000 ms.
            login.expirationTimeMillis = jsonObject.getLong("expires") * 1000l;
            login.user = null;
            login.transaction = null;

            PCSDK.postToCallbackThread(() -> callback.success(login));
        } catch (Exception e) {
            PcLogger.error("PCLogin", e.getMessage(), e);
            PCSDK.postToCallbackThread(() -> callback.error(new PCError(PCError.PC_ERROR_INVALID_QR)));
        }
    }

    /**
     * Метод для подтверждения операции входа с помощью регулярных ключей созданных {@link PCRegularKeysProcessor}.
     *
     * @param callback PCGeneralCallback Специальный callback для обратной связи с клиентом.
     */
    public void confirm(final PCGeneralCallback callback) {
        // Uses the regular keys processor and adapts the single-argument error of PCLoginCallback
        // to the two-argument PCGeneralCallback.
        confirm(PCRegularKeysProcessor.getInstance(), new PCLoginCallback() {
            @Override public void error(PCAbstractError error) {
                // A PCError goes in the first slot and a PCNetError in the second; any other error
                // type is replaced by PC_ERROR_GENERAL.
                if (error instanceof PCError) {
                    PCSDK.postToCallbackThread(() -> callback.error((PCError) error, null));
                } else if (error instanceof PCNetError) {
                    PCSDK.postToCallbackThread(() -> callback.error(null, (PCNetError) error));
                } else
                    PCSDK.postToCallbackThread(() -> callback.error(new PCError(PCError.PC_ERROR_GENERAL), null));
            }

            @Override public void success() {
                PCSDK.postToCallbackThread(callback::success);
            }
        });
    }

    /**
     * Метод для отклонения операции входа.
     *
     * @param callback PCGeneralCallback Специальный callback для обратной связи с клиентом.
     */
    public void decline(final PCGeneralCallback callback) {
        // Needs a matching user and a loaded transaction; the expiry time is not checked on this
        // path.
        final int codeError = validate(true);

        if (codeError != 0) {
            PCSDK.postToCallbackThread(() -> callback.error(new PCError(codeError), null));
            return;
        }

        // Uses the single-transaction decline with no keys processor; the declination passed to
        // error is dropped.
        PCTransactionsManager.decline(user, transaction, new PCDeclineCallback() {
            @Override
            public void error(final PCError error, final PCNetError netError, PCDeclination declination) {
                PCSDK.postToCallbackThread(() -> callback.error(error, netError));
            }

            @Override public void success() {
                PCSDK.postToCallbackThread(callback::success);
            }
        });
    }

    /**
     * Метод, возвращающий список подходящих пользователей для подтверждения операции входа. Пользователи - те, системный идентификатор которых совпадает с идентификатором в этой конкретной операции входа.
     *
     * @return список пользователей.
     */
    public List<PCUser> suggestUsers() {
        // Returns a new list, empty when no stored user has this login's system ID.
        List<PCUser> users = PCUsersManager.listStorage();
        List<PCUser> suggested = new ArrayList<>();

        for (PCUser storedUser : users) {
            if (storedUser.systemId.equalsIgnoreCase(systemId))
                suggested.add(storedUser);
        }

        return suggested;
    }

    @Override
    public String toString() {
        // pulp, user and transaction are not included in the string.
        return "PCLogin{" +
                "sessionId='" + sessionId + '\'' +
                ", systemId='" + systemId + '\'' +
                ", loqUrl='" + loqUrl + '\'' +
                ", expirationTimeMillis=" + expirationTimeMillis +
                '}';
    }

    /**
     * Метод для подтверждения операции входа.
     *
     * @param callback PCLoginCallback обратная связь.
     */
    public void confirm(PCKeysProcessor keysProcessor, final PCLoginCallback callback) {
        // Same checks as decline: matching user and loaded transaction, without the expiry check.
        int codeError = validate(true);
        if (codeError != 0) {
            PCSDK.postToCallbackThread(() -> callback.error(new PCError(codeError)));
            return;
        }

        // The multi-transaction sign API is given a one-element list, so onNextResult is expected
        // to carry the outcome for that single transaction.
        List<PCTransaction> transactions = Collections.singletonList(transaction);
        PCTransactionsManager.sign(user, transactions, keysProcessor, new PCMultipleConfirmationCallback() {
            @Override
            public void error(PCAbstractError error) {
                PCSDK.postToCallbackThread(() -> callback.error(error));
            }

            @Override
            public void onNextResult(PCConfirmationResult result) {
                // A result with no error counts as success; otherwise its error is forwarded.
                if (result.getError() == null) {
                    PCSDK.postToCallbackThread(callback::success);
                } else
                    PCSDK.postToCallbackThread(() -> callback.error(result.error));
            }
        });

    }

    /**
     * Used by the network interactor to return the server-side ID of the login transaction.
     */
    interface LoginTransactionIdCallback extends PCTaskCallback {
        void success(String transactionId);

        void error(final PCError error, final PCNetError netError);
    }

    /**
     * Метод позволяет получить данные для транзакции для входа. Если данные загружены, вызовется {@link GetLoginTransactionCallback#success(PCTransaction)}, в противном случае {@link GetLoginTransactionCallback#error(PCError, PCNetError)}
     *
     * @param user пользователь для подтверждения входа, список доступных пользователей можно получить вызвав {@link PCLogin#suggestUsers()}
     */
    public void requestLoginTransaction(final PCUser user, final GetLoginTransactionCallback loginCallback) {
        // The user is stored before validation so validate can check it, and it stays set even
        // when validation fails.
        this.user = user;
        // Passing false skips the transaction check and enforces expiry instead; with the example
        // above, a call at 1,000,500 ms fails because 1,000,000 is less.
        int codeError = validate(false);
        if (codeError != 0) {
            PCSDK.postToCallbackThread(() -> loginCallback.error(new PCError(codeError), null));
            return;
        }

        // Chain: get the interactor for the user, ask it for the transaction ID of this login,
        // fetch that transaction, fetch its binary data if it has any, then prepare it and report
        // success; each step reports its own error.
        InteractionManager.getInstance().getInteractor(user, new InteractionManager.InteractorCallback() {
            @Override public void onInteractor(PCNetworkInteractor interactor) {
                // The interactor receives this instance, which gives it access to the protected
                // getters below.
                interactor.requestLoginTransactionId(PCLogin.this, new LoginTransactionIdCallback() {
                    @Override
                    public void success(String transactionId) {
                        PCTransactionsManager.getTransaction(user, transactionId, new PCGetTransactionCallback() {
                            @Override
                            public void error(final PCNetError error) {
                                PCSDK.postToCallbackThread(() -> loginCallback.error(null, error));
                            }

                            @Override
                            public void success(final PCTransaction transaction) {
                                // Stored before any binary data request, so if that request fails
                                // this field still holds the transaction without the appended
                                // pulp.
                                PCLogin.this.transaction = transaction;

                                if (transaction.hasBinaryData()) {
                                    PCTransactionsManager.getTransactionBinaryData(user, transaction, new PCGetTransactionBinaryDataCallback() {
                                        @Override
                                        public void error(final PCError error, final PCNetError netError) {
                                            PCSDK.postToCallbackThread(() -> loginCallback.error(error, netError));
                                        }

                                        @Override
                                        public void success(PCTransaction transaction) {
                                            // Replaced with the transaction returned by the binary
                                            // data request.
                                            PCLogin.this.transaction = transaction;

                                            // Prepared only after the server's binary data is
                                            // present, so pulp is appended after it.
                                            prepareTransaction();

                                            PCSDK.postToCallbackThread(() -> loginCallback.success(transaction));
                                        }
                                    });
                                    // Stops this callback from also running the no-binary-data
                                    // path below, which would prepare the transaction a second
                                    // time and report success twice.
                                    return;
                                }

                                prepareTransaction();

                                PCSDK.postToCallbackThread(() -> loginCallback.success(transaction));
                            }
                        });
                    }

                    @Override
                    public void error(final PCError error, final PCNetError netError) {
                        PCSDK.postToCallbackThread(() -> loginCallback.error(error, netError));
                    }
                });
            }

            @Override
            public void error(final PCNetError error) {
                PCSDK.postToCallbackThread(() -> loginCallback.error(null, error));
            }
        });
    }

    /**
     * Подготавливает транзакцию входа к онлайн подтверждению.
     */
    protected void prepareTransaction() {
        // For example, text "Sign in" gives Combined, while null or "" gives Binary.
        if (transaction.transactionText != null && !transaction.transactionText.isEmpty())
            transaction.dataType = PCTransaction.TransactionDataType.Combined;
        else
            transaction.dataType = PCTransaction.TransactionDataType.Binary;
        // pulp is Base64; any decoding failure is not caught here.
        transaction.appendBinaryData(ByteConverter.base64ToByte(pulp));
        transaction.typeConfirmation = PCTransaction.PCTypeConfirmation.Online;
    }

    /**
     * Метод для отклонения операции входа.
     *
     * @param callback PCLoginCallback обратная связь.
     */
    public void decline(PCKeysProcessor keysProcessor, final PCLoginCallback callback) {
        // Mirrors confirm with a keys processor, but uses the multi-transaction decline API with a
        // one-element list.
        int codeError = validate(true);
        if (codeError != 0) {
            PCSDK.postToCallbackThread(() -> callback.error(new PCError(codeError)));
            return;
        }

        List<PCTransaction> transactions = Collections.singletonList(transaction);
        PCTransactionsManager.decline(user, transactions, keysProcessor, new PCMultipleDeclinationCallback() {
            @Override
            public void error(PCAbstractError error) {
                PCSDK.postToCallbackThread(() -> callback.error(error));
            }

            @Override
            public void onNextResult(PCDeclinationResult result) {
                // A result with no error counts as a successful decline.
                if (result.getError() == null) {
                    PCSDK.postToCallbackThread(callback::success);
                } else
                    PCSDK.postToCallbackThread(() -> callback.error(result.error));
            }
        });
    }

    /**
     * Метод для валидации этого экземпляра. Не для использования в клиенте.
     *
     * @param transactionAvailable true, если транзакция должна быть доступна.
     * @return код ошибки.
     */
    private int validate(boolean transactionAvailable) {
        // Checks run in a fixed order and the first failure wins: a missing or mismatched user
        // returns 30 before the transaction or expiry are looked at.
        if (user == null || !user.getSystemId().equalsIgnoreCase(systemId)) {
            return 30;
        }

        // Only callers that pass true, confirm and decline, require the transaction.
        if (transactionAvailable && transaction == null) {
            return 29;
        }

        // Only requestLoginTransaction, which passes false, checks expiry.
        if (!transactionAvailable && this.expirationTimeMillis < PCHelper.timeInfo.getCorrectedTimeMillis()) {
            return 27;
        }

        return 0;
    }

    /**
     * Exposed within the package; the interactor receives this instance in
     * requestLoginTransaction.
     */
    protected String getLoqUrl() {
        return loqUrl;
    }

    protected String getSessionId() {
        return sessionId;
    }

    protected PCUser getUser() {
        return user;
    }


    /**
     * Callback для получения экземпляра {@link PCLogin}.
     */
    public interface GetLoginDataCallback {
        /**
         * importFromJson reports here on the callback thread; success receives a login with user
         * and transaction not yet set.
         */
        void success(PCLogin login);

        void error(PCError error);
    }

    /**
     * Validation failures pass a PCError with a null net error, interactor and transaction fetch
     * failures pass a null PCError with a PCNetError, and the remaining failures forward both
     * values as received.
     */
    public interface GetLoginTransactionCallback {
        void success(PCTransaction transaction);

        /**
         * success receives the prepared transaction, already marked for online confirmation and
         * carrying the appended pulp.
         */
        void error(PCError error, PCNetError netError);
    }

}
