/*
 * Handles credential states on top of SingleFragmentActivity: it drives the current
 * __ui_fragments_DSSCredentialsFragment for -13 and -14, shows that fragment for -11, and on -12
 * removes the current fragment and calls onCorrectCredentialsProvided for the subclass. Other
 * states are ignored.
 */
package ru.zaltevio.mydss.sdk.v2;

import androidx.fragment.app.Fragment;

abstract class DssCredentialsActivity extends SingleFragmentActivity
{
    @Override
    protected void onViewModelStateReceived(int state) {
        Fragment currentFragment = getCurrentFragment();
        switch (state) {
            // Both this case and -14 do nothing unless the current fragment is a credentials
            // fragment.
            case -13:
                // возможность оставить доступ по паролю
                if (currentFragment instanceof __ui_fragments_DSSCredentialsFragment) {
                    ((__ui_fragments_DSSCredentialsFragment) currentFragment)
                            .requestFingerprintForRegistration(getString(R.string.dsssdk_title_readd_fingerprint), getString(R.string.dsssdk_message_readd_fingerprint), getString(R.string.dsssdk_action_keep_password));
                }
                break;
            case -14:
                if (currentFragment instanceof __ui_fragments_DSSCredentialsFragment) {
                    ((__ui_fragments_DSSCredentialsFragment) currentFragment).checkDenyInput();
                }
                break;
            case -11:
                if (currentFragment instanceof  __ui_fragments_DSSCreatePasswordFragment) {
                    // фрагмент создания пароля заменяется
                    showFragment(new __ui_fragments_DSSCredentialsFragment());
                } else {
                    // иначе показываю поверх существующего
                    showFragmentAboveExisting(new __ui_fragments_DSSCredentialsFragment());
                }
                break;
            default:
                // -12 is the only value acted on here; the fragment is removed before the subclass
                // callback runs.
                if (state == -12) {
                    removeCurrentFragment();
                    onCorrectCredentialsProvided();
                }
        }
    }

    /**
     * Called once for each -12 state, after the current fragment has been removed.
     */
    protected abstract void onCorrectCredentialsProvided();
}
