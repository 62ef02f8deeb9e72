/*
 * Turns a failed network call or a server-reported failure into an error object whose user-facing
 * text is in Russian, Chinese or English, chosen by locale. Client-side failures use the int type
 * constants 0 to 13, which index the per-locale arrays built by getLocalizedMessages. Server
 * failures carry a numeric code. ServiceError.byValue maps that code to an enum constant, and the
 * constant's name is the key into one of three static message maps, which the static initializer
 * fills once. The three-argument constructor resolves the display text up front through
 * formatMessage and falls back to the raw HTTP body. getMessage returns that stored text, or else
 * reads the localized array at call time.
 */
package tech.brisavik.sdk.v5.utils;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Inherits the type field from PCAbstractError, and both constructors and getMessage read it.
 * Serializable covers the four instance fields declared below. Static fields are never serialized,
 * so the message maps are not part of the stream; each JVM rebuilds them when the class
 * initializes.
 */
public class PCNetError extends PCAbstractError implements Serializable {
    /**
     * These constants also serve as array positions: getMessage reads
     * getLocalizedMessages()[type]. A new type therefore needs the next free number and a string
     * appended at that same position in all three arrays. Reordering or leaving a gap would shift
     * every later message by one.
     */
    public static final int PCIS_ERROR_OK = 0;
    public static final int PCIS_ERROR_NO_CONNECTION = 1;
    public static final int PCIS_ERROR_SERVER_NOT_AVAILABLE = 2;
    /**
     * The three-argument constructor passes this to the superclass, then replaces it with
     * PC_ERROR_FROM_SERVER a few lines later. Index 3 of each localized array holds the generic
     * unknown-error text.
     */
    public static final int PCIS_ERROR_GENERAL = 3;
    public static final int PCIS_ERROR_URL_NOT_FOUND = 4;
    public static final int PCIS_ERROR_USER_NOT_READY_TO_SIGN = 5;
    public static final int PCIS_ERROR_FINGERPRINT_ALREADY_SET = 6;
    /**
     * Constants with the PC_ prefix share one numbering space with the PCIS_ ones, so each value
     * is still a distinct index into the localized arrays.
     */
    public static final int PC_ERROR_OPERATION_NOT_SUPPORTED = 7;
    public static final int PCIS_ERROR_REQUEST_TIMEOUT = 8;
    public static final int PCIS_ERROR_UNEXPECTED_ANSWER_FORMAT = 9;
    public static final int PCIS_ERROR_CANNOT_SAVE_RESPONSE = 10;
    public static final int PCIS_ERROR_CANNOT_DEFINE_API_VERSION = 11;
    public static final int PC_ERROR_OPERATION_INTERRUPTED = 12;
    /**
     * The three-argument constructor always ends with this type. When httpPayload is non-null,
     * getMessage returns it. When httpPayload is null, getMessage uses index 13, the last array
     * entry, which is the generic server-responded-with-an-error text.
     */
    public static final int PC_ERROR_FROM_SERVER = 13;
    /**
     * Keys are ServiceError.name() strings, not numeric codes, so formatMessage must first turn a
     * code into its constant. Renaming a constant without changing its put calls leaves that
     * constant without a message. All instances share these maps, and only the static initializer
     * below writes to them.
     */
    static HashMap<String, String> messagesRu = new HashMap<>();
    /**
     * The default map, used whenever neither locale check in formatMessage succeeds.
     */
    static HashMap<String, String> messagesEn = new HashMap<>();
    /**
     * Consulted only when the Eastern Slavic check fails and PCError.isChinese() returns true.
     */
    static HashMap<String, String> messagesZh = new HashMap<>();

    static {
        // Russian texts, keyed by constant name. formatMessage picks this map when
        // PCError.isEasternSlavicLocale() is true, and it checks that before the Chinese test.
        messagesRu.put(ServiceError.NORMAL.name(), "Успешно");
        messagesRu.put(ServiceError.JAVA_INTERNAL_ERROR.name(), "Внутренняя ошибка");
        messagesRu.put(ServiceError.SYSTEM_PROPERTY_ERROR.name(), "Ошибка в настройках ИС");
        messagesRu.put(ServiceError.SYSTEM_ID_IS_NULL.name(), "Идентификатор системы не задан");
        messagesRu.put(ServiceError.SYSTEM_ID_IS_WRONG.name(), "ID системы неверен");
        messagesRu.put(ServiceError.SYSTEM_NOT_FOUND.name(), "Система не найдена");
        messagesRu.put(ServiceError.SYSTEM_IS_DELETED.name(), "Система удалена");
        messagesRu.put(ServiceError.SYSTEM_NAME_IS_NULL.name(), "Имя системы не задано");
        messagesRu.put(ServiceError.USER_ID_IS_NULL.name(), "Идентификатор пользователя не задан");
        messagesRu.put(ServiceError.USER_ID_PREF_IS_NULL.name(), "Префикс ID пользователя не задан");
        messagesRu.put(ServiceError.USER_NOT_FOUND.name(), "Пользователь не найден");
        messagesRu.put(ServiceError.USER_IS_DELETED.name(), "Пользователь удален");
        messagesRu.put(ServiceError.DS_VERIFY_ERROR.name(), "ЭП не верна");
        messagesRu.put(ServiceError.DS_STRUCT_ERROR.name(), "Структура ЭП не верна");
        messagesRu.put(ServiceError.STORE_TYPE_IS_WRONG.name(), "Тип хранилища неверен");
        messagesRu.put(ServiceError.KEY_CONTAINER_ALIAS_IS_NULL.name(), "Alias ключевого контейнера не задан");
        messagesRu.put(ServiceError.KEY_CONTAINER_NOT_EXISTS.name(), "Ключевой контейнер не существует");
        // TRANSACTION_DATA_UID_ERROR (215) and TRANSACTION_DATA_ERROR (216) are separate keys. A
        // server code of 215 gets the user-ID-mismatch wording, not the general transaction-data
        // one.
        messagesRu.put(ServiceError.TRANSACTION_DATA_UID_ERROR.name(), "Неверные данные транзакции (User ID не совпадает)");
        messagesRu.put(ServiceError.TRANSACTION_DATA_ERROR.name(), "Неверные данные транзакции");
        messagesRu.put(ServiceError.TRANSACTION_DATA_IS_NULL.name(), "Данные транзакции не заданы");
        messagesRu.put(ServiceError.REPORT_TPL_IS_NULL.name(), "Неверный шаблон отчета");
        messagesRu.put(ServiceError.REQUEST_ERROR.name(), "Ошибка в запросе");
        messagesRu.put(ServiceError.SYSTEM_ID_NOT_UNIQUE.name(), "ID системы не уникален");
        messagesRu.put(ServiceError.REQUEST_SIGNATURE_NOT_VALID.name(), "Подпись запроса невалидна");
        messagesRu.put(ServiceError.SYSTEM_NOT_VALID.name(), "Система не является доверенной");
        messagesRu.put(ServiceError.TRANSACTION_IS_NULL.name(), "Транзакция не найдена");
        messagesRu.put(ServiceError.TRANSACTION_CHECKED.name(), "Данные транзакции уже проверены");
        messagesRu.put(ServiceError.ERROR_PARSE_REGISTER_SYSTEM_INFO.name(), "Невозможно распознать запрос на регистрацию системы");
        messagesRu.put(ServiceError.INCORRECT_USER_TYPE.name(), "Некорректный тип пользователя");
        messagesRu.put(ServiceError.COLLECTION_IS_EMPTY.name(), "Пустая коллекция");
        messagesRu.put(ServiceError.NO_RESULT.name(), "Резльтатов нет");
        messagesRu.put(ServiceError.PIN_IS_EMPTY.name(), "Pin-код не задан");
        messagesRu.put(ServiceError.FPRINT_IS_EMPTY.name(), "Отпечаток устройства не задан");
        messagesRu.put(ServiceError.OTP_IS_NOT_VALID.name(), "Неверный OTP");
        messagesRu.put(ServiceError.VALID_DATE_EXPIRED.name(), "Истек срок регистрации");
        messagesRu.put(ServiceError.SYSTEM_TYPE_IS_WRONG.name(), "Неверный тип системы");
        messagesRu.put(ServiceError.SPART_LENGTH_IS_WRONG.name(), "Неверно задана длина 2-й части ключевой информации");
        messagesRu.put(ServiceError.DATA_TYPE_IS_WRONG.name(), "Неверно задан тип данных");
        messagesRu.put(ServiceError.INVALID_HMAC.name(), "Код подтверждения неверен");
        messagesRu.put(ServiceError.KEY_INFO_NOT_FOUND.name(), "Нет активной ключевой информации");
        // WRONG_SYSTEM_TYPE (246) and SYSTEM_TYPE_IS_WRONG (241) are different codes that carry
        // identical text. Because the key is the constant name, each code still needs its own
        // entry.
        messagesRu.put(ServiceError.WRONG_SYSTEM_TYPE.name(), "Неверный тип системы");
        messagesRu.put(ServiceError.FPRINT_IS_NOT_EMPTY.name(), "Отпечаток уже установлен");
        messagesRu.put(ServiceError.WRONG_AUTH_CODE.name(), "Неверный код аутентификации");
        messagesRu.put(ServiceError.CONFIRM_TYPE_IS_NULL.name(), "Не задан тип подтверждения");
        messagesRu.put(ServiceError.STORE_TYPE_IS_NULL.name(), "Не задан тип хранилища");
        messagesRu.put(ServiceError.DEVICE_TYPE_IS_NULL.name(), "Тип устройства не задан");
        messagesRu.put(ServiceError.TRANSACTION_DATA_TYPE_IS_NULL.name(), "Не задан тип данных");
        messagesRu.put(ServiceError.USER_ID_PREF_TOO_LONG.name(), "Префикс ID превышает допустимую длину");
        messagesRu.put(ServiceError.CONFIRM_CODE_LENGTH_IS_WRONG.name(), "Неверно задана длина кода подтверждения");
        messagesRu.put(ServiceError.CONFIRM_CODE_IS_NULL.name(), "Код подтверждения не задан");
        messagesRu.put(ServiceError.TRANSACTION_ID_IS_NULL.name(), "Идентификатор транзакции не задан");
        messagesRu.put(ServiceError.STATUS_LIST_IS_EMPTY.name(), "Статусы транзакции не заданы");
        messagesRu.put(ServiceError.DEVICE_ID_IS_NULL.name(), "Идентификатор устройства не задан");
        messagesRu.put(ServiceError.DEVICE_TYPE_IS_INCORRECT.name(), "Тип устройства неправильный");
        messagesRu.put(ServiceError.INVALID_OTP.name(), "Код подтверждения неверен");
        messagesRu.put(ServiceError.INVALID_KDF.name(), "Неподдерживаемый формат параметра kdfFunc");
        messagesRu.put(ServiceError.PIN_LENGTH_IS_WRONG.name(), "Неверно задана длина пин-кода");
        messagesRu.put(ServiceError.PUSH_ID_IS_NULL.name(), "Идентификатор уведомления не задан");
        messagesRu.put(ServiceError.TRANSACTION_STATUS_INVALID.name(), "Статус транзакции неверный");
        messagesRu.put(ServiceError.AUTH_CODE_IS_NULL.name(), "Код аутентификации не задан");
        messagesRu.put(ServiceError.STATUS_LIST_IS_INCORRECT.name(), "Ошибка в списке статусов");
        messagesRu.put(ServiceError.DECLINE_REASON_IS_NULL.name(), "Причина отмены не передана");
        messagesRu.put(ServiceError.TRANSACTION_IS_NOT_UNIQUE.name(), "Транзакция с таким id уже существует");
        messagesRu.put(ServiceError.BILL_DATE_CORRUPTED.name(), "Дата закрытия биллингового периода сохранена неверно");
        messagesRu.put(ServiceError.USER_BILL_DATE_CORRUPTED.name(), "Дата закрытия биллингового периода пользователя сохранена неверно");
        messagesRu.put(ServiceError.TRANSACTION_IS_DELETED.name(), "Транзакция помечена как удаленная");
        messagesRu.put(ServiceError.BILL_REQUEST_ALREADY_PROCESSED.name(), "Биллинг на данную дату уже закрыт");
        messagesRu.put(ServiceError.PUBKEY_IS_EMPTY.name(), "Открытый ключ не установлен");
        messagesRu.put(ServiceError.PUBKEY_IS_NOT_EMPTY.name(), "Открытый ключ уже установлен");
        messagesRu.put(ServiceError.SIGNATURE_IS_INVALID.name(), "Подпись данных неверна");
        messagesRu.put(ServiceError.SIGNATURE_IS_NULL.name(), "Подпись не задана");
        messagesRu.put(ServiceError.SIGNATURE_AND_CONFIRM_CODE_ARE_NULL.name(), "Подпись или код подтверждения должны быть заданы");
        // Worked case: server code 281 resolves through byValue to TRANSACTION_EXPIRED. Under a
        // Russian locale, formatMessage returns the Russian error prefix, then 281, a newline, and
        // this text.
        messagesRu.put(ServiceError.TRANSACTION_EXPIRED.name(), "Вышло время ожидания подтверждения");
        messagesRu.put(ServiceError.JSON_SCHEME_NOT_SUPPORTED.name(), "Версия JSON-запроса не поддерживается");
        messagesRu.put(ServiceError.JSON_REQUEST_INCORRECT.name(), "JSON-запрос не соответствует схеме");
        messagesRu.put(ServiceError.LICENSE_UPDATE_ERROR.name(), "Ошибка обновления лицензии");
        messagesRu.put(ServiceError.LICENSE_EXPIRED.name(), "Срок действия лицензии истёк");
        messagesRu.put(ServiceError.LICENSE_USER_COUNT_EXCEEDED.name(), "Превышено допустимое в лицензии количество пользователей");
        messagesRu.put(ServiceError.BILLING_TYPE_CORRUPTED.name(), "Нарушена целостность базы данных, изменен тип лицензирования");
        messagesRu.put(ServiceError.HTTP_AUTH_CODE_INVALID.name(), "HTTP-авторизация не успешна");
        messagesRu.put(ServiceError.NOT_SUPPORTED.name(), "Метод не поддерживается");
        messagesRu.put(ServiceError.EXT_AUTH_TEMPLATE_NOT_FOUND.name(), "Шаблон для дополнительной аутентификации не найден");
        messagesRu.put(ServiceError.EXT_AUTH_FAILED.name(), "Дополнительная аутентификация не успешна");
        messagesRu.put(ServiceError.EXT_AUTH_TYPE_NOT_SUPPORTED.name(), "Данный тип дополнительной аутентификации не поддерживается");
        messagesRu.put(ServiceError.EXT_AUTH_NEEDED.name(), "Необходима дополнительная аутентификация");
        // USER_IS_BLOCKED has value 294 and HTTP status 423. The message lookup uses only the
        // name, so the HTTP status plays no part in choosing this text.
        messagesRu.put(ServiceError.USER_IS_BLOCKED.name(), "Пользователь заблокирован");
        messagesRu.put(ServiceError.KEY_EXPIRED.name(), "Срок действия ключа истёк");
        messagesRu.put(ServiceError.LICENSE_NOT_FOUND.name(), "Лицензия не найдена");
        messagesRu.put(ServiceError.PUSH_NOT_FOUND.name(), "Идентификатор уведомления не найден");
        messagesRu.put(ServiceError.SCORING_SETTINGS_IS_NULL.name(), "Данные для скоринга должны быть установлены");
        messagesRu.put(ServiceError.AUTOSING_SIGNATURE_IS_INVALID.name(), "Автоподпись неверна");
        messagesRu.put(ServiceError.SERVER_SCORING_SETTINGS_INCORRECT.name(), "Настройки скоринга сервера неверны");
        messagesRu.put(ServiceError.SCORING_FAILED.name(), "Ошибка получения скоринга");
        messagesRu.put(ServiceError.HIGH_SCORING_RISK_LEVEL.name(), "Уровень риска слишком высок");
        messagesRu.put(ServiceError.AUTOSIGN_FAILED.name(), "Ошибка автоподписи");
        messagesRu.put(ServiceError.AUTOSIGN_NOT_ALLOWED.name(), "Автоподпись запрещена");
        messagesRu.put(ServiceError.ATTEMPT_ID_IS_NULL.name(), "ID попытки не задан");
        messagesRu.put(ServiceError.FLEXIBLE_LICENSE_ERROR.name(), "Ошибка flexible-лицензии");
        messagesRu.put(ServiceError.UNSUPPORTED_BILLING_TYPE.name(), "Тип биллинга не поддерживается");
        messagesRu.put(ServiceError.LICENSE_ERROR.name(), "Ошибка лицензии");
        messagesRu.put(ServiceError.OPERATION_NOT_EXISTS.name(), "Операция не существует");
        messagesRu.put(ServiceError.TRANSACTION_IS_NOT_IN_OPERATION.name(), "Транзакция не включена в операцию");
        messagesRu.put(ServiceError.OPERATION_STATUS_INVALID.name(), "Статус операции невалидный");
        messagesRu.put(ServiceError.CREATE_OPERATION_ERROR.name(), "Ошибка при создании операции");
        messagesRu.put(ServiceError.REMOTE_UPDATE_ERROR.name(), "Ошибка обновления ключей по дополнительной аутентификации");
        messagesRu.put(ServiceError.REMOTE_UPDATE_ERROR_BLOCK.name(), "Ошибка обновления ключей по дополнительной аутентификации, лимит попыток исчерпан, пользователь заблокирован");
        messagesRu.put(ServiceError.REMOTE_UPDATE_DISABLED.name(), "Обновление ключа по дополнительной аутентификации отключено");
        messagesRu.put(ServiceError.OPERATION_EXPIRED.name(), "Операция истекла");
        messagesRu.put(ServiceError.DN_IS_NULL.name(), "Объект Distinguished Name должен быть установлен");
        messagesRu.put(ServiceError.CERT_REQUEST_PARAMS_IS_NULL.name(), "Объект Certificate Request должен быть установлен");
        messagesRu.put(ServiceError.CERT_ISSUE_ERROR.name(), "Ошибка выпуска сертификата");
        messagesRu.put(ServiceError.NO_CERT_REQUEST.name(), "Запрос на сертификат или сертификат отсутствует");
        messagesRu.put(ServiceError.NO_CERT.name(), "Сертификат отсутствует");
        messagesRu.put(ServiceError.NO_PKI_SETTINGS_DEFINED.name(), "Файл настроек PKI не задан");
        messagesRu.put(ServiceError.CAN_NOT_USE_CERTIFICATE_CHAIN.name(), "Не удается построить цепочку сертификации");
        messagesRu.put(ServiceError.CERT_STATUS_INVALID.name(), "Неверный статус сертификата");
        messagesRu.put(ServiceError.CERT_REVOKE_ERROR.name(), "Ошибка отзыва сертификата");
        messagesRu.put(ServiceError.KEY_INDEX_OBSOLETED.name(), "Используемый ключ не актуален. Он был перевыпущен");
        messagesRu.put(ServiceError.KEY_INDEX_WRONG.name(), "Версия ключа неправильная");
        messagesRu.put(ServiceError.DEVICE_FINGERPRINT_MISMATCH.name(), "Неверный отпечаток устройства");
        messagesRu.put(ServiceError.KEY_NOT_ACTIVATED.name(), "Ключ не активирован");
        messagesRu.put(ServiceError.ACTIVATION_ATTEMPTS_EXCEEDED.name(), "Превышено количество попыток активации");
        messagesRu.put(ServiceError.ACTIVATION_CODE_INCORRECT.name(), "Код активации неверный");
        messagesRu.put(ServiceError.PASSWORD_ATTEMPTS_EXCEEDED.name(), "Превышено количество попыток ввода пароля");
        messagesRu.put(ServiceError.PASSWORD_INCORRECT.name(), "Введённый пароль неверный");
        messagesRu.put(ServiceError.PASSWORD_NOT_SET.name(), "Пароль не был установлен");
        messagesRu.put(ServiceError.CREDENTIALS_NOT_INITIALIZED.name(), "Механизм установки пароля не был инициализирован");

        // English texts, used as the fallback locale. A HashMap lookup depends only on the key, so
        // the order of these puts has no effect on which message a code gets.
        messagesEn.put(ServiceError.NORMAL.name(), "Success");
        messagesEn.put(ServiceError.JAVA_INTERNAL_ERROR.name(), "Internal Error");
        messagesEn.put(ServiceError.SYSTEM_PROPERTY_ERROR.name(), "System property error");
        messagesEn.put(ServiceError.SYSTEM_ID_IS_NULL.name(), "System ID is null");
        messagesEn.put(ServiceError.SYSTEM_ID_IS_WRONG.name(), "System ID is wrong");
        messagesEn.put(ServiceError.SYSTEM_NOT_FOUND.name(), "System not found");
        messagesEn.put(ServiceError.SYSTEM_IS_DELETED.name(), "System has been deleted");
        messagesEn.put(ServiceError.SYSTEM_NAME_IS_NULL.name(), "System name is null");
        messagesEn.put(ServiceError.USER_ID_IS_NULL.name(), "User ID is null");
        messagesEn.put(ServiceError.USER_ID_PREF_IS_NULL.name(), "User ID prefix is null");
        messagesEn.put(ServiceError.USER_NOT_FOUND.name(), "User not found");
        messagesEn.put(ServiceError.USER_IS_DELETED.name(), "User has been deleted");
        messagesEn.put(ServiceError.DS_VERIFY_ERROR.name(), "Digital signature is not valid");
        messagesEn.put(ServiceError.DS_STRUCT_ERROR.name(), "Digital signature is corrupted");
        messagesEn.put(ServiceError.STORE_TYPE_IS_WRONG.name(), "Key storage type is unsupported");
        messagesEn.put(ServiceError.KEY_CONTAINER_ALIAS_IS_NULL.name(), "Key alias is null");
        messagesEn.put(ServiceError.KEY_CONTAINER_NOT_EXISTS.name(), "Key container does not exist");
        messagesEn.put(ServiceError.TRANSACTION_DATA_UID_ERROR.name(), "Transaction data is corrupted (User ID does not match)");
        messagesEn.put(ServiceError.TRANSACTION_DATA_ERROR.name(), "Transaction data error");
        messagesEn.put(ServiceError.TRANSACTION_DATA_IS_NULL.name(), "Transaction data is null");
        messagesEn.put(ServiceError.REPORT_TPL_IS_NULL.name(), "Report template is null");
        messagesEn.put(ServiceError.REQUEST_ERROR.name(), "Request error");
        messagesEn.put(ServiceError.SYSTEM_ID_NOT_UNIQUE.name(), "System ID is not unique");
        messagesEn.put(ServiceError.REQUEST_SIGNATURE_NOT_VALID.name(), "Request digital signature invalid");
        messagesEn.put(ServiceError.SYSTEM_NOT_VALID.name(), "System is not valid");
        messagesEn.put(ServiceError.TRANSACTION_IS_NULL.name(), "Transaction is NULL");
        messagesEn.put(ServiceError.TRANSACTION_CHECKED.name(), "Transaction is confirmed");
        messagesEn.put(ServiceError.ERROR_PARSE_REGISTER_SYSTEM_INFO.name(), "Request is corrupted");
        messagesEn.put(ServiceError.INCORRECT_USER_TYPE.name(), "User type is incorrect");
        messagesEn.put(ServiceError.COLLECTION_IS_EMPTY.name(), "Collection is empty");
        messagesEn.put(ServiceError.NO_RESULT.name(), "Empty result");
        messagesEn.put(ServiceError.PIN_IS_EMPTY.name(), "PIN is empty");
        messagesEn.put(ServiceError.FPRINT_IS_EMPTY.name(), "Fingerprint is empty");
        messagesEn.put(ServiceError.OTP_IS_NOT_VALID.name(), "OTP is not valid");
        // VALID_DATE_EXPIRED (240) and KEY_EXPIRED (295) are distinct codes with their own
        // entries, so a maintainer changing one wording does not affect the other.
        messagesEn.put(ServiceError.VALID_DATE_EXPIRED.name(), "Key has expired");
        messagesEn.put(ServiceError.SYSTEM_TYPE_IS_WRONG.name(), "System type is not valid");
        messagesEn.put(ServiceError.SPART_LENGTH_IS_WRONG.name(), "Second key part length is not valid");
        messagesEn.put(ServiceError.DATA_TYPE_IS_WRONG.name(), "Data type is wrong");
        messagesEn.put(ServiceError.INVALID_HMAC.name(), "HMAC is not valid");
        messagesEn.put(ServiceError.KEY_INFO_NOT_FOUND.name(), "User key not found");
        messagesEn.put(ServiceError.WRONG_SYSTEM_TYPE.name(), "System type is not valid");
        messagesEn.put(ServiceError.FPRINT_IS_NOT_EMPTY.name(), "Fingerprint has not been set");
        messagesEn.put(ServiceError.WRONG_AUTH_CODE.name(), "Authentication code is invalid");
        messagesEn.put(ServiceError.CONFIRM_TYPE_IS_NULL.name(), "Confirm type is null");
        messagesEn.put(ServiceError.STORE_TYPE_IS_NULL.name(), "Key store type is null");
        messagesEn.put(ServiceError.DEVICE_TYPE_IS_NULL.name(), "Device type is null");
        messagesEn.put(ServiceError.TRANSACTION_DATA_TYPE_IS_NULL.name(), "Transaction data type is null");
        messagesEn.put(ServiceError.USER_ID_PREF_TOO_LONG.name(), "User ID Prefix is too long");
        messagesEn.put(ServiceError.CONFIRM_CODE_LENGTH_IS_WRONG.name(), "Confirmation code length is not valid");
        messagesEn.put(ServiceError.CONFIRM_CODE_IS_NULL.name(), "Confirmation code is null");
        messagesEn.put(ServiceError.TRANSACTION_ID_IS_NULL.name(), "Transaction ID is null");
        messagesEn.put(ServiceError.STATUS_LIST_IS_EMPTY.name(), "Transaction status list is empty");
        messagesEn.put(ServiceError.DEVICE_ID_IS_NULL.name(), "Device ID is null");
        messagesEn.put(ServiceError.DEVICE_TYPE_IS_INCORRECT.name(), "Device type is incorrect");
        messagesEn.put(ServiceError.INVALID_OTP.name(), "OTP is not valid");
        messagesEn.put(ServiceError.INVALID_KDF.name(), "Export param format is not valid");
        messagesEn.put(ServiceError.PIN_LENGTH_IS_WRONG.name(), "PIN length is invalid");
        messagesEn.put(ServiceError.PUSH_ID_IS_NULL.name(), "PUSH ID is null");
        messagesEn.put(ServiceError.TRANSACTION_STATUS_INVALID.name(), "Invalid transaction status");
        messagesEn.put(ServiceError.AUTH_CODE_IS_NULL.name(), "Authentication code is null");
        messagesEn.put(ServiceError.STATUS_LIST_IS_INCORRECT.name(), "Status list is incorrect");
        messagesEn.put(ServiceError.DECLINE_REASON_IS_NULL.name(), "Decline reason is null");
        messagesEn.put(ServiceError.TRANSACTION_IS_NOT_UNIQUE.name(), "Transaction is not unique");
        messagesEn.put(ServiceError.BILL_DATE_CORRUPTED.name(), "Billing date is corrupted");
        messagesEn.put(ServiceError.USER_BILL_DATE_CORRUPTED.name(), "User billing date is corrupted");
        messagesEn.put(ServiceError.TRANSACTION_IS_DELETED.name(), "Transaction is marked as deleted");
        messagesEn.put(ServiceError.BILL_REQUEST_ALREADY_PROCESSED.name(), "Billing request has been already processed");
        messagesEn.put(ServiceError.PUBKEY_IS_EMPTY.name(), "Public key is empty");
        messagesEn.put(ServiceError.PUBKEY_IS_NOT_EMPTY.name(), "Public key was already set");
        messagesEn.put(ServiceError.SIGNATURE_IS_INVALID.name(), "Signature is invalid");
        messagesEn.put(ServiceError.SIGNATURE_IS_NULL.name(), "Signature is null");
        messagesEn.put(ServiceError.SIGNATURE_AND_CONFIRM_CODE_ARE_NULL.name(), "Signature or confirm code must be specified");
        messagesEn.put(ServiceError.TRANSACTION_EXPIRED.name(), "Transaction expired");
        messagesEn.put(ServiceError.JSON_SCHEME_NOT_SUPPORTED.name(), "JSON scheme not supported");
        messagesEn.put(ServiceError.JSON_REQUEST_INCORRECT.name(), "JSON request is incorrect");
        messagesEn.put(ServiceError.LICENSE_UPDATE_ERROR.name(), "License update error");
        messagesEn.put(ServiceError.LICENSE_EXPIRED.name(), "License expired");
        messagesEn.put(ServiceError.LICENSE_USER_COUNT_EXCEEDED.name(), "Licensed users count exceeded");
        messagesEn.put(ServiceError.BILLING_TYPE_CORRUPTED.name(), "Billing type corrupted in database");
        messagesEn.put(ServiceError.HTTP_AUTH_CODE_INVALID.name(), "HTTP Authorization was not successful");
        messagesEn.put(ServiceError.NOT_SUPPORTED.name(), "Method is not supported");
        messagesEn.put(ServiceError.EXT_AUTH_TEMPLATE_NOT_FOUND.name(), "The template for extended authentication was not found");
        messagesEn.put(ServiceError.EXT_AUTH_FAILED.name(), "extended authentication was failed");
        messagesEn.put(ServiceError.EXT_AUTH_TYPE_NOT_SUPPORTED.name(), "This type of extended authentication is not supported");
        messagesEn.put(ServiceError.EXT_AUTH_NEEDED.name(), "extended authentication is required");
        messagesEn.put(ServiceError.USER_IS_BLOCKED.name(), "User is blocked");
        messagesEn.put(ServiceError.KEY_EXPIRED.name(), "The key has expired");
        messagesEn.put(ServiceError.LICENSE_NOT_FOUND.name(), "License not found");
        // This text is returned for server code 297 under the English locale, after byValue finds
        // PUSH_NOT_FOUND.
        messagesEn.put(ServiceError.PUSH_NOT_FOUND.name(), "Device ID not found");
        messagesEn.put(ServiceError.SCORING_SETTINGS_IS_NULL.name(), "Scoring settings are not set");
        messagesEn.put(ServiceError.AUTOSING_SIGNATURE_IS_INVALID.name(), "Autosign signature is invalid");
        messagesEn.put(ServiceError.SERVER_SCORING_SETTINGS_INCORRECT.name(), "Scoring settings provided by the server are invalid");
        messagesEn.put(ServiceError.SCORING_FAILED.name(), "Scoring result were not received");
        messagesEn.put(ServiceError.HIGH_SCORING_RISK_LEVEL.name(), "The risk level is too high");
        messagesEn.put(ServiceError.AUTOSIGN_FAILED.name(), "Autosign was not successful");
        messagesEn.put(ServiceError.AUTOSIGN_NOT_ALLOWED.name(), "Autosign is not allowed");
        messagesEn.put(ServiceError.ATTEMPT_ID_IS_NULL.name(), "Attempt ID is null");
        messagesEn.put(ServiceError.FLEXIBLE_LICENSE_ERROR.name(), "Error in flexible license");
        messagesEn.put(ServiceError.UNSUPPORTED_BILLING_TYPE.name(), "Billing type is unsupported");
        messagesEn.put(ServiceError.LICENSE_ERROR.name(), "Error in license");
        messagesEn.put(ServiceError.OPERATION_NOT_EXISTS.name(), "The operation does not exist");
        messagesEn.put(ServiceError.TRANSACTION_IS_NOT_IN_OPERATION.name(), "The transaction is not included into operation");
        messagesEn.put(ServiceError.OPERATION_STATUS_INVALID.name(), "The operation status is invalid");
        messagesEn.put(ServiceError.CREATE_OPERATION_ERROR.name(), "Operation creation failed");
        messagesEn.put(ServiceError.REMOTE_UPDATE_ERROR.name(), "Failure in updating the key with extended authentication");
        messagesEn.put(ServiceError.REMOTE_UPDATE_ERROR_BLOCK.name(), "User is blocked because of failure in updating the key with extended authentication");
        messagesEn.put(ServiceError.REMOTE_UPDATE_DISABLED.name(), "The key cannot be updated using extended authentication");
        messagesEn.put(ServiceError.OPERATION_EXPIRED.name(), "Operation has expired");
        messagesEn.put(ServiceError.DN_IS_NULL.name(), "Distinguished Name value must be set");
        messagesEn.put(ServiceError.CERT_REQUEST_PARAMS_IS_NULL.name(), "Certificate Request value must be set");
        messagesEn.put(ServiceError.CERT_ISSUE_ERROR.name(), "Certificate issue error");
        messagesEn.put(ServiceError.NO_CERT_REQUEST.name(), "There is neither certificate nor certificate request");
        messagesEn.put(ServiceError.NO_CERT.name(), "The certificate is missed");
        messagesEn.put(ServiceError.NO_PKI_SETTINGS_DEFINED.name(), "There is no PKI settings file");
        messagesEn.put(ServiceError.CAN_NOT_USE_CERTIFICATE_CHAIN.name(), "The certificate chain cannot be built");
        messagesEn.put(ServiceError.CERT_STATUS_INVALID.name(), "The status of certificate is invalid");
        messagesEn.put(ServiceError.CERT_REVOKE_ERROR.name(), "Certificate revocation error occurred");
        messagesEn.put(ServiceError.KEY_INDEX_OBSOLETED.name(), "This key is not longer relevant. It was re-emitted");
        messagesEn.put(ServiceError.KEY_INDEX_WRONG.name(), "Key version is wrong");
        messagesEn.put(ServiceError.DEVICE_FINGERPRINT_MISMATCH.name(), "Device fingerprint is incorrect");
        messagesEn.put(ServiceError.KEY_NOT_ACTIVATED.name(), "Key is not activated");
        messagesEn.put(ServiceError.ACTIVATION_ATTEMPTS_EXCEEDED.name(), "Activation attempts exhausted");
        messagesEn.put(ServiceError.ACTIVATION_CODE_INCORRECT.name(), "Activation code is incorrect");
        messagesEn.put(ServiceError.PASSWORD_ATTEMPTS_EXCEEDED.name(), "Attempts to submit a password have been exhausted");
        messagesEn.put(ServiceError.PASSWORD_INCORRECT.name(), "Password is incorrect");
        messagesEn.put(ServiceError.PASSWORD_NOT_SET.name(), "Password has not been set");
        messagesEn.put(ServiceError.CREDENTIALS_NOT_INITIALIZED.name(), "Password setup was not initialized");

        // Chinese texts. This map is reached only when the Eastern Slavic test fails and the
        // Chinese test succeeds. If both tests returned true, the Russian map would be used.
        messagesZh.put(ServiceError.NORMAL.name(), "成功");
        messagesZh.put(ServiceError.JAVA_INTERNAL_ERROR.name(), "网络错误");
        messagesZh.put(ServiceError.SYSTEM_PROPERTY_ERROR.name(), "系统属性错误");
        messagesZh.put(ServiceError.SYSTEM_ID_IS_NULL.name(), "系统 ID为空");
        messagesZh.put(ServiceError.SYSTEM_ID_IS_WRONG.name(), "系统 ID错误");
        messagesZh.put(ServiceError.SYSTEM_NOT_FOUND.name(), "未找到系统");
        messagesZh.put(ServiceError.SYSTEM_IS_DELETED.name(), "系统已删除");
        messagesZh.put(ServiceError.SYSTEM_NAME_IS_NULL.name(), "系统名称为空");
        messagesZh.put(ServiceError.USER_ID_IS_NULL.name(), "用户 ID 为空");
        messagesZh.put(ServiceError.USER_ID_PREF_IS_NULL.name(), "用户 ID 前缀为空");
        messagesZh.put(ServiceError.USER_NOT_FOUND.name(), "未找到用户");
        messagesZh.put(ServiceError.USER_IS_DELETED.name(), "用户已被删除");
        messagesZh.put(ServiceError.DS_VERIFY_ERROR.name(), "电子签名无效");
        messagesZh.put(ServiceError.DS_STRUCT_ERROR.name(), "电子签名已损坏");
        messagesZh.put(ServiceError.STORE_TYPE_IS_WRONG.name(), "不支持密钥存储类型");
        messagesZh.put(ServiceError.KEY_CONTAINER_ALIAS_IS_NULL.name(), "密钥别名为空");
        messagesZh.put(ServiceError.KEY_CONTAINER_NOT_EXISTS.name(), "密钥容器不存在");
        messagesZh.put(ServiceError.TRANSACTION_DATA_UID_ERROR.name(), "交易数据损坏(用户 ID 不匹配)");
        messagesZh.put(ServiceError.TRANSACTION_DATA_ERROR.name(), "交易数据错误");
        messagesZh.put(ServiceError.TRANSACTION_DATA_IS_NULL.name(), "交易数据为空");
        messagesZh.put(ServiceError.REPORT_TPL_IS_NULL.name(), "报告模板为空");
        messagesZh.put(ServiceError.REQUEST_ERROR.name(), "请求错误");
        messagesZh.put(ServiceError.SYSTEM_ID_NOT_UNIQUE.name(), "系统 ID 不是唯一的");
        messagesZh.put(ServiceError.REQUEST_SIGNATURE_NOT_VALID.name(), "请求数字签名无效");
        messagesZh.put(ServiceError.SYSTEM_NOT_VALID.name(), "系统无效");
        messagesZh.put(ServiceError.TRANSACTION_IS_NULL.name(), "交易为空");
        messagesZh.put(ServiceError.TRANSACTION_CHECKED.name(), "交易已确认");
        messagesZh.put(ServiceError.ERROR_PARSE_REGISTER_SYSTEM_INFO.name(), "请求已损坏");
        messagesZh.put(ServiceError.INCORRECT_USER_TYPE.name(), "用户类型不正确");
        messagesZh.put(ServiceError.COLLECTION_IS_EMPTY.name(), "收藏为空");
        messagesZh.put(ServiceError.NO_RESULT.name(), "结果为空");
        messagesZh.put(ServiceError.PIN_IS_EMPTY.name(), "PIN码为空");
        messagesZh.put(ServiceError.FPRINT_IS_EMPTY.name(), "指纹为空");
        messagesZh.put(ServiceError.OTP_IS_NOT_VALID.name(), "OTP 无效");
        messagesZh.put(ServiceError.VALID_DATE_EXPIRED.name(), "密钥已过期");
        messagesZh.put(ServiceError.SYSTEM_TYPE_IS_WRONG.name(), "系统类型无效");
        messagesZh.put(ServiceError.SPART_LENGTH_IS_WRONG.name(), "密钥第二个部分长度无效");
        messagesZh.put(ServiceError.DATA_TYPE_IS_WRONG.name(), "数据类型错误");
        messagesZh.put(ServiceError.INVALID_HMAC.name(), "HMAC 无效");
        messagesZh.put(ServiceError.KEY_INFO_NOT_FOUND.name(), "未找到用户密钥");
        messagesZh.put(ServiceError.WRONG_SYSTEM_TYPE.name(), "系统类型无效");
        messagesZh.put(ServiceError.FPRINT_IS_NOT_EMPTY.name(), "指纹尚未设置");
        messagesZh.put(ServiceError.WRONG_AUTH_CODE.name(), "验证码无效");
        messagesZh.put(ServiceError.CONFIRM_TYPE_IS_NULL.name(), "确认类型为空");
        messagesZh.put(ServiceError.STORE_TYPE_IS_NULL.name(), "密钥存储类型为空");
        messagesZh.put(ServiceError.DEVICE_TYPE_IS_NULL.name(), "设备类型为空");
        messagesZh.put(ServiceError.TRANSACTION_DATA_TYPE_IS_NULL.name(), "交易数据类型为空");
        messagesZh.put(ServiceError.USER_ID_PREF_TOO_LONG.name(), "用户 ID 前缀太长");
        messagesZh.put(ServiceError.CONFIRM_CODE_LENGTH_IS_WRONG.name(), "确认码长度无效");
        messagesZh.put(ServiceError.CONFIRM_CODE_IS_NULL.name(), "确认码为空");
        messagesZh.put(ServiceError.TRANSACTION_ID_IS_NULL.name(), "交易 ID 为空");
        messagesZh.put(ServiceError.STATUS_LIST_IS_EMPTY.name(), "交易状态列表为空");
        messagesZh.put(ServiceError.DEVICE_ID_IS_NULL.name(), "设备 ID 为空");
        messagesZh.put(ServiceError.DEVICE_TYPE_IS_INCORRECT.name(), "设备类型不正确");
        // INVALID_OTP (261) has its own key even though OTP_IS_NOT_VALID (239) carries the same
        // Chinese text, because lookups go by constant name.
        messagesZh.put(ServiceError.INVALID_OTP.name(), "OTP 无效");
        messagesZh.put(ServiceError.INVALID_KDF.name(), "导出参数格式无效");
        messagesZh.put(ServiceError.PIN_LENGTH_IS_WRONG.name(), "PIN 码长度无效");
        messagesZh.put(ServiceError.PUSH_ID_IS_NULL.name(), "推送 ID 为空");
        messagesZh.put(ServiceError.TRANSACTION_STATUS_INVALID.name(), "交易状态无效");
        messagesZh.put(ServiceError.AUTH_CODE_IS_NULL.name(), "验证码为空");
        messagesZh.put(ServiceError.STATUS_LIST_IS_INCORRECT.name(), "状态列表不正确");
        messagesZh.put(ServiceError.DECLINE_REASON_IS_NULL.name(), "拒绝原因为空");
        messagesZh.put(ServiceError.TRANSACTION_IS_NOT_UNIQUE.name(), "交易不是唯一的");
        messagesZh.put(ServiceError.BILL_DATE_CORRUPTED.name(), "计费日期已损坏");
        messagesZh.put(ServiceError.USER_BILL_DATE_CORRUPTED.name(), "用户计费日期已损坏");
        messagesZh.put(ServiceError.TRANSACTION_IS_DELETED.name(), "交易被标记为已删除");
        messagesZh.put(ServiceError.BILL_REQUEST_ALREADY_PROCESSED.name(), "结算请求已被处理");
        messagesZh.put(ServiceError.PUBKEY_IS_EMPTY.name(), "公共密钥为空");
        messagesZh.put(ServiceError.PUBKEY_IS_NOT_EMPTY.name(), "公共密钥已设定");
        messagesZh.put(ServiceError.SIGNATURE_IS_INVALID.name(), "签名无效");
        messagesZh.put(ServiceError.SIGNATURE_IS_NULL.name(), "签名为空");
        messagesZh.put(ServiceError.SIGNATURE_AND_CONFIRM_CODE_ARE_NULL.name(), "必须指定签名或确认码");
        messagesZh.put(ServiceError.TRANSACTION_EXPIRED.name(), "交易已过期");
        messagesZh.put(ServiceError.JSON_SCHEME_NOT_SUPPORTED.name(), "不支持 JSON 架构");
        messagesZh.put(ServiceError.JSON_REQUEST_INCORRECT.name(), "JSON 请求不正确");
        messagesZh.put(ServiceError.LICENSE_UPDATE_ERROR.name(), "许可证更新错误");
        messagesZh.put(ServiceError.LICENSE_EXPIRED.name(), "证件过期");
        messagesZh.put(ServiceError.LICENSE_USER_COUNT_EXCEEDED.name(), "超出许可用户数");
        messagesZh.put(ServiceError.BILLING_TYPE_CORRUPTED.name(), "数据库中的计费类型已损坏");
        messagesZh.put(ServiceError.HTTP_AUTH_CODE_INVALID.name(), "HTTP 授权不成功");
        messagesZh.put(ServiceError.NOT_SUPPORTED.name(), "方法不受支持");
        messagesZh.put(ServiceError.EXT_AUTH_TEMPLATE_NOT_FOUND.name(), "未找到扩展身份验证模板");
        messagesZh.put(ServiceError.EXT_AUTH_FAILED.name(), "扩展身份验证失败");
        messagesZh.put(ServiceError.EXT_AUTH_TYPE_NOT_SUPPORTED.name(), "不支持这种类型的扩展身份验证");
        messagesZh.put(ServiceError.EXT_AUTH_NEEDED.name(), "需要扩展身份验证");
        messagesZh.put(ServiceError.USER_IS_BLOCKED.name(), "用户被锁定");
        messagesZh.put(ServiceError.KEY_EXPIRED.name(), "密钥已过期");
        messagesZh.put(ServiceError.LICENSE_NOT_FOUND.name(), "未找到许可证");
        messagesZh.put(ServiceError.PUSH_NOT_FOUND.name(), "设备ID未找到");
        messagesZh.put(ServiceError.SCORING_SETTINGS_IS_NULL.name(), "未设置评分设置");
        messagesZh.put(ServiceError.AUTOSING_SIGNATURE_IS_INVALID.name(), "自动签名无效");
        messagesZh.put(ServiceError.SERVER_SCORING_SETTINGS_INCORRECT.name(), "服务器提供的评分设置无效");
        messagesZh.put(ServiceError.SCORING_FAILED.name(), "未收到评分结果");
        messagesZh.put(ServiceError.HIGH_SCORING_RISK_LEVEL.name(), "风险等级太高");
        messagesZh.put(ServiceError.AUTOSIGN_FAILED.name(), "自动签名不成功");
        messagesZh.put(ServiceError.AUTOSIGN_NOT_ALLOWED.name(), "不允许自动签名");
        messagesZh.put(ServiceError.ATTEMPT_ID_IS_NULL.name(), "尝试 ID 为空");
        messagesZh.put(ServiceError.FLEXIBLE_LICENSE_ERROR.name(), "灵活许可证错误");
        messagesZh.put(ServiceError.UNSUPPORTED_BILLING_TYPE.name(), "结算类型不受支持");
        messagesZh.put(ServiceError.LICENSE_ERROR.name(), "许可证错误");
        messagesZh.put(ServiceError.OPERATION_NOT_EXISTS.name(), "操作不存在");
        messagesZh.put(ServiceError.TRANSACTION_IS_NOT_IN_OPERATION.name(), "交易未纳入操作中");
        messagesZh.put(ServiceError.OPERATION_STATUS_INVALID.name(), "操作状态无效");
        messagesZh.put(ServiceError.CREATE_OPERATION_ERROR.name(), "操作创建失败");
        messagesZh.put(ServiceError.REMOTE_UPDATE_ERROR.name(), "使用扩展身份验证更新密钥失败");
        messagesZh.put(ServiceError.REMOTE_UPDATE_ERROR_BLOCK.name(), "由于使用扩展身份验证更新密钥失败，用户被阻止");
        messagesZh.put(ServiceError.REMOTE_UPDATE_DISABLED.name(), "无法使用扩展身份验证更新密钥");
        messagesZh.put(ServiceError.OPERATION_EXPIRED.name(), "操作已过期");
        messagesZh.put(ServiceError.DN_IS_NULL.name(), "必须设置专有名称值");
        messagesZh.put(ServiceError.CERT_REQUEST_PARAMS_IS_NULL.name(), "必须设置证书请求值");
        messagesZh.put(ServiceError.CERT_ISSUE_ERROR.name(), "证书颁发错误");
        messagesZh.put(ServiceError.NO_CERT_REQUEST.name(), "既没有证书也没有证书请求");
        messagesZh.put(ServiceError.NO_CERT.name(), "证书丢失");
        messagesZh.put(ServiceError.NO_PKI_SETTINGS_DEFINED.name(), "没有PKI设置文件");
        messagesZh.put(ServiceError.CAN_NOT_USE_CERTIFICATE_CHAIN.name(), "无法建立证书链");
        messagesZh.put(ServiceError.CERT_STATUS_INVALID.name(), "证书状态无效");
        messagesZh.put(ServiceError.CERT_REVOKE_ERROR.name(), "发生证书吊销错误");
        messagesZh.put(ServiceError.KEY_INDEX_OBSOLETED.name(), "此密钥不再相关。 被重新发射。");
        messagesZh.put(ServiceError.KEY_INDEX_WRONG.name(), "密钥版本错误");
        messagesZh.put(ServiceError.DEVICE_FINGERPRINT_MISMATCH.name(), "设备指纹无效");
        messagesZh.put(ServiceError.KEY_NOT_ACTIVATED.name(), "未激活密钥");
        messagesZh.put(ServiceError.ACTIVATION_ATTEMPTS_EXCEEDED.name(), "超过激活尝试");
        messagesZh.put(ServiceError.ACTIVATION_CODE_INCORRECT.name(), "激活码不正确");
        messagesZh.put(ServiceError.PASSWORD_ATTEMPTS_EXCEEDED.name(), "超过密码尝试次数");
        messagesZh.put(ServiceError.PASSWORD_INCORRECT.name(), "输入的密码不正确");
        messagesZh.put(ServiceError.PASSWORD_NOT_SET.name(), "密码尚未设置");
        // This is the last put in the initializer. After it, no code in this class writes to the
        // maps.
        messagesZh.put(ServiceError.CREDENTIALS_NOT_INITIALIZED.name(), "密码设置机制尚未初始化");
    }

    /**
     * The numeric code exactly as the server reported it, kept even when no ServiceError matches.
     * It is 0 for objects built with the one-argument constructor.
     */
    private int serverCode;
    /**
     * The HTTP status of the failed response, exposed by getHTTPCode and printed under the label
     * code in toString. It is 0 for the one-argument constructor.
     */
    private int httpCode;
    /**
     * Display text fixed at construction. It is one of three things: a localized unknown-error
     * string for bodies containing <html, the formatted server-code message, or the raw body. It
     * is null when the body was null and no message matched the code.
     */
    private String httpPayload;
    /**
     * The body exactly as received. It is kept so that toString and getOriginalHTTPPayload show
     * what the server sent even after httpPayload has replaced it.
     */
    private String originalHttpPayload;

    /**
     * Builds a server-reported error and resolves its text immediately, so the locale at
     * construction time decides the language. Worked case: English locale, httpCode 400,
     * serverCode 208 and any non-HTML body. The result is httpPayload "Error: 208\nUser not
     * found", type 13, and originalHttpPayload holding the unchanged body.
     */
    public PCNetError(int httpCode, int serverCode, String httpPayload) {
        // The superclass gets PCIS_ERROR_GENERAL only to satisfy its constructor. The assignment
        // to type below overwrites it.
        super(PCIS_ERROR_GENERAL);
        // A null body skips this test. The substring match is case-sensitive, so a body containing
        // <HTML in upper case goes on to the server-code path like any other text.
        if (httpPayload != null && httpPayload.contains("<html")) {
            // This branch chooses between the Russian and English texts only. Any locale that is
            // not Eastern Slavic, Chinese included, receives the English string here.
            this.httpPayload = PCError.isEasternSlavicLocale() ? "Неизвестная ошибка" : "Unknown Error";
        } else {
            // The server-code message is tried first, so a code found in the chosen map takes
            // priority over the body text.
            this.httpPayload = formatMessage(serverCode);
            // formatMessage returns an empty string for code -1, for a code with no constant, and
            // for a constant missing from the chosen map. In those cases the body is used as is,
            // and it may itself be null.
            if (this.httpPayload == null || this.httpPayload.isEmpty()) {
                this.httpPayload = httpPayload;
            }
        }
        // This assignment comes after super, so PC_ERROR_FROM_SERVER replaces the value passed
        // there. getMessage relies on this type to return httpPayload.
        this.type = PC_ERROR_FROM_SERVER;
        // Kept even when unmapped (for example 303), so callers can still branch on the number
        // through getServerCode.
        this.serverCode = serverCode;
        // Stored for callers only. Choosing the message text above never looks at the HTTP status.
        this.httpCode = httpCode;
        // Stored in every case, including HTML bodies that httpPayload hides from display.
        this.originalHttpPayload = httpPayload;
    }

    /**
     * Picks the locale's map and format string, finds the ServiceError whose value equals code,
     * and formats the prefix, the code, a newline and that constant's text. Worked case with a
     * Chinese locale and code 294: byValue gives USER_IS_BLOCKED, which is found in messagesZh, so
     * the result is the Chinese error prefix, 294, a newline and that entry. Any miss returns an
     * empty string.
     */
    private String formatMessage(int code) {
        HashMap<String, String> messages;
        String format;
        // The Eastern Slavic test runs first, so Russian wins whenever both locale checks would
        // return true.
        if (PCError.isEasternSlavicLocale()) {
            messages = messagesRu;
            // In the format string, %1$d takes the code and %2$s takes the map text, matching the
            // argument order in the String.format call below.
            format = "Ошибка: %1$d\n%2$s";
        } else if (PCError.isChinese()) {
            messages = messagesZh;
            format = "错误: %1$d\n%2$s";
        } else {
            messages = messagesEn;
            format = "Error: %1$d\n%2$s";
        }
        // A code of -1 means no server code. It skips the enum lookup and falls through to the
        // empty string.
        if (code != -1) {
            // byValue returns null for numbers with no constant, for example 150, 225 or any
            // negative value other than the -1 already excluded.
            ServiceError err = ServiceError.byValue(code);
            // Both tests are needed, because a constant can exist in the enum without a put in the
            // chosen map. Worked case: 339 maps to a constant that no map contains.
            if (err != null && messages.containsKey(err.name())) {
                // Worked case with an English locale and code 285: LICENSE_EXPIRED is found,
                // giving "Error: 285", a newline, then "License expired".
                return String.format(format, code, messages.get(err.name()));
            }
        }

        // The empty string, not null, signals "no message", and the constructor checks both null
        // and isEmpty before falling back to the body.
        return "";
    }

    /**
     * Builds a new array on every call, indexed by the type constants, with 14 entries per locale.
     * The final entry has no trailing comment and belongs to PC_ERROR_FROM_SERVER (13). Because
     * getMessage compares type against this length, adding a constant without appending a string
     * here yields an empty message, not an exception.
     */
    protected String[] getLocalizedMessages() {
        // The locale order matches formatMessage: Eastern Slavic first, then Chinese, with English
        // as the default branch.
        if (PCError.isEasternSlavicLocale())
            return new String[]{
                    "Нет ошибки",                                    // PCIS_ERROR_OK                   = 0;
                    "Нет подключения к сети Интернет",               // PCIS_ERROR_NO_CONNECTION        = 1;
                    "Сервер временно не доступен",                   // PCIS_ERROR_SERVER_NOT_AVAILABLE = 2;
                    "Неизвестная ошибка",                            // PCIS_ERROR_GENERAL              = 3;
                    "URL не найден",                                 // PCIS_ERROR_URL_NOT_FOUND        = 4;
                    "Требуется ввод пароля",                         // PCIS_ERROR_USER_NOT_READY_TO_SIGN  = 5
                    "Отпечаток уже установлен",                      // PCIS_ERROR_FINGERPRINT_ALREADY_SET = 6
                    "Операция не поддерживается",                    // PC_ERROR_OPERATION_NOT_SUPPORTED = 7
                    "Время жизни сессии истекло",                    // PCIS_ERROR_REQUEST_TIMEOUT = 8
                    "Формат ответа сервера не соответствует ожидаемому", //  PCIS_ERROR_UNEXPECTED_ANSWER_FORMAT = 9
                    "Не удалось сохранить данные в память устройства",  // PCIS_ERROR_CANNOT_SAVE_RESPONSE = 10
                    "Не удалось установить соединение с сервером",      // PCIS_ERROR_CANNOT_DEFINE_API_VERSION = 11
                    "Операция прервана",                             // PC_ERROR_OPERATION_INTERRUPTED = 12
                    "Сервер вернул ошибку",
            };
        else if (PCError.isChinese())
            return new String[]{
                    "没有错误",                                   // PCIS_ERROR_OK                   = 0;
                    "检查网络连接",                                 // PCIS_ERROR_NO_CONNECTION        = 1;
                    "服务暂时不可用",                                // PCIS_ERROR_SERVER_NOT_AVAILABLE = 2;
                    "未知错误",                                    // PCIS_ERROR_GENERAL              = 3;
                    "URL找不到",                                // PCIS_ERROR_URL_NOT_FOUND        = 4;
                    "需要密码",                                    // PCIS_ERROR_USER_NOT_READY_TO_SIGN  = 5
                    "设备指纹已设定",                               // PCIS_ERROR_FINGERPRINT_ALREADY_SET = 6
                    "不支持该操作",                                 // PC_ERROR_OPERATION_NOT_SUPPORTED = 7
                    "会话已过期",                                  // PCIS_ERROR_REQUEST_TIMEOUT = 8
                    "意外服务器响应格式",                            // PCIS_ERROR_UNEXPECTED_ANSWER_FORMAT = 9
                    "数据无法保存到设备存储",                        // PCIS_ERROR_CANNOT_SAVE_RESPONSE = 10
                    "与服务器建立连接失败",                         // PCIS_ERROR_CANNOT_DEFINE_API_VERSION = 11
                    "操作已中断",                                  // PC_ERROR_OPERATION_INTERRUPTED = 12
                    "服务器响应错误",
            };
        else
            return new String[]{
                    "No error",                      // PCIS_ERROR_OK                   = 0;
                    "No Internet connection",        // PCIS_ERROR_NO_CONNECTION        = 1;
                    "Service temporarily unavailable", // PCIS_ERROR_SERVER_NOT_AVAILABLE = 2;
                    "Unknown error",                 // PCIS_ERROR_GENERAL              = 3;
                    "URL not found",                 // PCIS_ERROR_URL_NOT_FOUND        = 4;
                    "Password required",             // PCIS_ERROR_USER_NOT_READY_TO_SIGN  = 5
                    "Device fingerprint already set", // PCIS_ERROR_FINGERPRINT_ALREADY_SET  = 6
                    "Operation not supported", // PC_ERROR_OPERATION_NOT_SUPPORTED = 7
                    "Session has expired", // PCIS_ERROR_REQUEST_TIMEOUT = 8
                    "The format of server response is unexpected", // PCIS_ERROR_UNEXPECTED_ANSWER_FORMAT = 9
                    "Data could not be saved to the device storage", // PCIS_ERROR_CANNOT_SAVE_RESPONSE = 10
                    "Failed to establish connection with the server", // PCIS_ERROR_CANNOT_DEFINE_API_VERSION = 11
                    "Operation interrupted", // PC_ERROR_OPERATION_INTERRUPTED = 12
                    "Server responded with an error"
            };
    }

    /**
     * Builds a client-side error for one of the type constants. serverCode and httpCode stay 0,
     * and both payload fields stay null. getMessage therefore reads the localized array for every
     * object built here. Passing PC_ERROR_FROM_SERVER gives the generic server-error text at index
     * 13.
     */
    public PCNetError(int type) {
        super(type);
    }

    /**
     * Returns 0 unless the three-argument constructor set a status.
     */
    public int getHTTPCode() {
        return httpCode;
    }

    /**
     * For server errors this returns the text resolved at construction. For all other cases it
     * returns the array entry for type in the locale current at the time of the call.
     */
    @Override
    public String getMessage() {
        // The null check matters. A server error built from a null body with an unmapped code has
        // a null httpPayload, so it falls through to index 13 of the array.
        if (type == PC_ERROR_FROM_SERVER && httpPayload != null) {
            return httpPayload;
        }
        // Any type outside the array bounds, such as a negative value, gives "" rather than
        // throwing. Because the array is built per locale on each call, the result reflects the
        // locale at call time.
        return type >= 0 && type < getLocalizedMessages().length ? getLocalizedMessages()[type] : "";
    }

    /**
     * Prints originalHttpPayload, the raw body, rather than the display text, so logs show what
     * the server actually sent, including HTML. The label code refers to httpCode.
     */
    @Override
    public String toString() {
        // Because the raw body may be null, the output can contain the literal null between the
        // quotes.
        return "PCNetError{" +
                "type=" + type +
                ", code=" + httpCode +
                ", serverCode=" + serverCode +
                ", originalHTTPPayload='" + originalHttpPayload + '\'' +
                '}';
    }

    /**
     * Returns the resolved display text, which may differ from the body the server sent.
     * getOriginalHTTPPayload returns the latter.
     */
    public String getHTTPPayload() {
        return httpPayload;
    }

    /**
     * Returns the body exactly as passed to the three-argument constructor, or null for the
     * one-argument constructor.
     */
    public String getOriginalHTTPPayload() {
        return originalHttpPayload;
    }

    /**
     * Returns the code as given, whether or not a ServiceError has that value.
     */
    public int getServerCode() {
        return serverCode;
    }

    /**
     * Server codes, each paired with an HTTP status, whose constant names key the message maps.
     * Every value is unique, so the first match in byValue is the only match. The numbering has
     * gaps, such as 223 to 230, 260, 262, 266, 303 and 327 to 335, and byValue returns null for
     * all of them.
     */
    public enum ServiceError {
        // коды системных ошибок
        NORMAL(0, 200),
        /**
         * The two-argument form sets the HTTP status explicitly. Here value 100 pairs with 500,
         * while NORMAL pairs 0 with 200.
         */
        JAVA_INTERNAL_ERROR(100, 500),

        // Ошибки системы
        SYSTEM_PROPERTY_ERROR(200),
        SYSTEM_ID_IS_NULL(201),
        SYSTEM_ID_IS_WRONG(202),
        SYSTEM_NOT_FOUND(203),
        /**
         * The deleted states carry 410, and so do USER_IS_DELETED and TRANSACTION_IS_DELETED.
         * Constants written with one argument get 400 from the delegating constructor.
         */
        SYSTEM_IS_DELETED(204, 410),
        SYSTEM_NAME_IS_NULL(205),

        //Ошибки пользователя

        USER_ID_IS_NULL(206),
        USER_ID_PREF_IS_NULL(207),
        USER_NOT_FOUND(208),
        USER_IS_DELETED(209, 410),
        //Проверка ЭП
        DS_VERIFY_ERROR(210),
        DS_STRUCT_ERROR(211),
        STORE_TYPE_IS_WRONG(212),
        KEY_CONTAINER_ALIAS_IS_NULL(213),
        KEY_CONTAINER_NOT_EXISTS(214),
        TRANSACTION_DATA_UID_ERROR(215),
        TRANSACTION_DATA_ERROR(216),
        TRANSACTION_DATA_IS_NULL(217),
        REPORT_TPL_IS_NULL(218),
        REQUEST_ERROR(219),
        SYSTEM_ID_NOT_UNIQUE(220),
        REQUEST_SIGNATURE_NOT_VALID(221),
        SYSTEM_NOT_VALID(222),
        /**
         * Values jump here from 222 to 231. A server code in between finds no constant, and the
         * constructor falls back to the raw body.
         */
        TRANSACTION_IS_NULL(231),
        TRANSACTION_CHECKED(232),
        ERROR_PARSE_REGISTER_SYSTEM_INFO(233),
        INCORRECT_USER_TYPE(234),
        COLLECTION_IS_EMPTY(235),
        NO_RESULT(236),
        PIN_IS_EMPTY(237),
        FPRINT_IS_EMPTY(238),
        OTP_IS_NOT_VALID(239),
        VALID_DATE_EXPIRED(240),
        SYSTEM_TYPE_IS_WRONG(241),
        SPART_LENGTH_IS_WRONG(242),
        DATA_TYPE_IS_WRONG(243),
        /**
         * 401 is paired with INVALID_HMAC, WRONG_AUTH_CODE, CONFIRM_CODE_LENGTH_IS_WRONG,
         * HTTP_AUTH_CODE_INVALID and the two EXT_AUTH entries at 290 and 291.
         */
        INVALID_HMAC(244, 401),
        KEY_INFO_NOT_FOUND(245),
        WRONG_SYSTEM_TYPE(246),
        FPRINT_IS_NOT_EMPTY(247),
        WRONG_AUTH_CODE(248, 401),
        CONFIRM_TYPE_IS_NULL(249),
        STORE_TYPE_IS_NULL(250),
        DEVICE_TYPE_IS_NULL(251),
        TRANSACTION_DATA_TYPE_IS_NULL(252),
        USER_ID_PREF_TOO_LONG(253),
        CONFIRM_CODE_LENGTH_IS_WRONG(254, 401),
        CONFIRM_CODE_IS_NULL(255),
        TRANSACTION_ID_IS_NULL(256),
        STATUS_LIST_IS_EMPTY(257),
        DEVICE_ID_IS_NULL(258),
        DEVICE_TYPE_IS_INCORRECT(259),
        /**
         * 260 and 262 have no constant, so byValue skips from DEVICE_TYPE_IS_INCORRECT (259) to
         * this constant and then to INVALID_KDF (263).
         */
        INVALID_OTP(261),
        INVALID_KDF(263),
        PIN_LENGTH_IS_WRONG(264),
        PUSH_ID_IS_NULL(265),
        TRANSACTION_STATUS_INVALID(267),
        AUTH_CODE_IS_NULL(268),
        STATUS_LIST_IS_INCORRECT(269),
        DECLINE_REASON_IS_NULL(270),
        TRANSACTION_IS_NOT_UNIQUE(271),
        BILL_DATE_CORRUPTED(272),
        USER_BILL_DATE_CORRUPTED(273),
        TRANSACTION_IS_DELETED(274, 410),
        BILL_REQUEST_ALREADY_PROCESSED(275),
        PUBKEY_IS_EMPTY(276),
        PUBKEY_IS_NOT_EMPTY(277),
        SIGNATURE_IS_INVALID(278),
        SIGNATURE_IS_NULL(279),
        SIGNATURE_AND_CONFIRM_CODE_ARE_NULL(280),
        TRANSACTION_EXPIRED(281),
        JSON_SCHEME_NOT_SUPPORTED(282),
        JSON_REQUEST_INCORRECT(283),
        LICENSE_UPDATE_ERROR(284),
        LICENSE_EXPIRED(285),
        LICENSE_USER_COUNT_EXCEEDED(286),
        BILLING_TYPE_CORRUPTED(287),
        HTTP_AUTH_CODE_INVALID(288, 401),
        /**
         * NOT_SUPPORTED is the only constant paired with 404, and USER_IS_BLOCKED is the only one
         * paired with 423.
         */
        NOT_SUPPORTED(289, 404),
        EXT_AUTH_TEMPLATE_NOT_FOUND(290, 401),
        EXT_AUTH_FAILED(291, 401),
        EXT_AUTH_TYPE_NOT_SUPPORTED(292),
        EXT_AUTH_NEEDED(293),
        USER_IS_BLOCKED(294, 423),
        KEY_EXPIRED(295),
        LICENSE_NOT_FOUND(296),
        PUSH_NOT_FOUND(297),
        SCORING_SETTINGS_IS_NULL(298),
        AUTOSING_SIGNATURE_IS_INVALID(299),
        SERVER_SCORING_SETTINGS_INCORRECT(300),
        SCORING_FAILED(301),
        HIGH_SCORING_RISK_LEVEL(302),
        /**
         * There is no constant for 303, so byValue(303) returns null and formatMessage returns an
         * empty string.
         */
        AUTOSIGN_FAILED(304),
        AUTOSIGN_NOT_ALLOWED(305),
        ATTEMPT_ID_IS_NULL(306),
        FLEXIBLE_LICENSE_ERROR(307),
        UNSUPPORTED_BILLING_TYPE(308),
        LICENSE_ERROR(309),
        OPERATION_NOT_EXISTS(310),
        TRANSACTION_IS_NOT_IN_OPERATION(311),
        OPERATION_STATUS_INVALID(312),
        CREATE_OPERATION_ERROR(313),
        REMOTE_UPDATE_ERROR(314),
        REMOTE_UPDATE_ERROR_BLOCK(315),
        REMOTE_UPDATE_DISABLED(316),
        OPERATION_EXPIRED(317),
        DN_IS_NULL(318),
        CERT_REQUEST_PARAMS_IS_NULL(319),
        CERT_ISSUE_ERROR(320),
        NO_CERT_REQUEST(321),
        NO_CERT(322),
        NO_PKI_SETTINGS_DEFINED(323),
        CAN_NOT_USE_CERTIFICATE_CHAIN(324),
        CERT_STATUS_INVALID(325),
        /**
         * After 326 the values resume at 336, so codes 327 to 335 resolve to nothing.
         */
        CERT_REVOKE_ERROR(326),

        // Key revision errors
        KEY_INDEX_OBSOLETED(336),
        KEY_INDEX_WRONG(337),

        //Fingerprint validation
        DEVICE_FINGERPRINT_MISMATCH(338),

        //Request locks
        REQUEST_IS_LOCKED_BY_ANOTHER_REQUEST(339),

        //Activation flow
        KEY_NOT_ACTIVATED(340),
        ACTIVATION_ATTEMPTS_EXCEEDED(341),
        ACTIVATION_CODE_INCORRECT(342),

        //Password policy
        PASSWORD_ATTEMPTS_EXCEEDED(343),
        PASSWORD_INCORRECT(344),
        PASSWORD_NOT_SET(345),
        CREDENTIALS_NOT_INITIALIZED(346),

        /**
         * No message map has an entry for this name or for REQUEST_IS_LOCKED_BY_ANOTHER_REQUEST
         * (339). For 339 and 347, formatMessage returns an empty string and the constructor shows
         * the raw body instead.
         */
        GOST_IMIT_DOESNT_MATCH(347),
        /**
         * This semicolon ends the constant list. A new constant goes above it, and it gets a
         * formatted message only once each map has a put for its name.
         */
        ;

        /**
         * The server code that byValue compares against.
         */
        private final int value;
        /**
         * The HTTP status paired with the code, 400 unless given explicitly. This class only
         * exposes it through getHttpCode and never reads it itself.
         */
        private final int httpCode;

        /**
         * Delegates with 400, the HTTP status of every constant written with a single argument.
         */
        ServiceError(int value) {
            this(value, 400);
        }

        /**
         * Both fields are final, so a constant's pairing is fixed when the enum class initializes.
         */
        ServiceError(int value, int httpCode) {
            this.value = value;
            this.httpCode = httpCode;
        }

        /**
         * Scans values() linearly; that call returns a fresh copy of the constant array each time.
         * It returns the constant whose value matches, or null, which includes -1 and every gap.
         * Worked cases: 295 returns KEY_EXPIRED and 303 returns null.
         */
        public static ServiceError byValue(int value) {
            for (ServiceError error : ServiceError.values()) {
                if (error.value == value) {
                    return error;
                }
            }
            return null;
        }

        /**
         * Returns the paired HTTP status, for example 401 for INVALID_HMAC or 400 for
         * SYSTEM_NOT_FOUND.
         */
        public int getHttpCode() {
            return httpCode;
        }

        /**
         * Returns the numeric server code, the same number that byValue matches on.
         */
        public int getValue() {
            return value;
        }
    }
}
