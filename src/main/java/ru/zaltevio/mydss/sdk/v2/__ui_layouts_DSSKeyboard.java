package ru.zaltevio.mydss.sdk.v2;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Представление для клавиатуры
 */
public final class __ui_layouts_DSSKeyboard extends ConstraintLayout {

    static {
        // This is enabled in the static initializer so that vector drawables from resources work
        // on older API levels before any keyboard is inflated.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Представления для цифр
     */
    private List<TextView> digitViews;
    /**
     * Представление для кнопки удаления
     */
    private ImageView deleteButton;
    /**
     * Представление для кнопки fingerprint
     */
    private ImageView fingerprintButton;
    /**
     * Размер представлений по ширине
     */
    private int itemWidth;
    /**
     * Размер представлений по высоте
     */
    private int itemHeight;

    /**
     * Создаёт новую клавиатуру.
     *
     * @param context контекст представления
     */
    public __ui_layouts_DSSKeyboard(Context context) {
        super(context);
        // This constructor does not read attributes. itemWidth and itemHeight are set to -1, so
        // bindViews keeps the layout's own sizes.
        itemWidth = -1;
        itemHeight = -1;
        bindViews();
    }

    /**
     * Скрывает кнопку с отпечатком пальца
     */
    protected void hideFingerprintButton() {
        // INVISIBLE keeps the button's slot in the layout, so the other keys do not shift.
        fingerprintButton.setVisibility(INVISIBLE);
        fingerprintButton.setEnabled(false);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // This assumes bindViews succeeded. If mapping failed, digitViews or the buttons may be
        // null and this throws NullPointerException.
        for (int i = 0; i < digitViews.size(); ++i) {
            digitViews.get(i).setEnabled(enabled);
        }
        fingerprintButton.setEnabled(enabled);
        deleteButton.setEnabled(enabled);
    }

    /**
     * Устанавливает слушатель событий.
     *
     * @param listener объект, который получит уведомления о срабатывании событий
     */
    protected void setListener(KeyboardListener listener) {
        // A null listener is ignored, and previously set click handlers are kept.
        if (listener == null) {
            return;
        }

        for (int i = 0; i < digitViews.size(); ++i) {
            // The list index is the digit itself, because the views are added in order 0 to 9.
            final int index = i;
            digitViews.get(i).setOnClickListener(digitView -> listener.onNumericButtonClicked(index));
        }
        fingerprintButton.setOnClickListener(button -> listener.onFingerprintButtonClicked());
        deleteButton.setOnClickListener(button -> listener.onDeleteButtonClicked());
    }

    /**
     * Отображает кнопку с отпечатком пальца
     */
    protected void showFingerprintButton() {
        fingerprintButton.setVisibility(VISIBLE);
        fingerprintButton.setEnabled(true);
    }

    /**
     * Создаёт новую клавиатуру.
     *
     * @param context контекст представления
     * @param attrs   аттрибуты, заданные в XML-файле
     */
    public __ui_layouts_DSSKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The attributes must be read before bindViews, which applies the sizes.
        readStyleAttributes(attrs);
        bindViews();
    }

    /**
     * Связывает дочерние представления с исходным кодом
     */
    private void bindViews() {
        LayoutMapper layoutsMapper = MyDss.getLayoutsMapper();
        // The keyboard layout is inflated into this view itself, so rootView is this layout.
        View rootView = View.inflate(getContext(), layoutsMapper.getCustomViews().getKeyboardLayoutId(), this);

        try {
            // Insertion order defines the digit reported by each key: index 0 is digit 0, and so
            // on.
            digitViews = new ArrayList<>(10);
            digitViews.add(rootView.findViewById(R.id.dsssdk_label_keyboard_digit_0));
            digitViews.add(rootView.findViewById(R.id.dsssdk_label_keyboard_digit_1));
            digitViews.add(rootView.findViewById(R.id.dsssdk_label_keyboard_digit_2));
            digitViews.add(rootView.findViewById(R.id.dsssdk_label_keyboard_digit_3));
            digitViews.add(rootView.findViewById(R.id.dsssdk_label_keyboard_digit_4));
            digitViews.add(rootView.findViewById(R.id.dsssdk_label_keyboard_digit_5));
            digitViews.add(rootView.findViewById(R.id.dsssdk_label_keyboard_digit_6));
            digitViews.add(rootView.findViewById(R.id.dsssdk_label_keyboard_digit_7));
            digitViews.add(rootView.findViewById(R.id.dsssdk_label_keyboard_digit_8));
            digitViews.add(rootView.findViewById(R.id.dsssdk_label_keyboard_digit_9));
            fingerprintButton = rootView.findViewById(R.id.dsssdk_image_keyboard_fingerprint);
            deleteButton = rootView.findViewById(R.id.dsssdk_image_keyboard_delete);
        } catch (ClassCastException e) {
            // On a mapping failure the partially filled list is kept, and no sizing or theming is
            // applied.
            DssLog.error("__ui_layouts_DSSKeyboard", "Error custom mapping view", e);
            return;
        }

        // Проверяем - найдены ли все контролы
        boolean views_match = true;
        for (TextView digitView : digitViews) {
            if (digitView == null) {
               views_match = false;
               break;
            }
        }
        if (fingerprintButton == null || deleteButton == null || !views_match) {
            DssLog.error("__ui_layouts_DSSKeyboard", "Error custom mapping view: view not found");
            return;
        }

        // -1 means the attribute was not set, and the layout's own size is kept. Any other value,
        // including 0, overrides the width.
        if (itemWidth != -1) {
            for (TextView digitView : digitViews) {
                digitView.getLayoutParams().width = itemWidth;
            }
            fingerprintButton.getLayoutParams().width = itemWidth;
            deleteButton.getLayoutParams().width = itemWidth;
        }
        if (itemHeight != -1) {
            for (TextView digitView : digitViews) {
                digitView.getLayoutParams().height = itemHeight;
            }
            fingerprintButton.getLayoutParams().height = itemHeight;
            deleteButton.getLayoutParams().height = itemHeight;
        }

        // Применяем стили оформления, если разметка не переопределена
        Appearance appearance = _MyDssCore.getAppearance();
        // Theming is skipped when the integrator has replaced the layout, so custom styles are not
        // overwritten.
        if (appearance != null && !layoutsMapper.isChanged()) {
            for (TextView digitView : digitViews) {
                appearance.applyTheme(digitView, appearance.buttons.keyboardKey);
            }
            // The keyboardKey button style and then the image style are both applied to the same
            // two buttons. The image theme is applied last.
            appearance.applyTheme(fingerprintButton, appearance.buttons.keyboardKey);
            appearance.applyTheme(deleteButton, appearance.buttons.keyboardKey);
            appearance.applyTheme(fingerprintButton, appearance.images.keyboardFingerprint);
            appearance.applyTheme(deleteButton, appearance.images.keyboardDelete);
        }

        // A re-layout is needed because the layout params were changed in place.
        requestLayout();
    }

    /**
     * Создаёт новую клавиатуру.
     *
     * @param context      контекст представления
     * @param attrs        аттрибуты, заданные в XML-файле
     * @param defStyleAttr ресурс стиля по умолчанию
     */
    public __ui_layouts_DSSKeyboard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readStyleAttributes(attrs);
        bindViews();
    }

    /**
     * Инициализация из набора аттрибутов, заданных в XML-файле
     *
     * @param attrs аттрибуты
     */
    private void readStyleAttributes(AttributeSet attrs) {
        Context context = getContext();
        // With no default style, only the values given in XML or the theme apply. recycle in the
        // finally block returns the array even if reading fails.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.dsssdk_keyboard, 0, 0);

        try {
            // getLayoutDimension also accepts match_parent (-1) and wrap_content (-2).
            // match_parent is indistinguishable from "not set".
            itemWidth = a.getLayoutDimension(R.styleable.dsssdk_keyboard_dsssdk_keyboard_item_width, -1);
            itemHeight = a.getLayoutDimension(R.styleable.dsssdk_keyboard_dsssdk_keyboard_item_height, -1);
        } finally {
            a.recycle();
        }
    }


    /**
     * Слушатель событий клавиатуры.
     */
    protected interface KeyboardListener {

        /**
         * Обработчик нажатия на цифровые кнопки.
         *
         * @param n цифра, нажатая на клавиатуре
         */
        void onNumericButtonClicked(int n);

        /**
         * Обработчик нажатия на кнопку с отпечатком пальца.
         */
        void onFingerprintButtonClicked();

        /**
         * Обработчик нажатия на кнопку удаления.
         */
        void onDeleteButtonClicked();
    }
}
