/*
 * Shows either processed profile data or an awaiting device's data and asks the user to confirm or
 * decline it. The layout comes from the layout mapper. mapViews assigns the five view fields and
 * reports a DSSError, and initializeViews and the other overrides dereference those fields, so
 * they depend on mapping having succeeded. initializeViews branches on the view model's type three
 * times: for the title, the rows and the button actions. It builds ProfileItem rows, sorts them
 * and hands them to the profile adapter.
 */
package ru.zaltevio.mydss.sdk.v2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import ru.zaltevio.mydss.sdk.v2.__ui_adapters_DSSProfileInfoAdapter.ProfileItem;
import ru.zaltevio.mydss.sdk.v2.utils.DSSError;

/**
 * Displays processed profile or awaiting device data. User should agree with data before continuing
 */
public final class __ui_fragments_DSSProfileFragment extends __ui_fragments_DSSFragment {

    // Layout views
    private Toolbar toolbar;
    /**
     * Assigned only in mapViews; null until mapping runs.
     */
    private TextView titleView;
    private RecyclerView recyclerView;
    private AppCompatTextView confirmButton;
    private AppCompatTextView cancelButton;

    @Override
    protected int getEnterAnimation() {
        // Both animations come from the appearance's profileScreen entry when an appearance is
        // set, otherwise from the base fragment.
        if (_MyDssCore.getAppearance() != null)
            return _MyDssCore.getAppearance().animations.profileScreen.animationEnter;
        return super.getEnterAnimation();
    }

    @Override
    protected int getExitAnimation() {
        if (_MyDssCore.getAppearance() != null)
            return _MyDssCore.getAppearance().animations.profileScreen.animationExit;
        return super.getExitAnimation();
    }

    @Override
    protected View getRootView(@NonNull LayoutInflater inflater, @Nullable ViewGroup root) {
        return inflater.inflate(layoutMapper.getFragments().getProfileFragmentLayoutId(), root, false);
    }

    @Override
    protected void initializeViews() {
        toolbar.setTitle(null);
        toolbar.setNavigationIcon(R.drawable.dsssdk_icon_back);
        // Back navigation goes through the host activity rather than closing the view model
        // directly.
        toolbar.setNavigationOnClickListener(v -> getHostActivity().onBackPressed());

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getHostActivity()));

        List<ProfileItem> profileItems = new ArrayList<>();

        // The profile string is parsed as JSON holding a "keys" object (key to label) and a
        // "values" object (key to value). A row is added only for keys present in both: keys
        // {"a":"A","b":"B"} with values {"a":"1"} yield one row ("a","A","1"), and "b" is dropped.
        if (viewModel instanceof __ui_viewmodels_DSSCommonViewModel) {
            titleView.setText(R.string.dsssdk_title_confirm_profile);

            try {
                JSONObject jsonProfile = new JSONObject(((DssScannerViewModel) viewModel).user.profile);

                // If either object is missing, no rows are added and no fallback row is shown.
                if (jsonProfile.has("keys") && jsonProfile.has("values")) {
                    JSONObject keysObj = jsonProfile.getJSONObject("keys");
                    JSONObject valuesObj = jsonProfile.getJSONObject("values");

                    Iterator it = keysObj.keys();

                    while (it.hasNext()) {
                        String key = (String) it.next();
                        if (valuesObj.has(key))
                            profileItems.add(new ProfileItem(key, keysObj.getString(key), valuesObj.getString(key)));
                    }
                }
            } catch (Exception e) {
                // On any parse or cast failure, one row is shown with an empty key, an empty label
                // and the raw profile string as its value.
                DssLog.error("DSSProfileFragment", "Failed to parse profile, showing raw data");
                profileItems.add(new ProfileItem("", "", ((DssScannerViewModel) viewModel).user.profile));
            }

        } else if (viewModel instanceof __ui_viewmodels_DSSAwaitingDeviceViewModel) {
            titleView.setText(R.string.dsssdk_title_confirm_awaiting_device);

            // Each printable entry uses its key as both the row key and its label.
            HashMap<String, String> values = ((__ui_viewmodels_DSSAwaitingDeviceViewModel) viewModel).newDeviceQr.getPrintableData();

            for (String key : values.keySet()) {
                profileItems.add(new ProfileItem(key, key, values.get(key)));
            }
        }

        // Rows are ordered by ProfileItem's own comparison, not by map or JSON iteration order.
        Collections.sort(profileItems);

        recyclerView.setAdapter(new __ui_adapters_DSSProfileInfoAdapter(profileItems, this));

        if (viewModel instanceof __ui_viewmodels_DSSCommonViewModel) {
            confirmButton.setText(R.string.dsssdk_action_confirm_profile);
            // Confirming accepts the QR verification through the view model.
            confirmButton.setOnClickListener(v -> ((__ui_viewmodels_DSSCommonViewModel) viewModel).acceptQrVerification());

            cancelButton.setText(R.string.dsssdk_action_cancel);
            // Cancelling closes the flow with a VERIFICATION_DECLINED error.
            cancelButton.setOnClickListener(v -> ((DssScannerViewModel) viewModel).closeWithError(new DSSError(DSSError.DSS_ERROR_VERIFICATION_DECLINED)));
        } else if (viewModel instanceof __ui_viewmodels_DSSAwaitingDeviceViewModel) {
            confirmButton.setText(R.string.dsssdk_action_approve_awaiting_device);
            // The approval flag is set before processDevice so that processing sees this decision;
            // reject does the same with false.
            confirmButton.setOnClickListener(v -> {
                ((__ui_viewmodels_DSSAwaitingDeviceViewModel) viewModel).setDeviceToBeApproved(true);
                ((__ui_viewmodels_DSSAwaitingDeviceViewModel) viewModel).processDevice();
            });

            cancelButton.setText(R.string.dsssdk_action_reject_awaiting_device);
            cancelButton.setOnClickListener(v -> {
                ((__ui_viewmodels_DSSAwaitingDeviceViewModel) viewModel).setDeviceToBeApproved(false);
                ((__ui_viewmodels_DSSAwaitingDeviceViewModel) viewModel).processDevice();
            });
        }
    }

    @Override
    protected DSSError mapViews() {
        // A view of the wrong type under one of these ids throws ClassCastException here, which
        // becomes UI_CUSTOM_LAYOUT_INCORRECT.
        try {
            toolbar = rootView.findViewById(R.id.dsssdk_toolbar);
            titleView = rootView.findViewById(R.id.dsssdk_profile_title);
            recyclerView = rootView.findViewById(R.id.dsssdk_recycler_view_profile);
            confirmButton = rootView.findViewById(R.id.dsssdk_button_confirm_changes);
            cancelButton = rootView.findViewById(R.id.dsssdk_button_decline_changes);
        } catch (ClassCastException e) {
            DssLog.error("DSSProfileFragment", "Error custom mapping view", e);
            return new DSSError(DSSError.DSS_ERROR_UI_CUSTOM_LAYOUT_INCORRECT);
        }
        // Otherwise the result is whatever checkMappingAllSdkViews reports for the five mapped
        // views.
        return checkMappingAllSdkViews(toolbar, titleView, recyclerView, confirmButton, cancelButton);
    }

    @Override
    protected void resetSdkViewsToDefaultParams() {
        // Forces every mapped view to be visible, whatever visibility the layout declared.
        toolbar.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.VISIBLE);
        confirmButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void setAppearance(@NonNull Appearance appearance) {
        // The confirm and decline buttons and the title each take their own appearance entry; the
        // toolbar uses the general toolbar theme.
        appearance.applyTheme(toolbar);
        appearance.applyTheme(confirmButton, appearance.buttons.confirm);
        appearance.applyTheme(cancelButton, appearance.buttons.decline);
        appearance.applyTheme(titleView, appearance.labels.profileTitle);
    }
}
