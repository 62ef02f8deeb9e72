/*
 * Maps integer error codes to readable messages in the language of the JVM's default locale. The
 * constructor passes the code to the superclass, and getMessage later reads it back through the
 * inherited `type` field. getMessage uses that code as an index into one of three message tables,
 * chosen at call time from the default locale: Russian for ru/be/ua, Chinese for zh, and English
 * otherwise. Each constant's value is its position in every table, so the constants and all three
 * arrays must stay aligned entry for entry. toString reports only the numeric code and never
 * depends on the locale.
 */
package tech.brisavik.sdk.v5.utils;

import java.io.Serializable;
import java.util.Locale;

/***************************************************************************************
 * Класс, описывающий ошибки: хранит код ошибки и выдаёт её описание
 * на языке текущей локали
 ***************************************************************************************/
public class PCError extends PCAbstractError implements Serializable
{
    /**
     * Codes run without gaps from 0 to 39 and are used directly as array indices. A new code must
     * take the next number and get a message at that same position in each of the three tables, or
     * later lookups will return the wrong text.
     */
    public static final int PC_ERROR_OK = 0;
    public static final int PC_ERROR_KEY_DATE_EXPIRED = 1;
    public static final int PC_ERROR_ACTIVATION_CODE_EMPTY = 2;
    public static final int PC_ERROR_NAME_EMPTY = 3;
    public static final int PC_ERROR_PASS_EMPTY = 4;
    public static final int PC_ERROR_PASS_INCORRECT = 5;
    public static final int PC_ERROR_KEY_SAVE_FAILED = 6;
    public static final int PC_ERROR_GENERAL = 7;
    public static final int PC_ERROR_NAME_EXISTS = 8;
    /**
     * Code 9 still has its own message in slot 9 of every table ("Minimum password length is 6
     * symbols" in English). Removing that entry would shift every later message down by one.
     */
    @Deprecated
    public static final int PC_ERROR_KEY_PASS_LENGTH_INVALID = 9;
    public static final int PC_ERROR_MAX_RECORDS_COUNT_EXCEEDED = 10;
    public static final int PC_ERROR_PCUSER_NOT_FOUND = 11;
    public static final int PC_ERROR_ACTIVATION_CODE_INCORRECT = 12;
    public static final int PC_ERROR_USER_NOT_READY_TO_SIGN = 13;
    public static final int PC_ERROR_KEYPAIR_EXISTS = 14;// Key pair already exists
    public static final int PC_ERROR_OPERATION_NOT_SUPPORTED = 15;
    public static final int PC_ERROR_HARDWARE_DECRYPTION = 16;
    public static final int PC_ERROR_PASS_POLICY_MISMATCH = 17;
    public static final int PC_ERROR_EXT_AUTH_NOT_FOUND = 18;// Extended authentication data required
    public static final int PC_ERROR_TRANSACTION_DATA_IS_NULL = 19;// Transaction data is null
    public static final int PC_ERROR_ACTIVATION_REQUIRED = 20;// Activation code required
    public static final int PC_ERROR_SCORING_INIT_ERROR = 21;// Scoring initialization error
    public static final int PC_ERROR_SCORING_DISABLED = 22;// Scoring disabled in user's settings
    public static final int PC_ERROR_AUTOSIGN_DISABLED = 23;// Autosign disabled in settings, or there is getScoringSettings error
    public static final int PC_ERROR_SCORING_NOT_INITIALIZED = 24;// Scoring has not been started
    public static final int PC_ERROR_SCORING_UNAVAILABLE = 25;// Scoring unavailable
    public static final int PC_ERROR_UNKNOWN_SYSTEM_ID = 26;// There is no any key related to given system
    public static final int PC_ERROR_QR_CODE_EXPIRED = 27;// QR-code has already expired
    public static final int PC_ERROR_INVALID_QR = 28;// Invalid QR code
    public static final int PC_ERROR_NO_VALID_TRANSACTION_TO_LOGIN = 29;// No valid transaction is found for the QR code
    public static final int PC_ERROR_WRONG_USER_TO_LOGIN = 30;// Wrong user to log in
    public static final int PC_ERROR_TRANSACTION_BINARY_DATA_UNAVAILABLE = 31;// Transaction binary data is unavailable
    public static final int PC_ERROR_TRANSACTION_BINARY_DATA_IS_REQUIRED = 32;// Transaction's binary data is required
    public static final int PC_ERROR_BACKUP_DATA_CORRUPTED = 33;
    public static final int PC_ERROR_REMOTE_UPDATE_DISABLED = 34;
    public static final int PC_ERROR_ALIEN_TRANSACTION_IN_OPERATION = 35; // An attempt to process the transaction which does not belong to the operation
    public static final int PC_ERROR_MISS_TRANSACTIONS_TO_PROCESS = 36; // No any transactions passed to be processed
    public static final int PC_ERROR_INVALID_METHOD_USAGE = 37; // The method is used inappropriately. Check the method params
    public static final int PC_ERROR_MISSING_CMS_AUTHENTICATED_ATTRIBUTES = 38; // The transaction is supposed to be signed with CMS, but authenticated attributes are not set or empty
    /**
     * This is the highest code, so each table must hold exactly 40 entries, indices 0 through 39.
     */
    public static final int PC_ERROR_ACCESSING_KEY = 39;


    /**
     * Any int is accepted without a range check. A code outside 0..39 still builds an object, but
     * getMessage returns an empty string for it.
     */
    public PCError(int type)
    {
        super(type);
    }

    /**
     * Only the language part of the default locale is compared, so every locale with language zh
     * matches, whatever its country. The locale is read on every call, so a change to the default
     * locale takes effect on the next message lookup.
     */
    protected static boolean isChinese() {
        return Locale.getDefault().getLanguage().equalsIgnoreCase("zh");
    }

    /**
     * Matches when the default language is any of the three strings listed, ignoring case.
     * getLocalizedMessages checks this before isChinese, but the two tests cannot both be true
     * because a locale has only one language.
     */
    protected static boolean isEasternSlavicLocale() {
        String lang = Locale.getDefault().getLanguage();
        return (lang.equalsIgnoreCase("ru") || lang.equalsIgnoreCase("be") || lang.equalsIgnoreCase("ua"));
    }

    /**
     * Builds a new array on every call rather than caching one, so the table always follows the
     * current default locale. Tables are tried in a fixed order: Eastern Slavic, then Chinese,
     * then English as the fallback. For example, a de_DE default matches neither test and gets the
     * English table.
     */
    protected String[] getLocalizedMessages () {
        if (isEasternSlavicLocale()) {
            // Russian table; position N is the text for code N, from "Успешно" at 0 to the
            // key-access message at 39.
            return new String[] {
                    "Успешно",
                    "Срок действия ключа истёк. Его использование невозможно",
                    "Код активации не задан",
                    "Имя не задано",
                    "Пароль пустой",
                    "Введенный пароль неверный",
                    "Произошла ошибка при записи в хранилище",
                    "Произошла неизвестная ошибка",
                    "Такое имя уже существует",
                    "Минимальная длина пароля - 6 символов",
                    "Максимальное количество записей - 64",
                    "Пользователь не найден",
                    "Код активации неверный",
                    "Требуется ввод пароля",
                    "Ключевая пара уже существует",
                    "Операция не поддерживается",
                    "Ошибка извлечения ключа из аппаратного хранилища, ключ больше недоступен. " +
                            "Необходимо удалить ключ и внести его заново. Если ошибка будет повторяться, " +
                            "свяжитесь с поставщиком приложения",
                    "Пароль не соответствует требованиям к сложности паролей",
                    "Отсутствуют данные для дополнительной аутентификации",
                    "Отсутствуют данные транзакции",
                    "Требуется предъявить код активации",
                    "Ошибка инициализации скоринга",
                    "Скоринг отключен настройками пользователя",
                    "Возможность автоподписи недоступна настройками пользователя или транзакции," +
                            " либо произошла ошибка скоринга",
                    "Скоринг не запущен",
                    "Скоринг недоступен",
                    "Нет ключей, зарегистрированных для данной прикладной системы",
                    "Время жизни QR-кода истекло",
                    "Отсканированный QR-код имеет неверный формат",
                    "Невозможно выполнить процедуру входа. Возможно, QR-код устарел и больше не может быть использован",
                    "Выбранный для входа в прикладную систему ключ не зарегистрирован в данной системе",
                    "Для данной транзакции нет двоичных данных",
                    "Для обработки транзакции необходимо загрузить двоичные данные",
                    "Данные для восстановления пользователя повреждены или имеют неверный формат",
                    "Удалённое восстановление не доступно для данного пользователя",
                    "Попытка обработать транзакцию, которая не входит в операцию",
                    "Не указаны транзакции для обработки",
                    "Метод использован неправильно. Перепроверьте параметры вызова метода",
                    "Транзакция предусматривает подписание с использованием CMS, однако свойство Authenticated Attributes не задано или пустое",
                    "Не удалось получить доступ к ключевой информации"
            };
        }

        if (isChinese()) {
            // Chinese table, in the same order and with the same length as the other two.
            return new String[] {
                    "成功",
                    "密钥的有效期已过无法再使用",
                    "激活码为空",
                    "用户名为空",
                    "密码为空",
                    "密码错误",
                    "未知原因未保存记录",
                    "未知错误",
                    "这样的名字已经存在",
                    "密码最小长度为6个字符",
                    "密钥最大数为64",
                    "用户未找到",
                    "激活码错误",
                    "需要密码",
                    "密钥对已存在",
                    "不支持该操作",
                    "从硬件存储中提取密钥时出错，密钥不再可用。 取出钥匙并重新插入。 如果错误重复出现，请联系应用程序提供商",
                    "密码不符合密码政策",
                    "需要扩展身份验证数据",
                    "交易数据为空",
                    "需要激活码",
                    "评分初始化错误",
                    "在用户的设置中禁用评分",
                    "在用户或交易的设置中禁用自动签名，或者存在评分设置错误",
                    "评分尚未开始",
                    "无法评分",
                    "没有任何与给定系统相关的密钥",
                    "二维码已过期",
                    "扫描的二维码格式无效",
                    "无法进行登录。二维码可能已过期，必须更新",
                    "选择登录的密钥不属于目标系统",
                    "此交易没有二进制数据",
                    "处理交易前必须下载二进制数据",
                    "备份数据已损坏或以错误格式传递",
                    "此用户无法进行远程更新",
                    "尝试处理不属于操作的交易",
                    "没有任何交易通过处理",
                    "该方法使用不当。 检查方法参数",
                    "交易应该是用 CMS 签名的，但验证的属性没有设置或为空",
                    "无法访问密钥"
            };
        }

        // English fallback, used for every language not matched above. It also shows most plainly
        // what each index means.
        return new String[] {
                "Success",
                "The validity period of key has expired. It cannot be used any longer",
                "Activation code is empty",
                "The name is empty",
                "The password is empty",
                "Wrong password",
                "The record was not saved by unknown reason",
                "Unknown error",
                "Such name already exists",
                "Minimum password length is 6 symbols",
                "Maximum number of keys is 64",
                "User not found",
                "Activation code is wrong",
                "Password is required",
                "The key pair already exists",
                "Operation is not supported",
                "Error in key extraction from the hardware storage, the key is not available anymore. Remove the key and insert it again. If the error repeats, contact the application provider",
                "Password does not meet passwords policy",
                "Extended authentication data required",
                "Transaction data is empty",
                "Activation code required",
                "Scoring initialization error",
                "Scoring disabled in user's settings",
                "Autosign disabled in user's or transaction's settings, or there is getScoringSettings error",
                "Scoring has not been started",
                "Scoring unavailable",
                "There is no any key related to given system",
                "QR-code has already expired",
                "Scanned QR-code has invalid format",
                "Can't perform logging in. The QR-code has probably expired and must be renewed",
                "The key selected to log in does not belong to the target system",
                "There is no binary data for this transaction",
                "Binary data must be downloaded before processing transaction",
                "Backup data has been corrupted or passed in incorrect format",
                "The remote update is not available for this user",
                "An attempt to process the transaction which does not belong to the operation",
                "No any transactions passed to be processed",
                "The method is used inappropriately. Check the method params",
                "The transaction is supposed to be signed with CMS, but authenticated attributes are not set or empty",
                "The key could not be accessed"
        };
    }

    /**
     * Returns the text for the stored code in the language of the current default locale. For
     * example, with code 5 and an English default locale, the bounds check passes and the result
     * is "Wrong password".
     */
    @Override
    public String getMessage() {

        // An empty string, not null, is the result for codes outside the table, such as -1 or 40.
        // Callers always get a non-null value.
        String result = "";
        // The bound comes from the length of the table just built. All three tables have 40
        // entries, so the valid range is 0..39 whichever language is chosen.
        if (type >= 0 && type < getLocalizedMessages().length)
        {
            // getLocalizedMessages is called a second time here, so a fresh array is built again
            // before the element is read. Because all tables have the same length, the index
            // checked above is in range for this array too.
            result = getLocalizedMessages()[type];
        }

        return result;
    }

    /**
     * Deliberately leaves out the localized text, so log output stays the same across locales.
     */
    @Override
    public String toString() {

        // Produces a fixed form such as PCError{type=5}, with the raw code and nothing else. A
        // code with no message, such as 40, still prints, as PCError{type=40}.
        String str = "PCError{" +
                "type=" + type +
                '}';
        return str;
    }
}
