/*
 * Hosts a single fragment container. The layout is inflated, themed from the core appearance when
 * one is set, and installed as content. Window focus changes are forwarded to the current fragment
 * when it implements DSSFragmentOnFocusListenable, and the show and remove helpers delegate to
 * DssActivity with the fixed container id.
 */
package ru.zaltevio.mydss.sdk.v2;

import android.view.View;

import androidx.fragment.app.Fragment;

import ru.zaltevio.mydss.sdk.v2.utils.DSSFragmentOnFocusListenable;

abstract class SingleFragmentActivity extends DssActivity {
	@Override
	protected void onCreateDSSActivity() {
		final View v = getLayoutInflater().inflate(R.layout.dsssdk_activity_single_fragment, null, false);
		final Appearance appearance = _MyDssCore.getAppearance();
		if (appearance != null) appearance.applyTheme(v, appearance.views.theme);
		setContentView(v);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		final Fragment currentFragment = getCurrentFragment();
		if (currentFragment instanceof DSSFragmentOnFocusListenable) {
			((DSSFragmentOnFocusListenable) currentFragment).onWindowFocusChanged(hasFocus);
		}
	}

	protected Fragment getCurrentFragment() {
		return getCurrentFragment(R.id.fragment_container);
	}

	protected void showFragment(final __ui_fragments_DSSFragment fragment) {
		showFragment(fragment, R.id.fragment_container, true);
	}

	protected void removeCurrentFragment() {
		removeCurrentFragment(R.id.fragment_container);
	}

	/**
	 * Differs from showFragment only in passing false instead of true as the last argument.
	 */
	protected void showFragmentAboveExisting(final __ui_fragments_DSSFragment fragment) {
		showFragment(fragment, R.id.fragment_container, false);
	}
}
