package ru.zaltevio.mydss.sdk.v2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Вспомогательная разметка для отображения регистрационного PIN-кода
 */
public final class __ui_layouts_DSSPINLayout extends LinearLayout {

    public __ui_layouts_DSSPINLayout(Context context) {
        super(context);
        initialize();
    }

    /**
     * Оформление точек
     */
    private Appearance.ButtonAppearance buttonAppearance;

    /**
     * Слушатель событий
     */
    private PinCompleteListener listener;

    /**
     * Представления для точек
     */
    private List dotViews;

    /**
     * Обновляет состояние точек
     */
    private void updateDots() {
        // A dot is shown as filled when its index is less than the PIN length. For example, a PIN
        // of "12" with 4 dots fills dots 0 and 1.
        for (int dotPosition = 0; dotPosition < dotViews.size(); dotPosition++) {
            // Цвета по умолчанию для пустой и заполненной точки
            int alphaDotFocused = R.color.dsssdk_color_grey_6;
            int alphaColor = R.color.dsssdk_color_green_2;
            // Если кастомные стили инициализированы
            if (buttonAppearance != null) {
                // Заменяем цвета заданными в оформлении
                if (buttonAppearance.backgroundColor != 0) {
                    alphaDotFocused = buttonAppearance.backgroundColor;
                }
                if (buttonAppearance.backgroundColorPressed != 0) {
                    alphaColor = buttonAppearance.backgroundColorPressed;
                }
            }

            ((AppCompatImageView) ((View) dotViews.get(dotPosition)).findViewById(R.id.dsssdk_icon_pin)).setColorFilter(ContextCompat.getColor(getContext(), dotPosition < pin.length() ? alphaColor : alphaDotFocused));
        }
    }

    /**
     * Добавляет новую цифру к PIN-коду и обновляет видимое состояние точки.
     *
     * @param n цифра, набираемая пользователем с клавиатуры
     */
    void appendDigit(int n) {
        // Extra digits beyond the dot count are ignored, so the PIN never gets longer than the
        // number of dots.
        if (pin.length() >= dotViews.size()) {
            return;
        }

        pin.append(n);
        updateDots();

        // The listener fires once, on the digit that fills the last dot.
        if (pin.length() >= dotViews.size()) {
            if (listener != null) {
                listener.onPinComplete(pin.toString());
            }
        }
    }

    /**
     * Модифицирует количество точек согласно заданному размеру.
     *
     * @param numberOfDots количество точек, которое должно отображаться
     */
    void addDots(int numberOfDots) {
        // Existing dots are removed first. The typed PIN is kept, so a PIN longer than the new dot
        // count shows all dots filled.
        clearDots();
        final LayoutMapper layoutMapper = MyDss.getLayoutsMapper();
        for (int i = 0; i < numberOfDots; ++i) {
            // Each dot is inflated separately and then attached via addView.
            View dotView = View.inflate(getContext(), layoutMapper.getCustomViews().getPinLayoutId(), null);

            boolean views_match = false;
            AppCompatImageView imageView = null;
            try {
                imageView = (AppCompatImageView) dotView.findViewById(R.id.dsssdk_icon_pin);
                views_match = true;
            } catch (ClassCastException e) {
                DssLog.error("__ui_layouts_DSSPINLayout", "Error custom mapping view", e);
            }
            // If the cast fails or the icon is missing, the dot is still added. updateDots will
            // then fail when it reaches that dot.
            if (imageView == null && views_match) {
                DssLog.error("__ui_layouts_DSSPINLayout", "Error custom mapping view: view not found");
            } else if (views_match && _MyDssCore.getAppearance() != null && !layoutMapper.isChanged()) {
                _MyDssCore.getAppearance().applyThemeForDot((AppCompatImageView) dotView.findViewById(R.id.dsssdk_icon_pin));
            }
            this.addView(dotView);
            this.dotViews.add(dotView);
        }

        updateDots();
    }

    /**
     * Удаляет последнюю цифру из PIN-кода и меняет состояние точки
     */
    void deleteDigit() {
        if (this.pin.length() == 0) {
            return;
        }

        pin.deleteCharAt(pin.length() - 1);
        updateDots();
    }

    /**
     * Очищает PIN-код, полученный ранее
     */
    void clearPin() {
        if (this.pin.length() == 0) {
            return;
        }

        // A fresh builder is used, so a string obtained earlier from getPin is unaffected.
        pin = new StringBuilder();
        updateDots();
    }

    /**
     * PIN-код, набираемый пользователем с клавиатуры.
     */
    private StringBuilder pin = new StringBuilder();

    /**
     * Геттер для получения PIN-кода, набираемого с клавиатуры
     *
     * @return строка с кодом
     */
    String getPin() {
        return pin.toString();
    }

    /**
     * Метод, позволяющий непосредственно задать PIN-код в коде
     *
     * @param fpCode PIN-код
     */
    void setPin(String fpCode) {
        // The value is not checked against the dot count and may contain any characters. A null
        // value appends "null".
        this.pin = new StringBuilder();
        this.pin.append(fpCode);
        updateDots();
    }

    /**
     * Удаляет все точки из представления
     */
    private void clearDots() {
        this.dotViews.clear();
        // removeAllViews also removes the view inflated in initialize.
        removeAllViews();
    }

    /**
     * Создаёт разметку для поля ввода PIN-кода с заданными аттрибутами.
     *
     * @param context контекст представления
     * @param attrs   аттрибуты, заданные в XML-файле
     */
    public __ui_layouts_DSSPINLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * Инициализирует разметку.
     */
    private void initialize() {
        this.buttonAppearance = _MyDssCore.getAppearance() == null ? null : _MyDssCore.getAppearance().buttons.pinDot;

        // One pin layout is inflated into this view but not tracked in dotViews. It is removed
        // only once addDots runs.
        View.inflate(getContext(), MyDss.getLayoutsMapper().getCustomViews().getPinLayoutId(), this);
        this.dotViews = new ArrayList();
    }

    /**
     * Создаёт разметку для поля ввода PIN-кода с заданными аттрибутами.
     *
     * @param context      контекст представления
     * @param attrs        аттрибуты, заданные в XML-файле
     * @param defStyleAttr ресурс стиля по умолчанию
     */
    public __ui_layouts_DSSPINLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    /**
     * Устанавливает слушатель событий.
     *
     * @param listener объект, который получит уведомления о срабатывании событий
     */
    void setListener(PinCompleteListener listener) {
        this.listener = listener;
    }

    /**
     * Слушатель завершения ввода PIN-кода.
     */
    interface PinCompleteListener {

        /**
         * Обработчик завершения набора кода пользователем. Срабатывает,
         * когда введено столько цифр, сколько отображается точек.
         *
         * @param pin введённый PIN-код
         */
        void onPinComplete(String pin);
    }
}
