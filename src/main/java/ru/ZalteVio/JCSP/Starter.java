package ru.ZalteVio.JCSP;

import java.security.ProviderException;

import ru.ZalteVio.JCP.pref.JCPRes;
import ru.ZalteVio.JCSP.tools.SelfTester_JavaCSP;

/**
 * Стартер JavaCSP. Управляет ресурсами и операциями проверки модулей.
 */
public final class Starter {

    /**
     * Сообщение о запуске.
     */
    private static final String BEGIN_MSG =
        "Loading Java CSP ";

    /**
     * Сообщение о завершении загрузки.
     */
    private static final String OK_MSG =
        "Java CSP has been loaded.";

    /**
     * Сообщение об ошибке загрузки.
     */
    private static final String ERROR_MSG =
        "ERROR occurred during loading Java CSP";

    /**
     * Constructor for Starter
     */
    private Starter() {

        JCSPLogger.info(BEGIN_MSG
            + JCSP.getProductVersion() + "." + JCSP.getProductBuild());

        // Self-test runs before resources load; any failure aborts construction, so the holder
        // class fails to initialize and later check calls get NoClassDefFoundError instead of a
        // usable instance.
        try {
            // Самотестирование провайдера.
            SelfTester_JavaCSP.check();

            // Загрузка и проверка ресурсов.
            JCPRes.load();

        } catch (Throwable e) {
            JCSPLogger.fatal(ERROR_MSG, e);
            // Rewrap as ProviderException so JCA callers get one unchecked type; initCause keeps
            // the original stack, including Errors caught by Throwable.
            final ProviderException ex = new ProviderException(e.getMessage());
            ex.initCause(e);
            throw ex;
        }

        JCSPLogger.info(OK_MSG);

    }

    //------------------------------------------------------------------------
    //   Обёрнутые методы проверки класса
    //------------------------------------------------------------------------

    /**
     * Проверяет класс (выполняется для каждого вызова).
     *
     * @param cls класс
     * @throws ProviderException в случае ошибки проверки.
     */
    public static void check(final Class cls)
        throws ProviderException {
        // The first call triggers the one-time self-test and resource load; every call still
        // checks the given class.
        getInstance().checkInternal(cls);
    }

    private void checkInternal(final Class cls) throws ProviderException {
        SelfTester_JavaCSP.checkClass(cls);
    }

    //------------------------------------------------------------------------

    /**
     * Получение реализации стартера.
     *
     * @return Starter
     */
    private static Starter getInstance() {
        // The holder class initializes only on first access, and the JVM class-init lock makes
        // construction run once without explicit synchronization.
        return InstanceHolder.instance;
    }

    // Ленивая потокобезопасная инициализация синглтона через класс-держатель.
    private static class InstanceHolder {

        /**
         * Инстанс.
         */
        private static final Starter instance =
            new Starter();

    }


}
