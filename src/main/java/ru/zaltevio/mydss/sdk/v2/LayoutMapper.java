/*
 * Holds the layout resource ids the SDK inflates for fragments, dialogs, list items and custom
 * views, split into four holders that start with default R.layout ids. Each holder is created once
 * per mapper, and its getter returns that same object, so callers change ids in place. Setters in
 * the dialog, list and view holders store the id and then raise the changed flag on the mapper
 * returned by MyDss.getLayoutsMapper(), which creates one shared mapper on first use. Package code
 * reads and clears that flag through isChanged and setChanged.
 */
package ru.zaltevio.mydss.sdk.v2;

import java.util.HashMap;

/**
 * A class for setting layouts for available DSS layouts.
 */
public final class LayoutMapper {

    /**
     * Created with the mapper and never replaced, so the reference returned by getFragments stays
     * valid for the mapper's lifetime.
     */
    private final FragmentsLayouts fragments = new FragmentsLayouts();
    private final DialogsLayouts dialogs = new DialogsLayouts();
    private final ListsItems listItems = new ListsItems();
    private final CustomViews customViews = new CustomViews();
    /**
     * Starts false and becomes true after any set...LayoutId setter runs.
     */
    private boolean changed;


    /**
     * Package-private, so apps reach the mapper through MyDss.getLayoutsMapper().
     */
    LayoutMapper() {
        super();
        changed = false;
    }

    void setChanged(boolean changed) {
        this.changed = changed;
    }

    /**
     * True once a setter has changed a layout id since the flag was last cleared with
     * setChanged(false).
     */
    boolean isChanged() {
        return changed;
    }

    /**
     * @return Object for setting views layouts
     */
    public CustomViews getCustomViews() {
        return customViews;
    }

    /**
     * @return Object for setting dialogs layouts
     */
    public DialogsLayouts getDialogs() {
        return dialogs;
    }

    /**
     * @return Object for setting fragments layouts
     */
    public FragmentsLayouts getFragments() {
        return fragments;
    }

    /**
     * @return Object for setting lists items layouts
     */
    public ListsItems getListItems() {
        return listItems;
    }

    /**
     * Adds nothing to DssLayoutIds except a package-private constructor, so only SDK code creates
     * it.
     */
    public static final class FragmentsLayouts extends DssLayoutIds {

        FragmentsLayouts() {
            super();
        }

    }

    public static final class DialogsLayouts {

        /**
         * Defaults point at the SDK's own dialog layouts until a setter replaces them.
         */
        private int loaderLayoutId = R.layout.dsssdk_dialog_loader;
        private int messageLayoutId = R.layout.dsssdk_dialog_message;
        private int securityWarningLayoutId = R.layout.dsssdk_dialog_security_warning;
        /**
         * Raw map from message dialog type to layout id. Both ints are stored boxed as Integer,
         * and a repeated type replaces the earlier id.
         */
        private final HashMap messageDialogLayoutIds = new HashMap();

        DialogsLayouts() {
            super();
        }

        public void addLayoutIdForMessageDialog(int type, int layoutId) {
            // Unlike the setters below, this does not raise the mapper's changed flag.
            messageDialogLayoutIds.put(type, layoutId);
        }

        /**
         * @param loaderLayoutId sets layout for loader dialog
         */
        public void setLoaderDialogLayoutId(int loaderLayoutId) {
            this.loaderLayoutId = loaderLayoutId;
            // Flags the shared mapper from MyDss, which is not necessarily the one holding this
            // object, so a mapper built separately by package code is not flagged here.
            MyDss.getLayoutsMapper().setChanged(true);
        }

        /**
         * @param messageLayoutId sets layout for message dialog
         */
        public void setMessageDialogLayoutId(int messageLayoutId) {
            this.messageLayoutId = messageLayoutId;
            MyDss.getLayoutsMapper().setChanged(true);
        }

        public void setSecurityWarningDialogLayoutId(int layoutId) {
            this.securityWarningLayoutId = layoutId;
            MyDss.getLayoutsMapper().setChanged(true);
        }

        /**
         * Returns the live map, so changes made through it reach later lookups.
         */
        HashMap getMessageDialogLayoutIds() {
            return messageDialogLayoutIds;
        }

        /**
         * Returns the custom id if one was set, otherwise the default dsssdk_dialog_loader layout.
         */
        public int getLoaderDialogLayoutId() {
            return loaderLayoutId;
        }

        public int getMessageDialogLayoutId() {
            return messageLayoutId;
        }

        public int getSecurityWarningDialogLayoutId() {
            return securityWarningLayoutId;
        }
    }

    /**
     * Class with setters for layouts of items lists SDK.
     */
    public static final class ListsItems {

        private int documentItemLayoutId;
        private int operationInfoItemLayoutId;
        private int profileInfoItemLayoutId;
        private int documentPageItemLayoutId;


        /**
         * Defaults are set here; a setter overwrites one id and leaves the others at their
         * defaults.
         */
        ListsItems() {
            super();
            documentItemLayoutId = R.layout.dsssdk_item_document;
            operationInfoItemLayoutId = R.layout.dsssdk_item_operation_info;
            profileInfoItemLayoutId = R.layout.dsssdk_item_profile_info;
            documentPageItemLayoutId = R.layout.dsssdk_item_document_page;
        }


        /**
         * @param documentItemLayoutId See default layout {R.layout.dsssdk_item_document}
         */
        public void setDocumentItemLayoutId(int documentItemLayoutId) {
            this.documentItemLayoutId = documentItemLayoutId;
            MyDss.getLayoutsMapper().setChanged(true);
        }

        /**
         * @param documentPageItemLayoutId See default layout {R.layout.dsssdk_item_document_page}
         */
        public void setDocumentPageItemLayoutId(int documentPageItemLayoutId) {
            this.documentPageItemLayoutId = documentPageItemLayoutId;
            MyDss.getLayoutsMapper().setChanged(true);
        }

        /**
         * @param operationInfoItemLayoutId See default layout {R.layout.dsssdk_item_operation_info}
         */
        public void setOperationInfoItemLayoutId(int operationInfoItemLayoutId) {
            this.operationInfoItemLayoutId = operationInfoItemLayoutId;
            MyDss.getLayoutsMapper().setChanged(true);
        }

        /**
         * @param profileInfoItemLayoutId See default layout {R.layout.dsssdk_item_profile_info}
         */
        public void setProfileInfoItemLayoutId(int profileInfoItemLayoutId) {
            this.profileInfoItemLayoutId = profileInfoItemLayoutId;
            MyDss.getLayoutsMapper().setChanged(true);
        }

        /**
         * @return Layout id for document item view
         */
        public int getDocumentItemLayoutId() {
            return documentItemLayoutId;
        }

        /**
         * @return Layout id for document page item view
         */
        public int getDocumentPageItemLayoutId() {
            return documentPageItemLayoutId;
        }

        /**
         * @return Layout id for operation info view
         */
        public int getOperationInfoItemLayoutId() {
            return operationInfoItemLayoutId;
        }

        /**
         * @return Layout id for profile info view
         */
        public int getProfileInfoItemLayoutId() {
            return profileInfoItemLayoutId;
        }
    }

    /**
     * Holds layouts for the keyboard, PIN entry and document view options menu, using the same
     * set-and-flag pattern as the other holders.
     */
    public static final class CustomViews {

        private int keyboardLayoutId;
        private int pinLayoutId;
        private int menuDocumentViewOptionsLayoutId;

        /**
         * Starts with the SDK's keyboard, PIN and document-options menu layouts.
         */
        CustomViews() {
            super();

            keyboardLayoutId = R.layout.dsssdk_layout_keyboard;
            pinLayoutId = R.layout.dsssdk_layout_pin;
            menuDocumentViewOptionsLayoutId = R.layout.dsssdk_menu_document_view_options;
        }


        /**
         * @param keyboardLayoutId See default layout {R.layout.dsssdk_layout_keyboard}
         */
        public void setKeyboardLayoutId(int keyboardLayoutId) {
            this.keyboardLayoutId = keyboardLayoutId;
            // Like the other setters, this marks the shared mapper from MyDss as changed.
            MyDss.getLayoutsMapper().setChanged(true);
        }

        /**
         * @param menuDocumentViewOptionsLayoutId See default layout {R.layout.dsssdk_menu_document_view_options}
         */
        public void setMenuDocumentViewOptionsLayoutId(int menuDocumentViewOptionsLayoutId) {
            this.menuDocumentViewOptionsLayoutId = menuDocumentViewOptionsLayoutId;
            MyDss.getLayoutsMapper().setChanged(true);
        }

        /**
         * @param pinLayoutId See default layout {R.layout.dsssdk_layout_pin}
         */
        public void setPinLayoutId(int pinLayoutId) {
            this.pinLayoutId = pinLayoutId;
            MyDss.getLayoutsMapper().setChanged(true);
        }


        public int getKeyboardLayoutId() {
            return keyboardLayoutId;
        }

        public int getMenuDocumentViewOptionsLayoutId() {
            return menuDocumentViewOptionsLayoutId;
        }

        public int getPinLayoutId() {
            return pinLayoutId;
        }
    }
}
