package ru.zaltevio.mydss.sdk.v2;

public final class R {
    private R() {}

    public static final class anim {
        public static final int clockwise_rotation = 2130771992;
        public static final int decelerate_quint = 2130771993;
        public static final int fade_in = 2130771998;
        public static final int fade_out = 2130771999;
        public static final int nothing = 2130772021;
        public static final int shake = 2130772022;
        public static final int slide_in_from_bottom = 2130772023;
        public static final int slide_in_from_left = 2130772024;
        public static final int slide_in_from_right = 2130772025;
        public static final int slide_out_to_bottom = 2130772030;
        public static final int slide_out_to_left = 2130772031;
        public static final int slide_out_to_right = 2130772032;

        private anim() {
        }
    }

    public static final class attr {
        public static final int dsssdk_keyboard_item_height = 2130968997;
        public static final int dsssdk_keyboard_item_width = 2130968998;

        private attr() {
        }
    }

    public static final class bool {
        public static final int dsssdk_isLightTheme = 2131034116;

        private bool() {
        }
    }

    public static final class color {
        public static final int brand_blue = 2131099693;
        public static final int brand_dark_blue = 2131099694;
        public static final int brand_light_blue = 2131099695;
        public static final int colorBackground = 2131099716;
        public static final int colorError = 2131099717;
        public static final int colorOnBackground = 2131099718;
        public static final int colorOnError = 2131099719;
        public static final int colorOnPrimary = 2131099720;
        public static final int colorOnSecondary = 2131099721;
        public static final int colorOnSurface = 2131099722;
        public static final int colorPrimary = 2131099723;
        public static final int colorPrimaryDark = 2131099724;
        public static final int colorSecondary = 2131099725;
        public static final int colorSurface = 2131099726;
        public static final int dsssdk_colorBackground = 2131099782;
        public static final int dsssdk_colorButtonMoreDetails = 2131099783;
        public static final int dsssdk_colorButtonNormal = 2131099784;
        public static final int dsssdk_colorButtonPressed = 2131099785;
        public static final int dsssdk_colorDialogTransparent = 2131099786;
        public static final int dsssdk_colorKeyboard = 2131099787;
        public static final int dsssdk_color_black = 2131099788;
        public static final int dsssdk_color_green_1 = 2131099789;
        public static final int dsssdk_color_green_2 = 2131099790;
        public static final int dsssdk_color_green_3 = 2131099791;
        public static final int dsssdk_color_grey_1 = 2131099792;
        public static final int dsssdk_color_grey_2 = 2131099793;
        public static final int dsssdk_color_grey_3 = 2131099794;
        public static final int dsssdk_color_grey_4 = 2131099795;
        public static final int dsssdk_color_grey_5 = 2131099796;
        public static final int dsssdk_color_grey_6 = 2131099797;
        public static final int dsssdk_color_grey_7 = 2131099798;
        public static final int dsssdk_color_grey_8 = 2131099799;
        public static final int dsssdk_color_red = 2131099800;
        public static final int dsssdk_color_transparent = 2131099801;
        public static final int dsssdk_color_white = 2131099802;
        public static final int night_brand_blue = 2131100470;
        public static final int night_brand_color_background = 2131100471;
        public static final int night_brand_color_surface = 2131100472;
        public static final int night_brand_dark_blue = 2131100473;
        public static final int night_brand_light_blue = 2131100474;

        private color() {
        }
    }

    public static final class dimen {
        public static final int dsssdk_button_max_width = 2131165345;
        public static final int dsssdk_button_min_height = 2131165346;
        public static final int dsssdk_elevation_medium = 2131165347;
        public static final int dsssdk_keyboard_item_padding = 2131165348;
        public static final int dsssdk_keyboard_item_size = 2131165349;
        public static final int dsssdk_loader_height = 2131165350;
        public static final int dsssdk_loader_width = 2131165351;
        public static final int dsssdk_margin_extra_extra_large = 2131165352;
        public static final int dsssdk_margin_extra_small = 2131165353;
        public static final int dsssdk_margin_large = 2131165354;
        public static final int dsssdk_margin_lower_medium = 2131165355;
        public static final int dsssdk_margin_medium = 2131165356;
        public static final int dsssdk_margin_small = 2131165357;
        public static final int dsssdk_margin_upper_medium = 2131165358;
        public static final int dsssdk_pin_dot_padding = 2131165359;
        public static final int dsssdk_pin_dot_size = 2131165360;
        public static final int dsssdk_qr_new_device_size = 2131165361;
        public static final int dsssdk_radius_extra_extra_small = 2131165362;
        public static final int dsssdk_radius_extra_small = 2131165363;
        public static final int dsssdk_radius_large = 2131165364;
        public static final int dsssdk_radius_medium = 2131165365;
        public static final int dsssdk_radius_small = 2131165366;
        public static final int dsssdk_radius_upper_medium = 2131165367;
        public static final int dsssdk_text_caption = 2131165368;
        public static final int dsssdk_text_medium = 2131165369;
        public static final int dsssdk_text_small = 2131165370;
        public static final int dsssdk_text_upper_medium = 2131165371;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int dsssdk_button_transparent = 2131230880;
        public static final int dsssdk_dialog_background = 2131230881;
        public static final int dsssdk_document_item_background = 2131230882;
        public static final int dsssdk_icon_back = 2131230883;
        public static final int dsssdk_icon_back_scanner = 2131230884;
        public static final int dsssdk_icon_connect_nfc = 2131230885;
        public static final int dsssdk_icon_delete = 2131230886;
        public static final int dsssdk_icon_disable_flash = 2131230887;
        public static final int dsssdk_icon_download_document = 2131230888;
        public static final int dsssdk_icon_enable_flash = 2131230889;
        public static final int dsssdk_icon_fingerprint = 2131230890;
        public static final int dsssdk_icon_fingerprint_toolbar = 2131230891;
        public static final int dsssdk_icon_insert_photo = 2131230892;
        public static final int dsssdk_icon_menu = 2131230893;
        public static final int dsssdk_icon_nfc = 2131230894;
        public static final int dsssdk_icon_password_success = 2131230895;
        public static final int dsssdk_icon_phone = 2131230896;
        public static final int dsssdk_icon_pin_dot = 2131230897;
        public static final int dsssdk_icon_question = 2131230898;
        public static final int dsssdk_icon_reset = 2131230899;
        public static final int dsssdk_icon_switch_camera = 2131230900;
        public static final int dsssdk_icon_using_nfc = 2131230901;
        public static final int dsssdk_keyboard_item_selector = 2131230902;
        public static final int dsssdk_loader_background = 2131230903;
        public static final int dsssdk_more_details_button_selector = 2131230904;
        public static final int dsssdk_primary_button_selector = 2131230905;
        public static final int dsssdk_secondary_button_selector = 2131230906;
        public static final int dsssdk_transparent_button_selector = 2131230907;

        private drawable() {
        }
    }

    public static final class id {
        public static final int dsssdk_button_back = 2131361988;
        public static final int dsssdk_button_check_registration_status = 2131361989;
        public static final int dsssdk_button_close = 2131361990;
        public static final int dsssdk_button_confirm_changes = 2131361991;
        public static final int dsssdk_button_confirm_operation = 2131361992;
        public static final int dsssdk_button_continue = 2131361993;
        public static final int dsssdk_button_decline_changes = 2131361994;
        public static final int dsssdk_button_decline_operation = 2131361995;
        public static final int dsssdk_button_flash = 2131361996;
        public static final int dsssdk_button_no = 2131361997;
        public static final int dsssdk_button_pick_qr = 2131361998;
        public static final int dsssdk_button_postpone_checking_status = 2131361999;
        public static final int dsssdk_button_primary_action = 2131362000;
        public static final int dsssdk_button_secondary_action = 2131362001;
        public static final int dsssdk_button_switch_camera = 2131362002;
        public static final int dsssdk_button_yes = 2131362003;
        public static final int dsssdk_buttons_layout = 2131362004;
        public static final int dsssdk_card_view_operation_menu = 2131362005;
        public static final int dsssdk_checkbox_do_not_ask_again = 2131362006;
        public static final int dsssdk_checkbox_document = 2131362007;
        public static final int dsssdk_document_button_more_details = 2131362008;
        public static final int dsssdk_document_progress_bar = 2131362009;
        public static final int dsssdk_icon_download_original_document = 2131362010;
        public static final int dsssdk_icon_image_fingerprint = 2131362011;
        public static final int dsssdk_icon_menu = 2131362012;
        public static final int dsssdk_icon_pin = 2131362013;
        public static final int dsssdk_icon_question = 2131362014;
        public static final int dsssdk_image_keyboard_delete = 2131362015;
        public static final int dsssdk_image_keyboard_fingerprint = 2131362016;
        public static final int dsssdk_image_pdf_page = 2131362017;
        public static final int dsssdk_label_blocking_reason = 2131362018;
        public static final int dsssdk_label_forgot_password = 2131362019;
        public static final int dsssdk_label_keyboard_digit_0 = 2131362020;
        public static final int dsssdk_label_keyboard_digit_1 = 2131362021;
        public static final int dsssdk_label_keyboard_digit_2 = 2131362022;
        public static final int dsssdk_label_keyboard_digit_3 = 2131362023;
        public static final int dsssdk_label_keyboard_digit_4 = 2131362024;
        public static final int dsssdk_label_keyboard_digit_5 = 2131362025;
        public static final int dsssdk_label_keyboard_digit_6 = 2131362026;
        public static final int dsssdk_label_keyboard_digit_7 = 2131362027;
        public static final int dsssdk_label_keyboard_digit_8 = 2131362028;
        public static final int dsssdk_label_keyboard_digit_9 = 2131362029;
        public static final int dsssdk_label_message_description = 2131362030;
        public static final int dsssdk_label_message_title = 2131362031;
        public static final int dsssdk_label_operation_info_title = 2131362032;
        public static final int dsssdk_label_operation_info_value = 2131362033;
        public static final int dsssdk_label_password_error = 2131362034;
        public static final int dsssdk_label_pin_instructions = 2131362035;
        public static final int dsssdk_label_warning_message = 2131362036;
        public static final int dsssdk_label_warning_title = 2131362037;
        public static final int dsssdk_layout_check_document = 2131362038;
        public static final int dsssdk_layout_keyboard = 2131362039;
        public static final int dsssdk_layout_keyboard_delete = 2131362040;
        public static final int dsssdk_layout_keyboard_digit_0 = 2131362041;
        public static final int dsssdk_layout_keyboard_digit_1 = 2131362042;
        public static final int dsssdk_layout_keyboard_digit_2 = 2131362043;
        public static final int dsssdk_layout_keyboard_digit_3 = 2131362044;
        public static final int dsssdk_layout_keyboard_digit_4 = 2131362045;
        public static final int dsssdk_layout_keyboard_digit_5 = 2131362046;
        public static final int dsssdk_layout_keyboard_digit_6 = 2131362047;
        public static final int dsssdk_layout_keyboard_digit_7 = 2131362048;
        public static final int dsssdk_layout_keyboard_digit_8 = 2131362049;
        public static final int dsssdk_layout_keyboard_digit_9 = 2131362050;
        public static final int dsssdk_layout_keyboard_fingerprint = 2131362051;
        public static final int dsssdk_layout_message = 2131362052;
        public static final int dsssdk_layout_operation_info = 2131362053;
        public static final int dsssdk_layout_password_enter = 2131362054;
        public static final int dsssdk_layout_password_enter_dots = 2131362055;
        public static final int dsssdk_layout_security_warning = 2131362056;
        public static final int dsssdk_layout_toolbar = 2131362057;
        public static final int dsssdk_layout_toolbar_with_fingerprint = 2131362058;
        public static final int dsssdk_loader_description = 2131362059;
        public static final int dsssdk_loader_layout = 2131362060;
        public static final int dsssdk_loader_progress_bar = 2131362061;
        public static final int dsssdk_main_content = 2131362062;
        public static final int dsssdk_menu_item_view_printable_document = 2131362063;
        public static final int dsssdk_menu_item_view_raw_document = 2131362064;
        public static final int dsssdk_page_loader = 2131362065;
        public static final int dsssdk_password_enter_text = 2131362066;
        public static final int dsssdk_plain_loader_progress_bar = 2131362067;
        public static final int dsssdk_profile_item_name = 2131362068;
        public static final int dsssdk_profile_item_value = 2131362069;
        public static final int dsssdk_profile_title = 2131362070;
        public static final int dsssdk_qr_code_image_view = 2131362071;
        public static final int dsssdk_recyclerView = 2131362072;
        public static final int dsssdk_recycler_view_operation_info = 2131362073;
        public static final int dsssdk_recycler_view_pages = 2131362074;
        public static final int dsssdk_recycler_view_profile = 2131362075;
        public static final int dsssdk_selected_docs_count = 2131362076;
        public static final int dsssdk_sliderTitle = 2131362077;
        public static final int dsssdk_title = 2131362078;
        public static final int dsssdk_title_corrupt_file = 2131362079;
        public static final int dsssdk_title_enter_pin = 2131362080;
        public static final int dsssdk_toolbar = 2131362081;
        public static final int dsssdk_view_pdf_page_separator = 2131362082;
        public static final int dsssdk_webview_document = 2131362083;
        public static final int fragment_container = 2131362125;
        public static final int match_parent = 2131362195;
        public static final int root_layout = 2131362336;
        public static final int view_barcode_scanner = 2131362477;

        private id() {
        }
    }

    public static final class layout {
        public static final int dsssdk_activity_security_warnings = 2131558454;
        public static final int dsssdk_activity_single_fragment = 2131558455;
        public static final int dsssdk_activity_test = 2131558456;
        public static final int dsssdk_dialog_loader = 2131558457;
        public static final int dsssdk_dialog_message = 2131558458;
        public static final int dsssdk_dialog_security_warning = 2131558459;
        public static final int dsssdk_fragment_awaiting_device = 2131558460;
        public static final int dsssdk_fragment_create_password = 2131558461;
        public static final int dsssdk_fragment_credentials = 2131558462;
        public static final int dsssdk_fragment_document = 2131558463;
        public static final int dsssdk_fragment_operation = 2131558464;
        public static final int dsssdk_fragment_operation_info = 2131558465;
        public static final int dsssdk_fragment_profile = 2131558466;
        public static final int dsssdk_fragment_scanner = 2131558467;
        public static final int dsssdk_include_toolbar = 2131558468;
        public static final int dsssdk_include_toolbar_with_buttons = 2131558469;
        public static final int dsssdk_include_toolbar_with_fingerprint = 2131558470;
        public static final int dsssdk_item_document = 2131558471;
        public static final int dsssdk_item_document_page = 2131558472;
        public static final int dsssdk_item_operation_info = 2131558473;
        public static final int dsssdk_item_profile_info = 2131558474;
        public static final int dsssdk_layout_keyboard = 2131558475;
        public static final int dsssdk_layout_pin = 2131558476;
        public static final int dsssdk_menu_document_view_options = 2131558477;

        private layout() {
        }
    }

    public static final class raw {
        public static final int config = 2131886088;
        public static final int config64 = 2131886089;

        private raw() {
        }
    }

    public static final class string {
        public static final int CompanyName = 2131951629;
        public static final int dsssdk_action_approve_awaiting_device = 2131951817;
        public static final int dsssdk_action_cancel = 2131951818;
        public static final int dsssdk_action_check_registration_status = 2131951819;
        public static final int dsssdk_action_close = 2131951820;
        public static final int dsssdk_action_confirm_operation = 2131951821;
        public static final int dsssdk_action_confirm_profile = 2131951822;
        public static final int dsssdk_action_continue = 2131951823;
        public static final int dsssdk_action_continue_without_fingerprint = 2131951824;
        public static final int dsssdk_action_decline = 2131951825;
        public static final int dsssdk_action_keep_password = 2131951826;
        public static final int dsssdk_action_more_details = 2131951827;
        public static final int dsssdk_action_no = 2131951828;
        public static final int dsssdk_action_no_thanks = 2131951829;
        public static final int dsssdk_action_ok = 2131951830;
        public static final int dsssdk_action_postpone_checking_registration_status = 2131951831;
        public static final int dsssdk_action_reject_awaiting_device = 2131951832;
        public static final int dsssdk_action_retry = 2131951833;
        public static final int dsssdk_action_return = 2131951834;
        public static final int dsssdk_action_sign = 2131951835;
        public static final int dsssdk_action_view_pdf_document = 2131951836;
        public static final int dsssdk_action_view_raw_document = 2131951837;
        public static final int dsssdk_action_yes = 2131951838;
        public static final int dsssdk_dialog_camera_permissions = 2131951839;
        public static final int dsssdk_dialog_development_mode = 2131951840;
        public static final int dsssdk_dialog_error_downloading_document = 2131951841;
        public static final int dsssdk_dialog_failed_to_confirm_operation = 2131951842;
        public static final int dsssdk_dialog_failed_to_load_document = 2131951843;
        public static final int dsssdk_dialog_fingerprint_invalidated = 2131951844;
        public static final int dsssdk_dialog_fingerprint_usage_failed = 2131951845;
        public static final int dsssdk_dialog_internal_error_password_incorrect = 2131951846;
        public static final int dsssdk_dialog_no_antivirus = 2131951847;
        public static final int dsssdk_dialog_question_decline_docs = 2131951848;
        public static final int dsssdk_dialog_root_detected = 2131951849;
        public static final int dsssdk_dialog_spy_apps_detected = 2131951850;
        public static final int dsssdk_error_cannot_access_image = 2131951851;
        public static final int dsssdk_error_csp_init = 2131951852;
        public static final int dsssdk_error_csp_init_cannot_create_work_directory = 2131951853;
        public static final int dsssdk_error_csp_init_copying_resources = 2131951854;
        public static final int dsssdk_error_csp_init_creating_infrastructure = 2131951855;
        public static final int dsssdk_error_csp_init_invalid_integrity = 2131951856;
        public static final int dsssdk_error_csp_init_invalid_license = 2131951857;
        public static final int dsssdk_error_csp_init_no_context = 2131951858;
        public static final int dsssdk_error_csp_init_store_library_path = 2131951859;
        public static final int dsssdk_error_csp_init_trust_store_failed = 2131951860;
        public static final int dsssdk_error_file_is_not_image = 2131951861;
        public static final int dsssdk_error_fingerprint_no_crypto_object = 2131951862;
        public static final int dsssdk_error_fingerprint_not_supported = 2131951863;
        public static final int dsssdk_error_fingerprint_usage_failed = 2131951864;
        public static final int dsssdk_error_not_active_cert = 2131951865;
        public static final int dsssdk_error_opening_pdf = 2131951866;
        public static final int dsssdk_error_pass_do_not_match = 2131951867;
        public static final int dsssdk_error_pins_do_not_match = 2131951868;
        public static final int dsssdk_error_qr_not_recognized = 2131951869;
        public static final int dsssdk_error_qr_scanning = 2131951870;
        public static final int dsssdk_error_remaining_attempts = 2131951871;
        public static final int dsssdk_error_rendering_pdf = 2131951872;
        public static final int dsssdk_error_repeat_pins = 2131951873;
        public static final int dsssdk_error_tls = 2131951874;
        public static final int dsssdk_error_tls_cannot_load_certificates = 2131951875;
        public static final int dsssdk_error_tls_empty_list_of_certificates = 2131951876;
        public static final int dsssdk_error_tls_keystore_management = 2131951877;
        public static final int dsssdk_error_tls_malformed_url = 2131951878;
        public static final int dsssdk_error_tls_no_certificates_added_to_keystore = 2131951879;
        public static final int dsssdk_error_tls_no_such_algorithm = 2131951880;
        public static final int dsssdk_error_tls_provider_not_found = 2131951881;
        public static final int dsssdk_error_tls_ssl_context_not_initialized = 2131951882;
        public static final int dsssdk_error_tls_ssl_context_not_initialized_due_to_csp_exception = 2131951883;
        public static final int dsssdk_error_tls_ssl_context_not_initialized_due_to_csp_illegal_argument_exception = 2131951884;
        public static final int dsssdk_error_weak_pins = 2131951885;
        public static final int dsssdk_internal_error_activation_code_empty = 2131951886;
        public static final int dsssdk_internal_error_alien_qr_code_scanned = 2131951887;
        public static final int dsssdk_internal_error_backup_corrupted = 2131951888;
        public static final int dsssdk_internal_error_backup_incomplete = 2131951889;
        public static final int dsssdk_internal_error_cancelled = 2131951890;
        public static final int dsssdk_internal_error_canelled = 2131951891;
        public static final int dsssdk_internal_error_cryptography_operation_failed = 2131951892;
        public static final int dsssdk_internal_error_custom_ui_incorrect = 2131951893;
        public static final int dsssdk_internal_error_custom_ui_view_not_found = 2131951894;
        public static final int dsssdk_internal_error_device_not_found = 2131951895;
        public static final int dsssdk_internal_error_device_status_invalid = 2131951896;
        public static final int dsssdk_internal_error_file_access = 2131951897;
        public static final int dsssdk_internal_error_forgot_password = 2131951898;
        public static final int dsssdk_internal_error_general = 2131951899;
        public static final int dsssdk_internal_error_hardware_decryption = 2131951900;
        public static final int dsssdk_internal_error_hardware_encryption = 2131951901;
        public static final int dsssdk_internal_error_initializing_csp = 2131951902;
        public static final int dsssdk_internal_error_initializing_sdk = 2131951903;
        public static final int dsssdk_internal_error_key_already_activated = 2131951904;
        public static final int dsssdk_internal_error_key_flags_corrupted = 2131951905;
        public static final int dsssdk_internal_error_key_name_empty = 2131951906;
        public static final int dsssdk_internal_error_key_name_exists = 2131951907;
        public static final int dsssdk_internal_error_key_pair_not_found = 2131951908;
        public static final int dsssdk_internal_error_key_status_invalid = 2131951909;
        public static final int dsssdk_internal_error_keys_not_exportable = 2131951910;
        public static final int dsssdk_internal_error_list_certs_with_device = 2131951911;
        public static final int dsssdk_internal_error_max_records_count_exceeded = 2131951912;
        public static final int dsssdk_internal_error_method_misused = 2131951913;
        public static final int dsssdk_internal_error_missing_device_token = 2131951914;
        public static final int dsssdk_internal_error_native_function_failed_with_error_code = 2131951915;
        public static final int dsssdk_internal_error_native_function_failed_with_error_description = 2131951916;
        public static final int dsssdk_internal_error_native_libraries_not_loaded = 2131951917;
        public static final int dsssdk_internal_error_nfc_settings_unavailable = 2131951918;
        public static final int dsssdk_internal_error_no_context_passed = 2131951919;
        public static final int dsssdk_internal_error_no_root_certificate_found = 2131951920;
        public static final int dsssdk_internal_error_ok = 2131951921;
        public static final int dsssdk_internal_error_password_already_submitted = 2131951922;
        public static final int dsssdk_internal_error_password_empty = 2131951923;
        public static final int dsssdk_internal_error_password_policy_mismatch = 2131951924;
        public static final int dsssdk_internal_error_password_required = 2131951925;
        public static final int dsssdk_internal_error_permission_not_granted = 2131951926;
        public static final int dsssdk_internal_error_puk_not_set = 2131951927;
        public static final int dsssdk_internal_error_qr_mismatch = 2131951928;
        public static final int dsssdk_internal_error_registration_interrupted = 2131951929;
        public static final int dsssdk_internal_error_sdk_already_initialized = 2131951930;
        public static final int dsssdk_internal_error_sdk_is_blocked = 2131951931;
        public static final int dsssdk_internal_error_storage_operation_failed = 2131951932;
        public static final int dsssdk_internal_error_ui_closed = 2131951933;
        public static final int dsssdk_internal_error_ui_not_initialized = 2131951934;
        public static final int dsssdk_internal_error_user_not_found = 2131951935;
        public static final int dsssdk_internal_error_verification_declined = 2131951936;
        public static final int dsssdk_internal_error_wrong_activation_code = 2131951937;
        public static final int dsssdk_internal_error_wrong_qr = 2131951938;
        public static final int dsssdk_label_checking_registration_status = 2131951939;
        public static final int dsssdk_label_do_not_ask_again = 2131951940;
        public static final int dsssdk_label_enter_activation_code = 2131951941;
        public static final int dsssdk_label_enter_pas = 2131951942;
        public static final int dsssdk_label_enter_pin = 2131951943;
        public static final int dsssdk_label_forgot_password = 2131951944;
        public static final int dsssdk_label_keyboard_digit_0 = 2131951945;
        public static final int dsssdk_label_keyboard_digit_1 = 2131951946;
        public static final int dsssdk_label_keyboard_digit_2 = 2131951947;
        public static final int dsssdk_label_keyboard_digit_3 = 2131951948;
        public static final int dsssdk_label_keyboard_digit_4 = 2131951949;
        public static final int dsssdk_label_keyboard_digit_5 = 2131951950;
        public static final int dsssdk_label_keyboard_digit_6 = 2131951951;
        public static final int dsssdk_label_keyboard_digit_7 = 2131951952;
        public static final int dsssdk_label_keyboard_digit_8 = 2131951953;
        public static final int dsssdk_label_keyboard_digit_9 = 2131951954;
        public static final int dsssdk_label_keys_source_identifier_local = 2131951955;
        public static final int dsssdk_label_keys_source_identifier_rutoken = 2131951956;
        public static final int dsssdk_label_loading = 2131951957;
        public static final int dsssdk_label_operation_info = 2131951958;
        public static final int dsssdk_label_pas_instructions = 2131951959;
        public static final int dsssdk_label_qr_code = 2131951960;
        public static final int dsssdk_label_repeat_pas = 2131951961;
        public static final int dsssdk_label_repeat_pin = 2131951962;
        public static final int dsssdk_label_selected_docs_count = 2131951963;
        public static final int dsssdk_label_set_pas = 2131951964;
        public static final int dsssdk_label_set_pin = 2131951965;
        public static final int dsssdk_label_test_activity = 2131951966;
        public static final int dsssdk_label_use_standart_keyboard = 2131951967;
        public static final int dsssdk_message_analysing_image = 2131951968;
        public static final int dsssdk_message_blocked_due_no_antivirus = 2131951969;
        public static final int dsssdk_message_blocked_due_root_detected = 2131951970;
        public static final int dsssdk_message_blocked_due_spy_detected = 2131951971;
        public static final int dsssdk_message_camera_permissions = 2131951972;
        public static final int dsssdk_message_development_mode = 2131951973;
        public static final int dsssdk_message_device_not_confirmed = 2131951974;
        public static final int dsssdk_message_fingerprint_invalidated = 2131951975;
        public static final int dsssdk_message_fingerprint_required = 2131951976;
        public static final int dsssdk_message_focus_camera = 2131951977;
        public static final int dsssdk_message_no_antivirus = 2131951978;
        public static final int dsssdk_message_readd_fingerprint = 2131951979;
        public static final int dsssdk_message_root_detected = 2131951980;
        public static final int dsssdk_message_spy_apps_detected = 2131951981;
        public static final int dsssdk_message_use_fingerprint = 2131951982;
        public static final int dsssdk_message_use_fingerprint_pin = 2131951983;
        public static final int dsssdk_native_error_bad_data = 2131951984;
        public static final int dsssdk_native_error_container_exists = 2131951985;
        public static final int dsssdk_native_error_dll_failed = 2131951986;
        public static final int dsssdk_native_error_invalid_parameter = 2131951987;
        public static final int dsssdk_native_error_jni = 2131951988;
        public static final int dsssdk_native_error_key_not_exists = 2131951989;
        public static final int dsssdk_native_error_no_certificate = 2131951990;
        public static final int dsssdk_native_error_not_opened_container = 2131951991;
        public static final int dsssdk_native_error_removed_card = 2131951992;
        public static final int dsssdk_native_error_user_cancelled = 2131951993;
        public static final int dsssdk_native_error_wrong_pin = 2131951994;
        public static final int dsssdk_net_error_action_rejected = 2131951995;
        public static final int dsssdk_net_error_auth_device_blocked = 2131951996;
        public static final int dsssdk_net_error_auth_invalid_grant = 2131951997;
        public static final int dsssdk_net_error_auth_invalid_hmac = 2131951998;
        public static final int dsssdk_net_error_auth_invalid_kinit = 2131951999;
        public static final int dsssdk_net_error_auth_invalid_license = 2131952000;
        public static final int dsssdk_net_error_auth_key_expired_or_not_yet_valid = 2131952001;
        public static final int dsssdk_net_error_auth_kid_not_found = 2131952002;
        public static final int dsssdk_net_error_auth_repeated_nonce = 2131952003;
        public static final int dsssdk_net_error_auth_user_blocked = 2131952004;
        public static final int dsssdk_net_error_auth_via_mobile_app_not_assigned = 2131952005;
        public static final int dsssdk_net_error_awaiting_confirmation = 2131952006;
        public static final int dsssdk_net_error_bad_request_already_confirmed = 2131952007;
        public static final int dsssdk_net_error_bad_request_existing_device_fingerprint = 2131952008;
        public static final int dsssdk_net_error_bad_request_generated_alias_only = 2131952009;
        public static final int dsssdk_net_error_bad_request_invalid_device_fingerprint = 2131952010;
        public static final int dsssdk_net_error_bad_request_invalid_device_params = 2131952011;
        public static final int dsssdk_net_error_bad_request_invalid_email = 2131952012;
        public static final int dsssdk_net_error_bad_request_invalid_identifier = 2131952013;
        public static final int dsssdk_net_error_bad_request_invalid_input = 2131952014;
        public static final int dsssdk_net_error_bad_request_invalid_key_id = 2131952015;
        public static final int dsssdk_net_error_bad_request_invalid_login = 2131952016;
        public static final int dsssdk_net_error_bad_request_invalid_phone = 2131952017;
        public static final int dsssdk_net_error_bad_request_key_not_found = 2131952018;
        public static final int dsssdk_net_error_bad_request_not_qnique_phone = 2131952019;
        public static final int dsssdk_net_error_bad_request_not_unique_device_fingerprint = 2131952020;
        public static final int dsssdk_net_error_bad_request_not_unique_email = 2131952021;
        public static final int dsssdk_net_error_bad_request_not_unique_login = 2131952022;
        public static final int dsssdk_net_error_bad_request_operation_expired = 2131952023;
        public static final int dsssdk_net_error_bad_request_wrong_operation = 2131952024;
        public static final int dsssdk_net_error_cannot_parse_response = 2131952025;
        public static final int dsssdk_net_error_device_fignerprint_already_set = 2131952026;
        public static final int dsssdk_net_error_failed_to_calculate_hmac = 2131952027;
        public static final int dsssdk_net_error_failed_to_read_input_stream = 2131952028;
        public static final int dsssdk_net_error_failed_to_save_file = 2131952029;
        public static final int dsssdk_net_error_failed_to_sign_one_or_more_documents = 2131952030;
        public static final int dsssdk_net_error_general = 2131952031;
        public static final int dsssdk_net_error_handshake_failed = 2131952032;
        public static final int dsssdk_net_error_internal_server_error = 2131952033;
        public static final int dsssdk_net_error_invalid_document = 2131952034;
        public static final int dsssdk_net_error_invalid_pass = 2131952035;
        public static final int dsssdk_net_error_invalid_pin = 2131952036;
        public static final int dsssdk_net_error_no_internet = 2131952037;
        public static final int dsssdk_net_error_ok = 2131952038;
        public static final int dsssdk_net_error_operation_not_supported = 2131952039;
        public static final int dsssdk_net_error_password_required = 2131952040;
        public static final int dsssdk_net_error_requested_user_not_found = 2131952041;
        public static final int dsssdk_net_error_self_registration_forbidden = 2131952042;
        public static final int dsssdk_net_error_server_unavailable = 2131952043;
        public static final int dsssdk_net_error_ssl_exception = 2131952044;
        public static final int dsssdk_net_error_task_interrupted = 2131952045;
        public static final int dsssdk_net_error_timeout = 2131952046;
        public static final int dsssdk_net_error_tls_not_ready = 2131952047;
        public static final int dsssdk_net_error_url_not_found = 2131952048;
        public static final int dsssdk_net_error_weird_operation = 2131952049;
        public static final int dsssdk_net_error_wrong_device_status = 2131952050;
        public static final int dsssdk_title_about_operation = 2131952051;
        public static final int dsssdk_title_activation = 2131952052;
        public static final int dsssdk_title_choice_keys_source_identifier = 2131952053;
        public static final int dsssdk_title_confirm_awaiting_device = 2131952054;
        public static final int dsssdk_title_confirm_profile = 2131952055;
        public static final int dsssdk_title_device_pin_required = 2131952056;
        public static final int dsssdk_title_fingerprint_required = 2131952057;
        public static final int dsssdk_title_fingerprint_required_pin = 2131952058;
        public static final int dsssdk_title_pin_required = 2131952059;
        public static final int dsssdk_title_readd_fingerprint = 2131952060;
        public static final int dsssdk_title_scan_qr_at_original_device = 2131952061;
        public static final int dsssdk_title_test_activity = 2131952062;
        public static final int dsssdk_title_use_fingerprint = 2131952063;
        public static final int dsssdk_title_view_operation = 2131952064;

        private string() {
        }
    }

    public static final class style {
        public static final int dsssdk_ActionBar = 2132018310;
        public static final int dsssdk_AppDSSTheme = 2132018311;
        public static final int dsssdk_BaseDSSTheme = 2132018312;
        public static final int dsssdk_Button = 2132018313;
        public static final int dsssdk_Button_MoreDetails = 2132018314;
        public static final int dsssdk_Button_Primary = 2132018315;
        public static final int dsssdk_Button_Secondary = 2132018316;
        public static final int dsssdk_DialogAnimations = 2132018317;
        public static final int dsssdk_DialogButton = 2132018318;
        public static final int dsssdk_DialogFragment = 2132018319;
        public static final int dsssdk_DocumentMenu = 2132018320;
        public static final int dsssdk_DocumentMenuItem = 2132018321;
        public static final int dsssdk_FontCaption = 2132018322;
        public static final int dsssdk_FontMedium = 2132018323;
        public static final int dsssdk_FontRegular = 2132018324;
        public static final int dsssdk_FontRegular_Scanner = 2132018325;
        public static final int dsssdk_FontRegular_Status = 2132018326;
        public static final int dsssdk_KeyboardContainer = 2132018327;
        public static final int dsssdk_KeyboardItem = 2132018328;
        public static final int dsssdk_LoaderAnimations = 2132018329;
        public static final int dsssdk_OperationInfoTitle = 2132018330;
        public static final int dsssdk_OperationInfoValue = 2132018331;
        public static final int dsssdk_PasswordError = 2132018332;

        private style() {
        }
    }

    public static final class styleable {
        /**
         * <p>This symbol is the offset where the {@link ru.zaltevio.mydss.sdk.v2.R.attr#dsssdk_keyboard_item_height}
         * attribute's value can be found in the {@link #dsssdk_keyboard} array.
         *
         * @see ru.zaltevio.mydss.sdk.v2.R.attr#dsssdk_keyboard_item_height
         */
        public static final int dsssdk_keyboard_dsssdk_keyboard_item_height = 0;
        /**
         * <p>This symbol is the offset where the {@link ru.zaltevio.mydss.sdk.v2.R.attr#dsssdk_keyboard_item_width}
         * attribute's value can be found in the {@link #dsssdk_keyboard} array.
         *
         * @see ru.zaltevio.mydss.sdk.v2.R.attr#dsssdk_keyboard_item_width
         */
        public static final int dsssdk_keyboard_dsssdk_keyboard_item_width = 1;
        /**
         * Attributes of the PIN keyboard.
         *
         * @see #dsssdk_keyboard_dsssdk_keyboard_item_height
         * @see #dsssdk_keyboard_dsssdk_keyboard_item_width
         */
        public static final int[] dsssdk_keyboard = {
                2130968997, 2130968998
        };

        private styleable() {
        }
    }

    public static final class xml {
        public static final int dsssdk_file_paths_private = 2132148227;

        private xml() {
        }
    }
}
