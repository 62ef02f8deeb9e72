/*
 * Base activity for the SDK screens: onCreate checks for a live SessionCoordinator, lets the
 * subclass set up, themes the system bars, then fetches the view model named by getViewModelClass
 * and initializes it if needed. It then observes the view model's state and message LiveData:
 * states -1, -2 and -3 close the activity or show and hide the loader dialog, and every other
 * state hides the loader and goes to onViewModelStateReceived. Fragments are put into containers
 * tagged with the hex container id, while the loader and message dialogs are looked up by fixed
 * tags so a second request is ignored while one is found. Back and the loader dialog's cancel or
 * dismiss both interrupt the view model.
 */
package ru.zaltevio.mydss.sdk.v2;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import java.util.Set;

import ru.zaltevio.mydss.sdk.v2.utils.DSSError;

abstract class DssActivity extends AppCompatActivity
{
    /**
     * Set in onCreate and kept across configuration changes by ViewModelProvider;
     * LoaderDialogListener reads it directly, and it stays null if onCreate finishes early.
     */
    protected BaseDssViewModel viewModel;
    /**
     * Cached in onCreate; every fragment and dialog helper below uses it, so none of them may run
     * before that point.
     */
    protected FragmentManager fragmentManager;

    /**
     * Bar colors are resource ids from _MyDssCore's Appearance; a value of 0 leaves that bar
     * untouched, and any exception is only logged so theming never stops onCreate.
     */
    private void applySystemBarColors()
    {
        try {
            Window window = getWindow();
            Appearance appearance = _MyDssCore.getAppearance();

            if (appearance != null) {
                if (appearance.baseAppearance.navigationBarColor != 0) {
                    window.setNavigationBarColor(
                            ResourcesCompat.getColor(
                                    getResources(),
                                    appearance.baseAppearance.navigationBarColor,
                                    null));

                    // From API 30 the insets controller is used; the mask limits the change to the
                    // light-navigation bit, so passing 0 clears it without touching other
                    // appearance bits.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        window.getInsetsController().setSystemBarsAppearance(
                                appearance.baseAppearance.isLightNavigationBar
                                        ? WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0,
                                WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
                    } else {
                        View decorView = window.getDecorView();
                        // The light navigation bar flag exists only from API 26, so older devices
                        // get the color but keep their default icon shade.
                        if (decorView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // Starts from the current flags so only the light bit is set or
                            // cleared.
                            int systemUiVisibility = decorView.getWindowSystemUiVisibility();
                            if (appearance.baseAppearance.isLightNavigationBar) {
                                // светлая панель: тёмные иконки
                                decorView.setSystemUiVisibility(
                                        systemUiVisibility | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                            } else {
                                decorView.setSystemUiVisibility(systemUiVisibility & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                            }
                        }
                    }
                }

                if (appearance.baseAppearance.statusBarColor != 0) {
                    window.setStatusBarColor(ResourcesCompat.getColor(
                            getResources(), appearance.baseAppearance.statusBarColor, null));

                    // Same split as for the navigation bar: insets controller from API 30, legacy
                    // visibility flags otherwise.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        window.getInsetsController().setSystemBarsAppearance(
                                appearance.baseAppearance.isLightStatusBar
                                        ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0,
                                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
                    } else {
                        View decorView = window.getDecorView();
                        if (decorView != null) {
                            int systemUiVisibility = decorView.getWindowSystemUiVisibility();
                            if (appearance.baseAppearance.isLightStatusBar) {
                                // светлая панель: тёмные иконки
                                decorView.setSystemUiVisibility(systemUiVisibility | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                            } else {
                                decorView.setSystemUiVisibility(systemUiVisibility & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            DssLog.error("DSSActivity", "Caught exception while adjusting status and navigation bars", e);
        }
    }

    /**
     * Must name a BaseDssViewModel subclass, since onCreate casts the provider's result to it.
     */
    protected abstract Class getViewModelClass();

    /**
     * Runs after the coordinator check but before fragmentManager, the bar colors and viewModel
     * are set, so it must not rely on them.
     */
    protected abstract void onCreateDSSActivity();

    /**
     * Receives every state except -1, -2 and -3, after any loader has been hidden.
     */
    protected abstract void onViewModelStateReceived(int state);

    protected Fragment getCurrentFragment(int containerId) {
        return fragmentManager.findFragmentById(containerId);
    }

    /**
     * Dismisses the loader through its own tryDismiss and also removes the fragment, committing
     * even after state save; does nothing if no loader is found.
     */
    protected void hideLoader() {
        Fragment loaderFragment = fragmentManager.findFragmentByTag("dialog_loader_fragment_tag");

        if (loaderFragment instanceof __ui_dialogs_DSSLoaderDialogFragment) {
            DssLog.debug("DSSActivity", "Found loader dialog, hiding");
            ((__ui_dialogs_DSSLoaderDialogFragment) loaderFragment).tryDismiss();
            fragmentManager.beginTransaction().remove(loaderFragment).commitAllowingStateLoss();
        }
    }

    protected boolean isPermissionGranted(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Does not call super, so back does not finish the activity here; it only interrupts the view
     * model.
     */
    @Override
    public void onBackPressed() {
        DssLog.info("DSSActivity", " -- onBackPressed()");
        viewModel.interrupt();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without the coordinator instance the activity finishes at once, leaving viewModel and
        // fragmentManager unset.
        if (SessionCoordinator.instance == null) {
            DssLog.error("DSSActivity", "__ui_Coordinator instance is lost");
            finish();
            return;
        }

        onCreateDSSActivity();

        // Only logs each intent extra with its type; a failure here is logged and creation
        // continues.
        try {
            // если передавался какой-то интент, залоггирую его поля
            if (getIntent() != null) {
                DssLog.debug("DSSActivity", "Activity is passed the intent: ");
                Bundle bundle = getIntent().getExtras();
                if (bundle != null) {
                    Set<String> keys = bundle.keySet();
                    for (String key : keys) {
                        Object object = bundle.get(key);
                        String value =
                                (object == null) ? "null" : "[" + object.getClass().getSimpleName() + "] " + object.toString();
                        DssLog.debug("DSSActivity", key + ": " + value);
                    }
                }
            }
        }
        catch (Exception e) {
            DssLog.error("DSSActivity", "Unexpected exception (while checking if the activity was passed any intent)", e);
        }

        // сохраняю один раз в активити менеджер фрагментов
        fragmentManager = getSupportFragmentManager();

        // настраиваю цвета и светлость системных панелей согласно Appearance
        applySystemBarColors();

        // подключаюсь к вью модели
        viewModel = (BaseDssViewModel) new ViewModelProvider(this).get(getViewModelClass());
        // ViewModelProvider returns the same instance after recreation such as rotation, so this
        // flag keeps initialize and resolveNextState from running twice on one view model.
        if (!viewModel.isInitialized()) {
            DssLog.debug("DSSActivity", "Initializing new " + viewModel.getClass().getSimpleName());
            boolean ok = viewModel.initialize(getIntent());
            // On failure the error goes to the view model and onCreate returns without attaching
            // the observers below.
            if (!ok) {
                DssLog.error("DSSActivity", "Initialization of " + getViewModelClass().getSimpleName() + " failed");
                viewModel.closeWithError(new DSSError(DSSError.DSS_ERROR_UI_INITIALIZATION_FAILED));
                return;
            } else {
                // Marked initialized before resolveNextState runs; a state posted there still
                // reaches the observer attached below, because LiveData hands its latest value to
                // a new active observer.
                viewModel.setInitialized(true);
                viewModel.resolveNextState();
            }
        } else {
            DssLog.debug("DSSActivity", viewModel.getClass().getSimpleName() + " already initialized");
        }

        // Observation is bound to this activity's lifecycle, so states arrive only while it is
        // started; a null state is ignored.
        viewModel.getState().observe(this, newState -> {
            DssLog.debug("DSSActivity", "Observed state: " + newState);
            if (newState != null) {
                switch (newState) {
                    // Closes with no transition animation.
                    case -1: // закрытие
                        finish();
                        overridePendingTransition(0, 0);
                        break;
                    case -2: // показать загрузку
                        showLoader();
                        break;
                    case -3: // скрыть загрузку
                        hideLoader();
                        break;
                    // Any other value, negative or not, first clears a loader that may still be
                    // showing.
                    default:
                        hideLoader();
                        onViewModelStateReceived(newState);
                }
            }
        });
        // A non-null message opens the message dialog, which showMessage keeps to one at a time.
        viewModel.getMessage().observe(this, newMessage -> {
            // если что-то полезло в сообщение, то надо заметить
            DssLog.debug("DSSActivity", "Observed message: " + newMessage);
            if (newMessage != null) {
                showMessage();
            }
        });
    }

    /**
     * Home goes through onBackPressed so it also interrupts the view model; every item, home or
     * not, is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // home button clicked
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return true;
    }

    /**
     * Removes whatever fragment sits in the container, using its exit animation when it is a
     * __ui_fragments_DSSFragment that declares one; errors are only logged.
     */
    protected void removeCurrentFragment(int containerId) {
        DssLog.debug("DSSActivity", " -- removeCurrentFragment()");
        try {
            Fragment previousFragment = fragmentManager.findFragmentById(containerId);
            if (previousFragment != null) {
                // если требуется анимация выхода - назначаю её
                int previousFragmentExitAnimation = 0;
                if (previousFragment instanceof __ui_fragments_DSSFragment) {
                    previousFragmentExitAnimation = ((__ui_fragments_DSSFragment) previousFragment).getExitAnimation();
                }

                FragmentTransaction transaction = fragmentManager.beginTransaction();

                // R.anim.nothing fills the enter slot because no fragment enters in this
                // transaction.
                if (previousFragmentExitAnimation != 0) {
                    // необходимо избавиться как раз от существующего фрагмента, который уже лежит на экране, и будет удалён
                    transaction.setCustomAnimations(R.anim.nothing, previousFragmentExitAnimation);
                }
                transaction.remove(previousFragment).commitAllowingStateLoss();

                // The commit is asynchronous, so this lookup can still find the fragment just
                // removed; it is only logged.
                previousFragment = fragmentManager.findFragmentById(containerId);
                if (previousFragment != null) {
                    DssLog.debug("DSSActivity", "Previous fragment of type " + previousFragment.getClass().getSimpleName() + " found in given container");
                }
            } else {
                DssLog.warning("DSSActivity", "No fragment found in target container to be removed");
            }
        }
        catch (Exception e) {
            DssLog.error("DSSActivity", "Unexpected exception while removing fragment", e);
        }
    }

    /**
     * Asks for one permission at a time, always with request code 100.
     */
    public void requestPermission(String permission) {
        // Important: this callback will happen in activity, not fragment.
        requestPermissions(new String[]{permission}, /*requestCode*/100);
    }

    /**
     * With replace false, a fragment of the same class already in the container is kept and the
     * new one dropped, while a different class is added on top; with replace true the current one
     * is swapped out with its exit animation, and an empty container simply gets an add.
     */
    protected void showFragment(__ui_fragments_DSSFragment fragment, int containerId, boolean replace) {
        try {
            int fragmentEnterAnimation = fragment.getEnterAnimation();
            int previousFragmentExitAnimation = R.anim.nothing; // по умолчанию предыдущий фрагмент не анимирую при удалении
            DssLog.debug("DSSActivity", "Showing fragment of type " + fragment.getClass().getSimpleName());

            Fragment currentFragment = fragmentManager.findFragmentById(containerId);
            DssLog.debug("DSSActivity", "Current fragment is " + (currentFragment == null ? null : currentFragment.getClass().getSimpleName()));

            // не добавляю второй фрагмент того же класса
            if (currentFragment != null && !replace && currentFragment.getClass().equals(fragment.getClass())) {
                DssLog.debug("DSSActivity", fragment.getClass().getSimpleName() + " already exists, not adding a new one");
                return;
            }

            // The tag is the container id in hex, so a container id of 0x7f0a0012 gives the tag
            // "7f0a0012".
            if (currentFragment != null && replace) {
                // если фрагмент заменяется, то его, возможно, тоже надо анимировать
                if (currentFragment instanceof __ui_fragments_DSSFragment) {
                    previousFragmentExitAnimation = ((__ui_fragments_DSSFragment) currentFragment).getExitAnimation();
                }

                DssLog.debug("DSSActivity", "Replacing existing fragment with a new one");
                // Important: TAG should be used for fragment!
                fragmentManager.beginTransaction()
                        .setCustomAnimations(fragmentEnterAnimation, previousFragmentExitAnimation)
                        .replace(containerId, fragment, Integer.toHexString(containerId))
                        .commitAllowingStateLoss();
            } else {
                // Nothing leaves the container here, so the R.anim.nothing exit slot has no
                // visible effect.
                DssLog.debug("DSSActivity", "Adding a new fragment without replacing any existing ones");
                fragmentManager.beginTransaction().setCustomAnimations(fragmentEnterAnimation, previousFragmentExitAnimation)
                        .add(containerId, fragment, Integer.toHexString(containerId))
                        .commitAllowingStateLoss();
            }
        } catch (Exception e) {
            DssLog.error("DSSActivity", "Unexpected exception while showing fragment", e);
        }
    }

    /**
     * Posted to the UI thread so background callers can use it; a loader already found by tag is
     * left alone instead of stacking a second one.
     */
    protected void showLoader() {
        runOnUiThread(() -> {
            Fragment loaderFragment = fragmentManager.findFragmentByTag("dialog_loader_fragment_tag");
            if (loaderFragment instanceof __ui_dialogs_DSSLoaderDialogFragment) {
                DssLog.warning("DSSActivity", "Loader dialog is already shown, quitting");
                return;
            }

            __ui_dialogs_DSSLoaderDialogFragment dialog = new __ui_dialogs_DSSLoaderDialogFragment();
            // Cancelable, unlike the message dialog.
            dialog.setCancelable(true);
            // The listener interrupts the view model when the dialog reports cancel or dismiss.
            dialog.setListener(new LoaderDialogListener(this));

            fragmentManager
                    .beginTransaction()
                    .add(dialog, "dialog_loader_fragment_tag")
                    .commitAllowingStateLoss();
        });
    }

    /**
     * Same single-instance guard as showLoader, but the dialog is not cancelable, so back and
     * outside touches do not close it.
     */
    protected void showMessage() {
        runOnUiThread(() -> {
            Fragment messageFragment = fragmentManager.findFragmentByTag("dialog_message_fragment_tag");
            if (messageFragment instanceof __ui_dialogs_DSSMessageDialogFragment) {
                DssLog.warning("DSSActivity", "Message dialog is already shown, quitting");
                return;
            }

            __ui_dialogs_DSSMessageDialogFragment dialog = new __ui_dialogs_DSSMessageDialogFragment();
            dialog.setCancelable(false);

            fragmentManager
                    .beginTransaction()
                    .add(dialog, "dialog_message_fragment_tag")
                    .commitAllowingStateLoss();
        });
    }

    protected BaseDssViewModel getViewModel() {
        return viewModel;
    }
}
