package ru.zaltevio.mydss.sdk.v2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.AnimRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import ru.zaltevio.mydss.sdk.v2.utils.DSSError;
import ru.zaltevio.mydss.sdk.v2.utils.DSSFragmentOnFocusListenable;

/**
 * Родительский класс для всех фрагментов SDK.
 * Оборачивается в родительскую Активность DssActivity или её наследников.
 *
 */
abstract class __ui_fragments_DSSFragment extends Fragment implements DSSFragmentOnFocusListenable {
    /**
     * rootView is set in onViewCreated. Subclass hooks may use it only from mapViews onward.
     */
    protected View rootView;
    protected LayoutMapper layoutMapper = MyDss.getLayoutsMapper();
    protected BaseDssViewModel viewModel;

    private BiometricPrompt biometricPrompt;
    /**
     * Set once the biometric prompt reports a result. It is never reset, so a second prompt from
     * this fragment starts with it already true.
     */
    private Boolean authenticationEnded = false;

    protected interface FingerprintCallback {
        void onCancelled(int errorCode);

        void onSuccess(BiometricPrompt.CryptoObject crypto);

        void onError(String error);
    }

    public __ui_fragments_DSSFragment() {
        DssLog.verbose("DSSFragment", " -- " + this.getClass().getSimpleName() + "()");
    }

    /**
     * Функция проверяет, что View не является null.
     *
     * @param views Поля, которые ожидается, что уже будут сопоставлены стандартным образом(default mapping).
     * @return DSSError с кодом 0, если все отображения не являются null, иначе DSSError с кодом 42.
     */
    protected DSSError checkMappingAllSdkViews(@NonNull View... views) {
        for (View view : views) {
            if (view == null) {
                DssLog.error("DSSFragment", "Error custom mapping view: view not found");
                return new DSSError(DSSError.DSS_ERROR_UI_CUSTOM_VIEW_NOT_FOUND);
            }
            DssLog.debug("DSSFragment", "Mapping view ok: " + getResources().getResourceName(view.getId()));
        }
        return new DSSError(DSSError.DSS_ERROR_OK);
    }

    /**
     * Функция, возвращающая анимацию входа экрана.
     *
     * @return Ресурс анимации входа.
     */
    @AnimRes
    protected int getEnterAnimation() {
        return R.anim.nothing;
    }

    /**
     * Функция, возвращающая анимацию выхода экрана.
     *
     * @return Ресурс анимации выхода.
     */
    @AnimRes
    protected int getExitAnimation() {
        return R.anim.nothing;
    }

    /**
     * Функция для получения активности-хоста фрагмента.
     *
     * @return Активность-хост либо null, если активность не является
     * {@code DssActivity}
     */
    public DssActivity getHostActivity() {
        try {
            // The cast fails only on an Activity that is not a DssActivity. A fragment that is not
            // attached returns null without an exception.
            return (DssActivity) getActivity();
        } catch (ClassCastException e) {
            DssLog.error("DSSFragment", "Caught exception casting Activity to __ui_activities_DSSActivity<?, VIEW_MODEL>", e);
            return null;
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        DssLog.verbose("DSSFragment", " -- onAttach()");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DssLog.verbose("DSSFragment", " -- onCreate()");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        DssLog.verbose("DSSFragment", " -- onCreateView()");
        return getRootView(inflater, container);
    }

    @Override
    public void onDestroy() {
        DssLog.verbose("DSSFragment", " -- onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        DssLog.verbose("DSSFragment", " -- onDestroyView()");
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        DssLog.verbose("DSSFragment", " -- onDetach()");
        super.onDetach();
    }

    @Override
    public void onPause() {
        DssLog.verbose("DSSFragment", " -- onPause()");
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        DssLog.verbose("DSSFragment", " -- onResume()");
    }

    @Override
    public void onStart() {
        super.onStart();
        DssLog.verbose("DSSFragment", " -- onStart()");
        // Without the session coordinator the SDK screens cannot run, so the host activity is
        // finished.
        if (SessionCoordinator.instance == null) {
            DssLog.error("DSSFragment", "__ui_Coordinator instance is lost");
            requireActivity().finish();
        }
    }

    @Override
    public void onStop() {
        DssLog.verbose("DSSFragment", " -- onStop()");
        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        DssLog.verbose("DSSFragment", " -- onViewCreated()");
        this.rootView = view;
        view.setClickable(true);
        rootView.setFocusable(true);
        // The view model is scoped to the activity, so all fragments of one host share the same
        // instance. This fails if the host is not a DssActivity.
        viewModel = (BaseDssViewModel) new ViewModelProvider(requireActivity())
                .get(getHostActivity().getViewModelClass());

        // Order matters: views are mapped first, then reset to defaults, then initialized, then
        // themed. A mapping error skips all of that and closes the flow with the error.
        DSSError error = mapViews(); //кастомный маппинг вьюшек
        //базовое отображение при загрузке фрагмента
        if (error.getType() == 0) {
            resetSdkViewsToDefaultParams();
            initializeViews();

            Appearance appearance = _MyDssCore.getAppearance();
            // The default theme is applied only when the layouts have not been replaced. Custom
            // layouts keep their own styling.
            if (appearance != null && !layoutMapper.isChanged()) {
                appearance.applyTheme(rootView, appearance.views.background);
                setAppearance(appearance);
            }
        } else {
            viewModel.closeWithError(error);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Regaining focus while a prompt exists and has no result means the dialog was dismissed
        // before it appeared. Cancelling ends that hung authentication.
        if (hasFocus && biometricPrompt != null && !authenticationEnded) { // Может произойти пропуск окна биометрии после отмены диалога отпечатка в момент его появления.
            DssLog.warning("DSSFragment", "User had cancelled fingerprint dialog before it was shown");
            biometricPrompt.cancelAuthentication();
        }
    }

    /**
     * Функция отвечает за запрос отпечатка.
     *
     * @param title       заголовок.
     * @param description описание.
     * @param negative    текст отмены.
     * @param promptInfo  используемая криптографическая операция.
     * @param callback    колбэки результата запроса.
     */
    protected void requireFingerprint(String title, String description, String negative, BiometricPrompt.CryptoObject promptInfo, FingerprintCallback callback) {
        // Without usable biometrics the callback receives an error and no prompt is created.
        if (!CryptoHelper2.getInstance().isFingerprintAvailable()) {
            callback.onError(getString(R.string.dsssdk_error_fingerprint_not_supported));
            return;
        }

        BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setDescription(description)
                .setNegativeButtonText(negative)
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .build();

        biometricPrompt = new BiometricPrompt(this,
                ContextCompat.getMainExecutor(getHostActivity()),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                        authenticationEnded = true;
                        DssLog.warning("DSSFragment", "Biometric auth came to error: code = " + errorCode + "; error = " + errString);
                        // Negative button, user cancel and system cancel are all reported as a
                        // cancellation. Any other code is reported as an error.
                        if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON ||
                                errorCode == BiometricPrompt.ERROR_USER_CANCELED ||
                                errorCode == BiometricPrompt.ERROR_CANCELED) {
                            DssLog.info("DSSFragment", "User cancelled submitting fingerprint");
                            callback.onCancelled(errorCode);
                        } else {
                            callback.onError(errString.toString());
                        }
                    }

                    @Override
                    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                        authenticationEnded = true;
                        // A success without a CryptoObject is turned into an error, because the
                        // caller needs the unlocked crypto operation.
                        if (result.getCryptoObject() == null) {
                            callback.onError(getString(R.string.dsssdk_error_fingerprint_no_crypto_object));
                        } else {
                            callback.onSuccess(result.getCryptoObject());
                        }
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        DssLog.warning("DSSFragment", "Authentication with provided fingerprint failed");
                    }
                });
        biometricPrompt.authenticate(info, promptInfo);
    }

    /**
     * Функция показывает пользователю диалог с предложением
     * использовать биометрические учетные данные.
     */
    protected void suggestUsingFingerprint(@NonNull BiometricPrompt.CryptoObject object, @NonNull FingerprintCallback callback) {
        requireFingerprint(getString(R.string.dsssdk_title_use_fingerprint),
                getString(R.string.dsssdk_message_use_fingerprint),
                getString(R.string.dsssdk_action_no_thanks),
                object,
                callback);
    }

    /**
     * Функция, создающая root view фрагмента.
     *
     * @return root view.
     */
    protected abstract View getRootView(LayoutInflater inflater, @Nullable ViewGroup container);

    protected BaseDssViewModel getViewModel() {
        return viewModel;
    }

    /**
     * Функция, вызываемая после выполнения mapViews.
     */
    protected abstract void initializeViews();

    /**
     * Функция, выполняющая mapping-разметку фрагмента
     * <br/>Стандартный код:
     * <pre>{@code
     * myView = rootView.findViewById(R.id.dsssdk_id_view);
     * }</pre>
     *
     * @return {@code DSSError} с кодом 0,
     * если все вьюшки не {@code NULL};
     * {@code DSSError} с кодом 41,
     * если вернулся результат приведения к неверному типу;
     * {@code DSSError} с кодом 42,
     * если какая-то вьюшка равна {@code NULL}
     */
    protected abstract DSSError mapViews();

    /**
     * Функция сброса вьюшек к стандартному состоянию.
     */
    protected abstract void resetSdkViewsToDefaultParams();

    /**
     * Функция, в которой нужно применять кастомное оформление вьюшек с помощью
     * {@code appearance.applyTheme(...)}.
     * <br/><br/><i>Подробнее:
     * {@link Appearance}
     * </i>
     *
     * @param appearance настройки оформления
     */
    protected abstract void setAppearance(@NonNull Appearance appearance);
}
