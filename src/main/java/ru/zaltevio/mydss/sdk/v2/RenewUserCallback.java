package ru.zaltevio.mydss.sdk.v2;

import java.util.UUID;

import ru.zaltevio.mydss.sdk.v2.utils.DSSError;
import ru.zaltevio.mydss.sdk.v2.utils.DSSNetworkError;
import ru.zaltevio.mydss.sdk.v2.utils.DSSUserCallback;

/**
 * Обработчик результата повторной регистрации пользователя (Renew).
 * <p>Если имя ключа нового пользователя уже занято в хранилище, для сохранения генерируется случайное имя ключа.
 * Затем новый пользователь сохраняется через {@link DSSUsersManagerNonQual#store(DSSUser, String, String, DSSUserCallback)}.</p>
 */
class RenewUserCallback implements DSSUserCallback {

    /**
     * Основной callback из пользовательского кода
     */
    final DSSUserCallback callback;

    final String deviceName;

    /**
     * Имя нового ключа, предложенное пользователем.
     */
    final String keyName;

    /**
     * Пароль для сохранения нового пользователя
     */
    final String password;

    /**
     * Старый пользователь, для которого выполняется повторная регистрация
     */
    final DSSUser oldUser;

    RenewUserCallback(String newName, String password, DSSUser oldUser, String deviceName, DSSUserCallback callback) {
        this.keyName = newName;
        this.password = password;
        this.oldUser = oldUser;
        this.deviceName = deviceName;
        this.callback = callback;
    }

    @Override
    public void success(DSSUser user) {
        // The name is checked against all stored users; if it is taken, a random UUID is used so
        // the old user's record is not overwritten.
        user.keyName = keyName;
        String newName = keyName;
        DSSUser existing = DSSUsersManager.listStorage().stream().filter(u -> u.keyName.equals(user.keyName)).findFirst().orElse(null);
        if (existing != null) {
            newName = UUID.randomUUID().toString();
        }
        // The password-based store is used here, so no UI flow is started.
        DSSUsersManagerNonQual.store(user, newName, password, new StoreUserCallback(this, newName));
    }

    @Override
    public void error(DSSError error) {
        CallbackInvoker.finishWithError(callback, error);
    }

    @Override
    public void error(DSSNetworkError error) {
        CallbackInvoker.finishWithError(callback, error);
    }
}
