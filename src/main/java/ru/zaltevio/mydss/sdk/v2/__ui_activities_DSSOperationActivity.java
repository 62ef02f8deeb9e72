package ru.zaltevio.mydss.sdk.v2;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

/**
 * Hosts DSSOperationViewModel: the operation or the documents to sign (state 1), one document
 * shown alone (state 2) or opened from the list (state 3, closed by state 4), and the downloaded
 * original handed to a viewer (state 5).
 */
public final class __ui_activities_DSSOperationActivity extends DssNfcActivity {

    private __ui_viewmodels_DSSOperationViewModel operationModel() {
        return (__ui_viewmodels_DSSOperationViewModel) viewModel;
    }

    @Override
    protected Class<__ui_viewmodels_DSSOperationViewModel> getViewModelClass() {
        return __ui_viewmodels_DSSOperationViewModel.class;
    }

    @Override
    protected void onViewModelStateReceived(int state) {
        super.onViewModelStateReceived(state);
        switch (state) {
            case 1:
                showFragment(new __ui_fragments_DSSOperationFragment());
                break;
            case 2:
                showFragment(new __ui_fragments_DSSDocumentFragment());
                break;
            case 3:
                // The document goes above the list rather than replacing it, so state 4 can return
                // to the list by removing only the top fragment.
                showFragmentAboveExisting(new __ui_fragments_DSSDocumentFragment());
                break;
            case 4:
                removeCurrentFragment();
                break;
            case 5:
                // The authority must match the FileProvider that is declared as the package name
                // plus ".dsssdk.fileprovider"; otherwise getUriForFile throws
                // IllegalArgumentException.
                Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".dsssdk.fileprovider",
                        operationModel().getFile());
                try {
                    // The read grant lets the viewer open the file through the content URI, as it
                    // has no access to the file itself.
                    startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, getContentResolver().getType(uri))
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                } catch (ActivityNotFoundException e) {
                    // With no viewer installed the failure is only logged and the screen stays as
                    // it is.
                    DssLog.warning("DSSOperationActivity", "No application opens " + uri, e);
                }
                break;
        }
    }

    /** Back on a document opened from the list closes that document; anywhere else it ends the screen. */
    @Override
    public void onBackPressed() {
        // Both checks are needed: state 3 alone may have another fragment on top, and a document
        // in state 2 is the whole screen, so back leaves it.
        if (operationModel().getStateValue() == 3 && getCurrentFragment() instanceof __ui_fragments_DSSDocumentFragment) {
            operationModel().closeDocument();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Shows the operation's captions in a dialog above the current screen.
     */
    protected void showOperationInfo() {
        new __ui_fragments_DSSOperationInfoFragment(operationModel().getCaptionList())
                .show(fragmentManager, "dialog_operation_info_fragment_tag");
    }

    /** The key is open now: the confirmation, the decline or the signing asked for goes on. */
    @Override
    protected void onCorrectCredentialsProvided() {
        // A shown operation is confirmed or declined by the view model; otherwise the listed
        // documents are signed.
        if (operationModel().isShowingOperation()) {
            operationModel().process();
        } else {
            operationModel().signDocuments();
        }
    }
}
