/*
 * Copies localized interface text from the app's string resources into one private
 * SharedPreferences file, so other code can read strings by plain key names.
 * set_language_resources takes a code, "En" or "Fa", and records it in Utils.chosen_language and
 * in the preferences. It then sets Utils.layout_direction, overwrites the unprefixed keys with
 * that language's resources, and passes the stored "font" value to Utils.fontManager.
 * store_language_data writes EN_- and FA_-prefixed copies and fills the unprefixed keys with FA_
 * text, without touching the chosen-language state. Calling store_language_data first and
 * set_language_resources after it leaves the chosen language's text in the unprefixed keys.
 */
package com.quadefen.ximaindustryapp.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.quadefen.ximaindustryapp.R;

/**
 * The class has only static methods and keeps no fields of its own. Everything it changes lives
 * either in the SharedPreferences file named by Utils.PREFS_LANG or in static fields of Utils. Its
 * effects are therefore seen by every part of the process and are not tied to the Context a caller
 * passes in; the Context is used only to open the file and to resolve string resources.
 */
public class LanguagePack {

    /**
     * Switches the stored interface text to one language. chosen_language must not be null: the
     * equals test below would throw a NullPointerException after Utils.chosen_language has already
     * been set to null and before anything is applied, so nothing reaches the file. Only the exact
     * codes "En" and "Fa" rewrite text. Any other code, for example "EN", is still saved as the
     * chosen language, but layout_direction and every text key keep their previous values. The
     * font step at the end then runs on whatever "font" value was already there.
     */
    public static void set_language_resources(Context context, String chosen_language) {
        // The same file name is opened in store_language_data, so both methods write into one key
        // space and can overwrite each other's unprefixed keys.
        SharedPreferences sp = context.getSharedPreferences(Utils.PREFS_LANG, Context.MODE_PRIVATE);
        // Each putString below only stages a change in this Editor. No reader of the file sees any
        // of them until editor.apply() runs at the end of the method. If getString or anything
        // else throws before that point, all the staged values are dropped together, so the file
        // never holds a half-written language.
        SharedPreferences.Editor editor = sp.edit();

        // This static field changes at once, before the preference is saved and before the code is
        // checked. It changes even for codes that neither branch handles, so code that reads
        // Utils.chosen_language can see a value for which no text was loaded. For example, after a
        // call with "De", Utils.chosen_language is "De" while every text key still holds the
        // previous language.
        Utils.chosen_language = chosen_language;
        // The code is saved through the same Editor as the text, so it and the text become visible
        // together on apply. It is stored even when the value matches neither branch, so a later
        // read of Utils.PREFS_CHOSEN_LANGUAGE can return a code that this method would not
        // translate if it were passed back in.
        editor.putString(Utils.PREFS_CHOSEN_LANGUAGE, chosen_language);

        // String.equals is exact and case-sensitive. "en", "EN" or "En " with a trailing space
        // fall through both branches. Any code that saves or passes the language must use exactly
        // "En" or "Fa" for text to be loaded.
        if(chosen_language.equals("En")) {
            // There is no else branch, so only the two recognised codes assign
            // Utils.layout_direction. The En branch sets 1 and the Fa branch sets 0; an
            // unrecognised code keeps whatever value the field already had.
            Utils.layout_direction = 1;

            // From here on the En branch stores resolved text, not resource ids. Each value is the
            // string that context.getResources() returns at the time of the call, as a plain
            // String with any resource styling dropped by getString. The unprefixed key names are
            // the contract with the code that reads them. Renaming one here also means renaming it
            // in the Fa branch and in the unprefixed block of store_language_data, or readers will
            // find stale or missing text.
            editor.putString("disconnected_string", context.getResources().getString(R.string.EN_disconnected_string));
            editor.putString("disconnected_status_string", context.getResources().getString(R.string.EN_disconnected_status_string));
            editor.putString("connected_status_string", context.getResources().getString(R.string.EN_connected_status_string));
            // The key txt_skip is filled from a resource named EN_persian_txt_skip, so key names
            // and resource names do not always line up. The Fa branch fills the same key from
            // FA_persian_txt_skip, and store_language_data keeps its copy under
            // EN_persian_txt_skip rather than EN_txt_skip.
            editor.putString("txt_skip", context.getResources().getString(R.string.EN_persian_txt_skip));
            editor.putString("server_error", context.getResources().getString(R.string.EN_server_error));
            // SharedPreferences keys are case-sensitive and are matched character for character.
            // Keys in this method mix capitalised prefixes such as TwoButtonDialog_, Upgrade_ and
            // Monitoring_ with lowercase ones such as upgrade_the_drive_ and upgrading_txt. Each
            // must be read back with exactly the capitalisation written here.
            editor.putString("TwoButtonDialog_ok_txt", context.getResources().getString(R.string.EN_TwoButtonDialog_ok_txt));
            editor.putString("TwoButtonDialog_cancel_txt", context.getResources().getString(R.string.EN_TwoButtonDialog_cancel_txt));
            editor.putString("TwoButtonDialog_back_pressed_txt", context.getResources().getString(R.string.EN_TwoButtonDialog_back_pressed_txt));
            editor.putString("TwoButtonDialog_back_pressed_title", context.getResources().getString(R.string.EN_TwoButtonDialog_back_pressed_title));
            // The two gotoboot keys are written by both branches of this method but not by the
            // unprefixed block of store_language_data. A later call to store_language_data
            // therefore leaves them in the language last chosen here. If this method has never
            // run, these keys are not set by the code in this class.
            editor.putString("TwoButtonDialog_gotoboot_pressed_txt", context.getResources().getString(R.string.EN_TwoButtonDialog_gotoboot_pressed_txt));
            editor.putString("TwoButtonDialog_gotoboot_pressed_title", context.getResources().getString(R.string.EN_TwoButtonDialog_gotoboot_pressed_title));
            // Upgrading_message and upgrading_txt are separate keys filled from separate
            // resources. Their names differ only in capitalisation and suffix, so a reader must
            // pick the one it means; writing one does not change the other.
            editor.putString("Upgrading_message", context.getResources().getString(R.string.EN_Upgrading_message));
            editor.putString("login_send_sms_message", context.getResources().getString(R.string.EN_login_send_sms_message));
            editor.putString("sms_message", context.getResources().getString(R.string.EN_sms_message));
            editor.putString("sms_number_error_message", context.getResources().getString(R.string.EN_sms_number_error_message));
            editor.putString("sms_verification_error_message", context.getResources().getString(R.string.EN_sms_verification_error_message));
            editor.putString("retry_message", context.getResources().getString(R.string.EN_retry_message));
            editor.putString("connection_error_message", context.getResources().getString(R.string.EN_connection_error_message));
            // The three connection messages written here, connection_error_message,
            // connecting_message and connecting_bluetooth_message, are also written with Persian
            // text by the unprefixed block of store_language_data. If that method runs after this
            // one, it replaces these English values.
            editor.putString("connecting_message", context.getResources().getString(R.string.EN_connecting_message));
            editor.putString("connecting_bluetooth_message", context.getResources().getString(R.string.EN_connecting_bluetooth_message));
            editor.putString("go_to_boot_message", context.getResources().getString(R.string.EN_go_to_boot_message));
            editor.putString("boot_error_message", context.getResources().getString(R.string.EN_boot_error_message));
            editor.putString("alarm_message", context.getResources().getString(R.string.EN_alarm_message));
            editor.putString("usb_not_auth_message", context.getResources().getString(R.string.EN_usb_not_auth_message));
            editor.putString("drive_connection_lost_message", context.getResources().getString(R.string.EN_drive_connection_lost_message));
            editor.putString("device_not_supported_message", context.getResources().getString(R.string.EN_device_not_supported_message));
            editor.putString("device_get_parameters_message", context.getResources().getString(R.string.EN_device_get_parameters_message));
            editor.putString("collect_data_error_message", context.getResources().getString(R.string.EN_collect_data_error_message));
            editor.putString("installation_error_message", context.getResources().getString(R.string.EN_installation_error_message));
            editor.putString("restore_boot_file_message", context.getResources().getString(R.string.EN_restore_boot_file_message));
            editor.putString("stored_boot_file_message", context.getResources().getString(R.string.EN_stored_boot_file_message));
            editor.putString("server_boot_file_message", context.getResources().getString(R.string.EN_server_boot_file_message));
            editor.putString("server_file_collecting_method_message", context.getResources().getString(R.string.EN_server_file_collecting_method_message));
            // The main_* and upgrade_the_drive_* keys come in main/sub pairs, and both halves of
            // each pair are staged in the same branch and applied together. After one call, a pair
            // never mixes text from the two languages.
            editor.putString("connect_to_drive_txt", context.getResources().getString(R.string.EN_connect_to_drive_txt));
            editor.putString("upgrade_the_drive_main_txt", context.getResources().getString(R.string.EN_upgrade_the_drive_main_txt));
            editor.putString("upgrade_the_drive_sub_txt", context.getResources().getString(R.string.EN_upgrade_the_drive_sub_txt));
            editor.putString("main_parameter_main_txt", context.getResources().getString(R.string.EN_main_parameter_main_txt));
            editor.putString("main_parameter_sub_txt", context.getResources().getString(R.string.EN_main_parameter_sub_txt));
            // Despite the _layout suffix, these keys hold text taken from R.string, exactly like
            // the _txt keys. This method stores no layout resources or layout ids, only strings.
            editor.putString("main_monitor_main_layout", context.getResources().getString(R.string.EN_main_monitor_main_layout));
            editor.putString("main_monitor_sub_layout", context.getResources().getString(R.string.EN_main_monitor_sub_layout));
            editor.putString("main_transfer_main_layout", context.getResources().getString(R.string.EN_main_transfer_main_layout));
            editor.putString("main_transfer_sub_layout", context.getResources().getString(R.string.EN_main_transfer_sub_layout));
            editor.putString("main_upgrade_main_layout", context.getResources().getString(R.string.EN_main_upgrade_main_layout));
            editor.putString("main_upgrade_sub_layout", context.getResources().getString(R.string.EN_main_upgrade_sub_layout));
            editor.putString("main_alarm_main_layout", context.getResources().getString(R.string.EN_main_alarm_main_layout));
            editor.putString("main_alarm_sub_layout", context.getResources().getString(R.string.EN_main_alarm_sub_layout));
            editor.putString("main_info_main_layout", context.getResources().getString(R.string.EN_main_info_main_layout));
            editor.putString("main_info_sub_layout", context.getResources().getString(R.string.EN_main_info_sub_layout));
            // In this branch the two download keys come after the info keys, while the Fa branch
            // puts them before the alarm keys. Order inside one Editor has no effect when every
            // key is distinct; only a second put to the same key within one batch would replace
            // the first.
            editor.putString("main_download_file_main_txt", context.getResources().getString(R.string.EN_main_download_file_main_txt));
            editor.putString("main_download_file_sub_txt", context.getResources().getString(R.string.EN_main_download_file_sub_txt));
            editor.putString("location_off_error", context.getResources().getString(R.string.EN_location_off_error));
            editor.putString("start_monitoring_message_txt", context.getResources().getString(R.string.EN_start_monitoring_message_txt));
            // The login and sign-up keys are stored with every other key in the same single apply.
            // A screen that reads them right after this method returns gets the new language from
            // the in-memory copy, without waiting for the disk write.
            editor.putString("login_signUp_message", context.getResources().getString(R.string.EN_login_signUp_message));
            editor.putString("login_signUp_send_button_message", context.getResources().getString(R.string.EN_login_signUp_send_button_message));
            editor.putString("menu_account_info_txt", context.getResources().getString(R.string.EN_menu_account_info_txt));
            editor.putString("menu_tutorial_txt", context.getResources().getString(R.string.EN_menu_tutorial_txt));
            editor.putString("menu_info_txt", context.getResources().getString(R.string.EN_menu_info_txt));
            editor.putString("menu_contact_txt", context.getResources().getString(R.string.EN_menu_contact_txt));
            editor.putString("menu_logout_txt", context.getResources().getString(R.string.EN_menu_logout_txt));
            // The Upgrade_* button and status keys are capitalised, while the upgrade_the_drive_*
            // keys written earlier are lowercase. Both groups are independent entries in the file.
            editor.putString("Upgrade_install_program_button", context.getResources().getString(R.string.EN_Upgrade_install_program_button));
            editor.putString("Upgrade_upload_program_button", context.getResources().getString(R.string.EN_Upgrade_upload_program_button));
            editor.putString("Upgrade_receiving_server_data_txt", context.getResources().getString(R.string.EN_Upgrade_receiving_server_data_txt));
            editor.putString("Upgrade_guidance_text_txt", context.getResources().getString(R.string.EN_Upgrade_guidance_text_txt));
            editor.putString("Upgrade_error_txt", context.getResources().getString(R.string.EN_Upgrade_error_txt));
            editor.putString("Uploading_error",context.getResources().getString(R.string.EN_Uploading_error));
            editor.putString("upgrading_txt",context.getResources().getString(R.string.EN_upgrading_txt));
            // Key names here keep the spellings of their resources, for example titile, Alaram and
            // mmonitoring. Readers must use these spellings verbatim; a lookup with a different
            // spelling gets the caller's default or null instead of this text.
            editor.putString("login_verify_titile_txt",context.getResources().getString(R.string.EN_login_verify_titile_txt));
            editor.putString("login_verify_detail_txt",context.getResources().getString(R.string.EN_login_verify_detail_txt));
            editor.putString("verify_txt",context.getResources().getString(R.string.EN_verify_txt));
            editor.putString("Alaram_history_title_txt",context.getResources().getString(R.string.EN_Alaram_history_title_txt));
            editor.putString("Alaram_history_last_alarm_txt",context.getResources().getString(R.string.EN_Alaram_history_last_alarm_txt));
            // The Monitoring_* keys are stored as text only. Nothing in this class formats numbers
            // or units into them, so any value shown next to them is added by the code that reads
            // the keys.
            editor.putString("Monitoring_output_current_txt",context.getResources().getString(R.string.EN_Monitoring_output_current_txt));
            editor.putString("Monitoring_output_frequency_txt",context.getResources().getString(R.string.EN_Monitoring_output_frequency_txt));
            editor.putString("Monitoring_reference_frequency_txt",context.getResources().getString(R.string.EN_Monitoring_reference_frequency_txt));
            editor.putString("Monitoring_motor_speed_txt",context.getResources().getString(R.string.EN_Monitoring_motor_speed_txt));
            editor.putString("Monitoring_dashboard_txt",context.getResources().getString(R.string.EN_Monitoring_dashboard_txt));
            editor.putString("Monitoring_in_out_txt",context.getResources().getString(R.string.EN_Monitoring_in_out_txt));
            editor.putString("Monitoring_feedback_txt",context.getResources().getString(R.string.EN_Monitoring_feedback_txt));
            editor.putString("Monitoring_monitoring_output_txt",context.getResources().getString(R.string.EN_Monitoring_monitoring_output_txt));
            editor.putString("Monitoring_monitoring_inputoutput_txt",context.getResources().getString(R.string.EN_Monitoring_monitoring_inputoutput_txt));
            editor.putString("Monitoring_monitoring_V1_txt",context.getResources().getString(R.string.EN_Monitoring_monitoring_V1_txt));
            editor.putString("Monitoring_monitoring_V2_txt",context.getResources().getString(R.string.EN_Monitoring_monitoring_V2_txt));
            editor.putString("Monitoring_monitoring_I1_txt",context.getResources().getString(R.string.EN_Monitoring_monitoring_I1_txt));
            // Stop, error and start each get their own key, all filled from the same language's
            // resources. A reader that chooses among them by state gets consistent wording after a
            // single call.
            editor.putString("Monitoring_mmonitoring_state_stop_txt",context.getResources().getString(R.string.EN_Monitoring_mmonitoring_state_stop_txt));
            editor.putString("Monitoring_mmonitoring_state_error_txt",context.getResources().getString(R.string.EN_Monitoring_mmonitoring_state_error_txt));
            editor.putString("Monitoring_mmonitoring_state_start_txt",context.getResources().getString(R.string.EN_Monitoring_mmonitoring_state_start_txt));
            editor.putString("Monitoring_status_txt",context.getResources().getString(R.string.EN_Monitoring_status_txt));
            // TwoButtonDialog_error_title_txt sits among the Monitoring keys only by position in
            // the code. Grouping has no effect on storage, since every key is a separate entry in
            // the same file.
            editor.putString("TwoButtonDialog_error_title_txt",context.getResources().getString(R.string.EN_TwoButtonDialog_error_title_txt));
            editor.putString("Monitoring_monitoring_feedback_state_txt",context.getResources().getString(R.string.EN_Monitoring_monitoring_feedback_state_txt));
            // The active and deactive keys form a pair of opposite labels. Both are written in
            // both branches, so switching language replaces the two together.
            editor.putString("Monitoring_feedback_state_active",context.getResources().getString(R.string.EN_Monitoring_feedback_state_active));
            editor.putString("Monitoring_feedback_state_deactive",context.getResources().getString(R.string.EN_Monitoring_feedback_state_deactive));
            editor.putString("Transfer_page_title_txt",context.getResources().getString(R.string.EN_Transfer_page_title_txt));
            editor.putString("Transfer_upload_txt",context.getResources().getString(R.string.EN_Transfer_upload_txt));
            editor.putString("Transfer_save_txt",context.getResources().getString(R.string.EN_Transfer_save_txt));
            editor.putString("Transfer_upload_file_txt",context.getResources().getString(R.string.EN_Transfer_upload_file_txt));
            // success_message is placed among the Transfer_* keys, but it is a plain key like any
            // other and carries no Transfer_ prefix. Readers look it up as "success_message".
            editor.putString("success_message",context.getResources().getString(R.string.EN_success_message));
            editor.putString("Transfer_set_parameters_error",context.getResources().getString(R.string.EN_Transfer_set_parameters_error));
            editor.putString("Transfer_changing_parameters",context.getResources().getString(R.string.EN_Transfer_changing_parameters));
            editor.putString("TwoButtonDialog_offline_txt",context.getResources().getString(R.string.EN_TwoButtonDialog_offline_txt));
            editor.putString("Transfer_deleting_parameters_message",context.getResources().getString(R.string.EN_Transfer_deleting_parameters_message));
            editor.putString("Upgrade_stored_txt",context.getResources().getString(R.string.EN_Upgrade_stored_txt));
            // file_name is stored here as resource text like every other key. This method never
            // opens, creates or checks a file with that value.
            editor.putString("file_name",context.getResources().getString(R.string.EN_file_name));
            editor.putString("search_txt",context.getResources().getString(R.string.EN_search_txt));
            // This is the value the last step of the method reads back under the key "font".
            // Writing the En font text here is what lets that step hand the English font to
            // Utils.fontManager, provided Utils.Lang_prefs reads this same file. Without this put,
            // that step would fall back to the FA_font default or to a value left from an earlier
            // call.
            editor.putString("font",context.getResources().getString(R.string.EN_font));
            // The bluetooth_* dialog keys are written in both branches. The unprefixed block of
            // store_language_data rewrites them with Persian text, so calling the two methods in
            // the wrong order leaves Persian text in these dialogs.
            editor.putString("bluetooth_device_dialog_ok",context.getResources().getString(R.string.EN_bluetooth_device_dialog_ok));
            editor.putString("bluetooth_device_dialog_cancel",context.getResources().getString(R.string.EN_bluetooth_device_dialog_cancel));
            editor.putString("bluetooth_device_dialog_connected_txt",context.getResources().getString(R.string.EN_bluetooth_device_dialog_connected_txt));
            editor.putString("bluetooth_device_dialog_disconnect_button",context.getResources().getString(R.string.EN_bluetooth_device_dialog_disconnect_button));
            editor.putString("bluetooth_device_no_device_txt",context.getResources().getString(R.string.EN_bluetooth_device_no_device_txt));
            editor.putString("bluetooth_device_dialog_title",context.getResources().getString(R.string.EN_bluetooth_device_dialog_title));
            editor.putString("bluetooth_connect_button",context.getResources().getString(R.string.EN_bluetooth_connect_button));
            // These three keys contain spaces, and the last ends in a colon and a trailing space:
            // "Continue with Drive number: ". Lookups must reproduce them exactly, including that
            // final space. None of the three has an EN_ or FA_ copy in store_language_data, and
            // that method never overwrites them.
            editor.putString("Drive number",context.getResources().getString(R.string.EN_DriveNum_txt));
            editor.putString("Continue",context.getResources().getString(R.string.EN_TwoButtonDialog_continue_txt));
            editor.putString("Continue with Drive number: ",context.getResources().getString(R.string.EN_TwoButtonDialog_continue_drive_num_txt));


        } else if(chosen_language.equals("Fa")){
            // The Fa branch stores 0 in Utils.layout_direction and then writes the same unprefixed
            // keys as the En branch, each filled from its FA_ resource. Because both branches
            // cover the same keys, whichever branch ran last decides all the text this method
            // manages.
            Utils.layout_direction = 0;

            // Mirrors the En list key for key, with FA_ resources. A key added to one branch needs
            // its partner in the other, or that key keeps the previous language's text after a
            // switch.
            editor.putString("disconnected_string", context.getResources().getString(R.string.FA_disconnected_string));
            editor.putString("disconnected_status_string", context.getResources().getString(R.string.FA_disconnected_status_string));
            editor.putString("connected_status_string", context.getResources().getString(R.string.FA_connected_status_string));
            // As in the En branch, txt_skip is filled from a resource whose name contains persian,
            // here FA_persian_txt_skip. The key itself is the same in both branches.
            editor.putString("txt_skip", context.getResources().getString(R.string.FA_persian_txt_skip));
            editor.putString("server_error", context.getResources().getString(R.string.FA_server_error));
            editor.putString("TwoButtonDialog_ok_txt", context.getResources().getString(R.string.FA_TwoButtonDialog_ok_txt));
            editor.putString("TwoButtonDialog_cancel_txt", context.getResources().getString(R.string.FA_TwoButtonDialog_cancel_txt));
            editor.putString("TwoButtonDialog_back_pressed_txt", context.getResources().getString(R.string.FA_TwoButtonDialog_back_pressed_txt));
            editor.putString("TwoButtonDialog_back_pressed_title", context.getResources().getString(R.string.FA_TwoButtonDialog_back_pressed_title));
            editor.putString("TwoButtonDialog_gotoboot_pressed_txt", context.getResources().getString(R.string.FA_TwoButtonDialog_gotoboot_pressed_txt));
            editor.putString("TwoButtonDialog_gotoboot_pressed_title", context.getResources().getString(R.string.FA_TwoButtonDialog_gotoboot_pressed_title));
            editor.putString("Upgrading_message", context.getResources().getString(R.string.FA_Upgrading_message));
            editor.putString("login_send_sms_message", context.getResources().getString(R.string.FA_login_send_sms_message));
            editor.putString("sms_message", context.getResources().getString(R.string.FA_sms_message));
            editor.putString("sms_number_error_message", context.getResources().getString(R.string.FA_sms_number_error_message));
            editor.putString("sms_verification_error_message", context.getResources().getString(R.string.FA_sms_verification_error_message));
            editor.putString("retry_message", context.getResources().getString(R.string.FA_retry_message));
            editor.putString("connection_error_message", context.getResources().getString(R.string.FA_connection_error_message));
            editor.putString("connecting_message", context.getResources().getString(R.string.FA_connecting_message));
            editor.putString("connecting_bluetooth_message", context.getResources().getString(R.string.FA_connecting_bluetooth_message));
            editor.putString("go_to_boot_message", context.getResources().getString(R.string.FA_go_to_boot_message));
            editor.putString("boot_error_message", context.getResources().getString(R.string.FA_boot_error_message));
            editor.putString("alarm_message", context.getResources().getString(R.string.FA_alarm_message));
            editor.putString("usb_not_auth_message", context.getResources().getString(R.string.FA_usb_not_auth_message));
            editor.putString("drive_connection_lost_message", context.getResources().getString(R.string.FA_drive_connection_lost_message));
            editor.putString("device_not_supported_message", context.getResources().getString(R.string.FA_device_not_supported_message));
            editor.putString("device_get_parameters_message", context.getResources().getString(R.string.FA_device_get_parameters_message));
            editor.putString("collect_data_error_message", context.getResources().getString(R.string.FA_collect_data_error_message));
            editor.putString("installation_error_message", context.getResources().getString(R.string.FA_installation_error_message));
            editor.putString("restore_boot_file_message", context.getResources().getString(R.string.FA_restore_boot_file_message));
            editor.putString("stored_boot_file_message", context.getResources().getString(R.string.FA_stored_boot_file_message));
            editor.putString("server_boot_file_message", context.getResources().getString(R.string.FA_server_boot_file_message));
            editor.putString("server_file_collecting_method_message", context.getResources().getString(R.string.FA_server_file_collecting_method_message));
            editor.putString("connect_to_drive_txt", context.getResources().getString(R.string.FA_connect_to_drive_txt));
            editor.putString("upgrade_the_drive_main_txt", context.getResources().getString(R.string.FA_upgrade_the_drive_main_txt));
            editor.putString("upgrade_the_drive_sub_txt", context.getResources().getString(R.string.FA_upgrade_the_drive_sub_txt));
            editor.putString("main_parameter_main_txt", context.getResources().getString(R.string.FA_main_parameter_main_txt));
            editor.putString("main_parameter_sub_txt", context.getResources().getString(R.string.FA_main_parameter_sub_txt));
            editor.putString("main_monitor_main_layout", context.getResources().getString(R.string.FA_main_monitor_main_layout));
            editor.putString("main_monitor_sub_layout", context.getResources().getString(R.string.FA_main_monitor_sub_layout));
            editor.putString("main_transfer_main_layout", context.getResources().getString(R.string.FA_main_transfer_main_layout));
            editor.putString("main_transfer_sub_layout", context.getResources().getString(R.string.FA_main_transfer_sub_layout));
            editor.putString("main_upgrade_main_layout", context.getResources().getString(R.string.FA_main_upgrade_main_layout));
            editor.putString("main_upgrade_sub_layout", context.getResources().getString(R.string.FA_main_upgrade_sub_layout));
            // The download keys appear earlier here than in the En branch. The order does not
            // matter because each key is put once per batch.
            editor.putString("main_download_file_main_txt", context.getResources().getString(R.string.FA_main_download_file_main_txt));
            editor.putString("main_download_file_sub_txt", context.getResources().getString(R.string.FA_main_download_file_sub_txt));
            // The alarm and info main/sub pairs are staged in the same batch as the download keys
            // just before them. All of them switch language together on apply.
            editor.putString("main_alarm_main_layout", context.getResources().getString(R.string.FA_main_alarm_main_layout));
            editor.putString("main_alarm_sub_layout", context.getResources().getString(R.string.FA_main_alarm_sub_layout));
            editor.putString("main_info_main_layout", context.getResources().getString(R.string.FA_main_info_main_layout));
            editor.putString("main_info_sub_layout", context.getResources().getString(R.string.FA_main_info_sub_layout));
            editor.putString("location_off_error", context.getResources().getString(R.string.FA_location_off_error));
            editor.putString("start_monitoring_message_txt", context.getResources().getString(R.string.FA_start_monitoring_message_txt));
            editor.putString("login_signUp_message", context.getResources().getString(R.string.FA_login_signUp_message));
            editor.putString("login_signUp_send_button_message", context.getResources().getString(R.string.FA_login_signUp_send_button_message));
            editor.putString("menu_account_info_txt", context.getResources().getString(R.string.FA_menu_account_info_txt));
            editor.putString("menu_tutorial_txt", context.getResources().getString(R.string.FA_menu_tutorial_txt));
            editor.putString("menu_info_txt", context.getResources().getString(R.string.FA_menu_info_txt));
            editor.putString("menu_contact_txt", context.getResources().getString(R.string.FA_menu_contact_txt));
            editor.putString("menu_logout_txt", context.getResources().getString(R.string.FA_menu_logout_txt));
            editor.putString("Upgrade_install_program_button", context.getResources().getString(R.string.FA_Upgrade_install_program_button));
            editor.putString("Upgrade_upload_program_button", context.getResources().getString(R.string.FA_Upgrade_upload_program_button));
            editor.putString("Upgrade_receiving_server_data_txt", context.getResources().getString(R.string.FA_Upgrade_receiving_server_data_txt));
            editor.putString("Upgrade_guidance_text_txt", context.getResources().getString(R.string.FA_Upgrade_guidance_text_txt));
            editor.putString("Upgrade_error_txt", context.getResources().getString(R.string.FA_Upgrade_error_txt));
            editor.putString("Uploading_error",context.getResources().getString(R.string.FA_Uploading_error));
            editor.putString("upgrading_txt",context.getResources().getString(R.string.FA_upgrading_txt));
            // The same spellings as in the En branch, such as titile and Alaram, are used here.
            // The keys written in both branches stay identical, so a reader finds the entry
            // whichever language was chosen.
            editor.putString("login_verify_titile_txt",context.getResources().getString(R.string.FA_login_verify_titile_txt));
            editor.putString("login_verify_detail_txt",context.getResources().getString(R.string.FA_login_verify_detail_txt));
            editor.putString("verify_txt",context.getResources().getString(R.string.FA_verify_txt));
            editor.putString("Alaram_history_title_txt",context.getResources().getString(R.string.FA_Alaram_history_title_txt));
            editor.putString("Alaram_history_last_alarm_txt",context.getResources().getString(R.string.FA_Alaram_history_last_alarm_txt));
            editor.putString("Monitoring_output_current_txt",context.getResources().getString(R.string.FA_Monitoring_output_current_txt));
            editor.putString("Monitoring_output_frequency_txt",context.getResources().getString(R.string.FA_Monitoring_output_frequency_txt));
            editor.putString("Monitoring_reference_frequency_txt",context.getResources().getString(R.string.FA_Monitoring_reference_frequency_txt));
            editor.putString("Monitoring_motor_speed_txt",context.getResources().getString(R.string.FA_Monitoring_motor_speed_txt));
            editor.putString("Monitoring_dashboard_txt",context.getResources().getString(R.string.FA_Monitoring_dashboard_txt));
            editor.putString("Monitoring_in_out_txt",context.getResources().getString(R.string.FA_Monitoring_in_out_txt));
            editor.putString("Monitoring_feedback_txt",context.getResources().getString(R.string.FA_Monitoring_feedback_txt));
            editor.putString("Monitoring_monitoring_output_txt",context.getResources().getString(R.string.FA_Monitoring_monitoring_output_txt));
            editor.putString("Monitoring_monitoring_inputoutput_txt",context.getResources().getString(R.string.FA_Monitoring_monitoring_inputoutput_txt));
            editor.putString("Monitoring_monitoring_V1_txt",context.getResources().getString(R.string.FA_Monitoring_monitoring_V1_txt));
            editor.putString("Monitoring_monitoring_V2_txt",context.getResources().getString(R.string.FA_Monitoring_monitoring_V2_txt));
            editor.putString("Monitoring_monitoring_I1_txt",context.getResources().getString(R.string.FA_Monitoring_monitoring_I1_txt));
            editor.putString("Monitoring_mmonitoring_state_stop_txt",context.getResources().getString(R.string.FA_Monitoring_mmonitoring_state_stop_txt));
            editor.putString("Monitoring_mmonitoring_state_error_txt",context.getResources().getString(R.string.FA_Monitoring_mmonitoring_state_error_txt));
            editor.putString("Monitoring_mmonitoring_state_start_txt",context.getResources().getString(R.string.FA_Monitoring_mmonitoring_state_start_txt));
            editor.putString("Monitoring_status_txt",context.getResources().getString(R.string.FA_Monitoring_status_txt));
            editor.putString("TwoButtonDialog_error_title_txt",context.getResources().getString(R.string.FA_TwoButtonDialog_error_title_txt));
            editor.putString("Monitoring_monitoring_feedback_state_txt",context.getResources().getString(R.string.FA_Monitoring_monitoring_feedback_state_txt));
            editor.putString("Monitoring_feedback_state_active",context.getResources().getString(R.string.FA_Monitoring_feedback_state_active));
            editor.putString("Monitoring_feedback_state_deactive",context.getResources().getString(R.string.FA_Monitoring_feedback_state_deactive));
            editor.putString("Transfer_page_title_txt",context.getResources().getString(R.string.FA_Transfer_page_title_txt));
            editor.putString("Transfer_upload_txt",context.getResources().getString(R.string.FA_Transfer_upload_txt));
            editor.putString("Transfer_save_txt",context.getResources().getString(R.string.FA_Transfer_save_txt));
            editor.putString("Transfer_upload_file_txt",context.getResources().getString(R.string.FA_Transfer_upload_file_txt));
            editor.putString("success_message",context.getResources().getString(R.string.FA_success_message));
            editor.putString("Transfer_set_parameters_error",context.getResources().getString(R.string.FA_Transfer_set_parameters_error));
            editor.putString("Transfer_changing_parameters",context.getResources().getString(R.string.FA_Transfer_changing_parameters));
            editor.putString("TwoButtonDialog_offline_txt",context.getResources().getString(R.string.FA_TwoButtonDialog_offline_txt));
            editor.putString("Transfer_deleting_parameters_message",context.getResources().getString(R.string.FA_Transfer_deleting_parameters_message));
            editor.putString("Upgrade_stored_txt",context.getResources().getString(R.string.FA_Upgrade_stored_txt));
            editor.putString("file_name",context.getResources().getString(R.string.FA_file_name));
            editor.putString("search_txt",context.getResources().getString(R.string.FA_search_txt));
            // For Fa, the stored "font" value is FA_font, which is also the default used by the
            // last step of the method. Even if that read missed the key, Persian would end up with
            // the same font text.
            editor.putString("font",context.getResources().getString(R.string.FA_font));
            editor.putString("bluetooth_device_dialog_ok",context.getResources().getString(R.string.FA_bluetooth_device_dialog_ok));
            editor.putString("bluetooth_device_dialog_cancel",context.getResources().getString(R.string.FA_bluetooth_device_dialog_cancel));
            editor.putString("bluetooth_device_dialog_connected_txt",context.getResources().getString(R.string.FA_bluetooth_device_dialog_connected_txt));
            editor.putString("bluetooth_device_dialog_disconnect_button",context.getResources().getString(R.string.FA_bluetooth_device_dialog_disconnect_button));
            editor.putString("bluetooth_device_no_device_txt",context.getResources().getString(R.string.FA_bluetooth_device_no_device_txt));
            editor.putString("bluetooth_device_dialog_title",context.getResources().getString(R.string.FA_bluetooth_device_dialog_title));
            editor.putString("bluetooth_connect_button",context.getResources().getString(R.string.FA_bluetooth_connect_button));
            // The same three spaced keys as in the En branch are written, with Persian values.
            // They are the only entries from this branch that store_language_data never
            // overwrites.
            editor.putString("Drive number",context.getResources().getString(R.string.FA_DriveNum_txt));
            editor.putString("Continue",context.getResources().getString(R.string.FA_TwoButtonDialog_continue_txt));
            editor.putString("Continue with Drive number: ",context.getResources().getString(R.string.FA_TwoButtonDialog_continue_drive_num_txt));


        }

        // apply() updates the in-memory SharedPreferences at once and writes to disk in the
        // background. It returns nothing, so a failed disk write is not reported to this method.
        // Reads from the same preferences instance made after this call, including the font read
        // on the next line, already see the new values.
        editor.apply();
        // The font is read through Utils.Lang_prefs rather than the local sp, and it falls back to
        // the FA_font resource when "font" is absent. Both Utils.Lang_prefs and Utils.fontManager
        // must be set before this method runs, because both are dereferenced here. Example: for
        // "En", if Lang_prefs reads this file, the in-memory copy already holds the EN_font text
        // just applied, and that text is passed on. For "De" on a fresh file, the key is absent
        // and the FA_font text is passed on.
        Utils.fontManager.setChosenFont(Utils.Lang_prefs.getString("font",context.getResources().getString(R.string.FA_font)));
    }

    /**
     * Fills the file with both languages and resets the unprefixed keys to Persian text. It does
     * not touch Utils.chosen_language, Utils.PREFS_CHOSEN_LANGUAGE, Utils.layout_direction or the
     * font manager. Called after set_language_resources with "En", it leaves the chosen language
     * as "En" and layout_direction at 1 while most visible text turns Persian. Calling it before
     * set_language_resources avoids this.
     */
    public static void store_language_data (Context context) {
        // This opens the same file, in MODE_PRIVATE, as set_language_resources. The prefixed keys
        // written here can sit beside the unprefixed ones without clashing; the unprefixed block
        // near the end is the part that competes with the other method.
        SharedPreferences sp = context.getSharedPreferences(Utils.PREFS_LANG, Context.MODE_PRIVATE);
        // A separate Editor means this method's changes form their own batch. Between the two
        // methods, the one whose apply runs later wins for every key they both write.
        SharedPreferences.Editor editor = sp.edit();

        // Keys in this block are named after the resource they hold rather than after the
        // unprefixed key, so an English copy cannot always be found by putting EN_ in front of an
        // unprefixed name. For example, the txt_skip text is stored under EN_persian_txt_skip.
        // Nothing in this class reads these prefixed keys back.
        editor.putString("EN_disconnected_string", context.getResources().getString(R.string.EN_disconnected_string));
        editor.putString("EN_disconnected_status_string", context.getResources().getString(R.string.EN_disconnected_status_string));
        editor.putString("EN_connected_status_string", context.getResources().getString(R.string.EN_connected_status_string));
        // This is the prefixed English copy of what set_language_resources stores under txt_skip.
        // The key keeps the resource name, persian included.
        editor.putString("EN_persian_txt_skip", context.getResources().getString(R.string.EN_persian_txt_skip));
        editor.putString("EN_server_error", context.getResources().getString(R.string.EN_server_error));
        editor.putString("EN_TwoButtonDialog_ok_txt", context.getResources().getString(R.string.EN_TwoButtonDialog_ok_txt));
        editor.putString("EN_TwoButtonDialog_cancel_txt", context.getResources().getString(R.string.EN_TwoButtonDialog_cancel_txt));
        editor.putString("EN_TwoButtonDialog_back_pressed_txt", context.getResources().getString(R.string.EN_TwoButtonDialog_back_pressed_txt));
        editor.putString("EN_TwoButtonDialog_back_pressed_title", context.getResources().getString(R.string.EN_TwoButtonDialog_back_pressed_title));
        editor.putString("EN_TwoButtonDialog_gotoboot_pressed_txt", context.getResources().getString(R.string.EN_TwoButtonDialog_gotoboot_pressed_txt));
        editor.putString("EN_TwoButtonDialog_gotoboot_pressed_title", context.getResources().getString(R.string.EN_TwoButtonDialog_gotoboot_pressed_title));
        editor.putString("EN_Upgrading_message", context.getResources().getString(R.string.EN_Upgrading_message));
        editor.putString("EN_login_send_sms_message", context.getResources().getString(R.string.EN_login_send_sms_message));
        editor.putString("EN_sms_message", context.getResources().getString(R.string.EN_sms_message));
        editor.putString("EN_sms_number_error_message", context.getResources().getString(R.string.EN_sms_number_error_message));
        editor.putString("EN_sms_verification_error_message", context.getResources().getString(R.string.EN_sms_verification_error_message));
        editor.putString("EN_retry_message", context.getResources().getString(R.string.EN_retry_message));
        editor.putString("En_connection_error_message", context.getResources().getString(R.string.EN_connection_error_message));
        editor.putString("EN_connecting_bluetooth_message", context.getResources().getString(R.string.EN_connecting_bluetooth_message));
        editor.putString("EN_go_to_boot_message", context.getResources().getString(R.string.EN_go_to_boot_message));
        editor.putString("EN_boot_error_message", context.getResources().getString(R.string.EN_boot_error_message));
        editor.putString("EN_alarm_message", context.getResources().getString(R.string.EN_alarm_message));
        editor.putString("EN_usb_not_auth_message", context.getResources().getString(R.string.EN_usb_not_auth_message));
        editor.putString("EN_drive_connection_lost_message", context.getResources().getString(R.string.EN_drive_connection_lost_message));
        editor.putString("EN_device_not_supported_message", context.getResources().getString(R.string.EN_device_not_supported_message));
        editor.putString("EN_device_get_parameters_message", context.getResources().getString(R.string.EN_device_get_parameters_message));
        editor.putString("EN_collect_data_error_message", context.getResources().getString(R.string.EN_collect_data_error_message));
        editor.putString("EN_installation_error_message", context.getResources().getString(R.string.EN_installation_error_message));
        editor.putString("EN_restore_boot_file_message", context.getResources().getString(R.string.EN_restore_boot_file_message));
        editor.putString("EN_stored_boot_file_message", context.getResources().getString(R.string.EN_stored_boot_file_message));
        editor.putString("EN_server_boot_file_message", context.getResources().getString(R.string.EN_server_boot_file_message));
        editor.putString("EN_server_file_collecting_method_message", context.getResources().getString(R.string.EN_server_file_collecting_method_message));
        // EN_font is kept here beside the messages. Only the unprefixed "font" key is read by
        // set_language_resources, so changing this copy does not change the font that method
        // chooses.
        editor.putString("EN_font", context.getResources().getString(R.string.EN_font));
        editor.putString("EN_connect_to_drive_txt", context.getResources().getString(R.string.EN_connect_to_drive_txt));
        editor.putString("EN_upgrade_the_drive_main_txt", context.getResources().getString(R.string.EN_upgrade_the_drive_main_txt));
        editor.putString("EN_upgrade_the_drive_sub_txt", context.getResources().getString(R.string.EN_upgrade_the_drive_sub_txt));
        editor.putString("EN_main_parameter_main_txt", context.getResources().getString(R.string.EN_main_parameter_main_txt));
        editor.putString("EN_main_parameter_sub_txt", context.getResources().getString(R.string.EN_main_parameter_sub_txt));
        editor.putString("EN_main_monitor_main_layout", context.getResources().getString(R.string.EN_main_monitor_main_layout));
        editor.putString("EN_main_monitor_sub_layout", context.getResources().getString(R.string.EN_main_monitor_sub_layout));
        editor.putString("EN_main_transfer_main_layout", context.getResources().getString(R.string.EN_main_transfer_main_layout));
        editor.putString("EN_main_transfer_sub_layout", context.getResources().getString(R.string.EN_main_transfer_sub_layout));
        editor.putString("EN_main_upgrade_main_layout", context.getResources().getString(R.string.EN_main_upgrade_main_layout));
        editor.putString("EN_main_upgrade_sub_layout", context.getResources().getString(R.string.EN_main_upgrade_sub_layout));
        editor.putString("EN_main_alarm_main_layout", context.getResources().getString(R.string.EN_main_alarm_main_layout));
        editor.putString("EN_main_alarm_sub_layout", context.getResources().getString(R.string.EN_main_alarm_sub_layout));
        editor.putString("EN_main_info_main_layout", context.getResources().getString(R.string.EN_main_info_main_layout));
        editor.putString("EN_main_info_sub_layout", context.getResources().getString(R.string.EN_main_info_sub_layout));
        editor.putString("EN_main_download_file_main_txt", context.getResources().getString(R.string.EN_main_download_file_main_txt));
        editor.putString("EN_main_download_file_sub_txt", context.getResources().getString(R.string.EN_main_download_file_sub_txt));
        editor.putString("EN_location_off_error", context.getResources().getString(R.string.EN_location_off_error));
        editor.putString("EN_start_monitoring_message_txt", context.getResources().getString(R.string.EN_start_monitoring_message_txt));
        editor.putString("EN_login_signUp_message", context.getResources().getString(R.string.EN_login_signUp_message));
        editor.putString("EN_login_signUp_send_button_message", context.getResources().getString(R.string.EN_login_signUp_send_button_message));
        editor.putString("EN_menu_account_info_txt", context.getResources().getString(R.string.EN_menu_account_info_txt));
        editor.putString("EN_menu_tutorial_txt", context.getResources().getString(R.string.EN_menu_tutorial_txt));
        editor.putString("EN_menu_info_txt", context.getResources().getString(R.string.EN_menu_info_txt));
        editor.putString("EN_menu_contact_txt", context.getResources().getString(R.string.EN_menu_contact_txt));
        editor.putString("EN_menu_logout_txt", context.getResources().getString(R.string.EN_menu_logout_txt));
        editor.putString("EN_Upgrade_receiving_server_data_txt", context.getResources().getString(R.string.EN_Upgrade_receiving_server_data_txt));
        editor.putString("EN_Upgrade_install_program_button", context.getResources().getString(R.string.EN_Upgrade_install_program_button));
        editor.putString("EN_Upgrade_upload_program_button", context.getResources().getString(R.string.EN_Upgrade_upload_program_button));
        editor.putString("EN_Upgrade_guidance_text_txt", context.getResources().getString(R.string.EN_Upgrade_guidance_text_txt));
        editor.putString("EN_Upgrade_error_txt", context.getResources().getString(R.string.EN_Upgrade_error_txt));
        editor.putString("EN_Uploading_error",context.getResources().getString(R.string.EN_Uploading_error));
        editor.putString("EN_upgrading_txt",context.getResources().getString(R.string.EN_upgrading_txt));
        editor.putString("EN_login_verify_titile_txt",context.getResources().getString(R.string.EN_login_verify_titile_txt));
        editor.putString("EN_login_verify_detail_txt",context.getResources().getString(R.string.EN_login_verify_detail_txt));
        editor.putString("EN_verify_txt",context.getResources().getString(R.string.EN_verify_txt));
        editor.putString("EN_Alaram_history_title_txt",context.getResources().getString(R.string.EN_Alaram_history_title_txt));
        editor.putString("EN_Alaram_history_last_alarm_txt",context.getResources().getString(R.string.EN_Alaram_history_last_alarm_txt));
        // EN_Monitoring_status_txt is written before the other Monitoring copies here, while
        // set_language_resources writes its unprefixed partner later in its list. Position has no
        // effect on the stored result.
        editor.putString("EN_Monitoring_status_txt",context.getResources().getString(R.string.EN_Monitoring_status_txt));
        editor.putString("EN_Monitoring_output_current_txt",context.getResources().getString(R.string.EN_Monitoring_output_current_txt));
        editor.putString("EN_Monitoring_output_frequency_txt",context.getResources().getString(R.string.EN_Monitoring_output_frequency_txt));
        editor.putString("EN_Monitoring_reference_frequency_txt",context.getResources().getString(R.string.EN_Monitoring_reference_frequency_txt));
        editor.putString("EN_Monitoring_motor_speed_txt",context.getResources().getString(R.string.EN_Monitoring_motor_speed_txt));
        editor.putString("EN_Monitoring_dashboard_txt",context.getResources().getString(R.string.EN_Monitoring_dashboard_txt));
        editor.putString("EN_Monitoring_in_out_txt",context.getResources().getString(R.string.EN_Monitoring_in_out_txt));
        editor.putString("EN_Monitoring_feedback_txt",context.getResources().getString(R.string.EN_Monitoring_feedback_txt));
        editor.putString("EN_Monitoring_monitoring_output_txt",context.getResources().getString(R.string.EN_Monitoring_monitoring_output_txt));
        editor.putString("EN_Monitoring_monitoring_inputoutput_txt",context.getResources().getString(R.string.EN_Monitoring_monitoring_inputoutput_txt));
        editor.putString("EN_Monitoring_monitoring_V1_txt",context.getResources().getString(R.string.EN_Monitoring_monitoring_V1_txt));
        editor.putString("EN_Monitoring_monitoring_V2_txt",context.getResources().getString(R.string.EN_Monitoring_monitoring_V2_txt));
        editor.putString("EN_Monitoring_monitoring_I1_txt",context.getResources().getString(R.string.EN_Monitoring_monitoring_I1_txt));
        editor.putString("EN_Monitoring_mmonitoring_state_stop_txt",context.getResources().getString(R.string.EN_Monitoring_mmonitoring_state_stop_txt));
        editor.putString("EN_Monitoring_mmonitoring_state_error_txt",context.getResources().getString(R.string.EN_Monitoring_mmonitoring_state_error_txt));
        editor.putString("EN_Monitoring_mmonitoring_state_start_txt",context.getResources().getString(R.string.EN_Monitoring_mmonitoring_state_start_txt));
        // The English dialog error title copy is stored beside the Monitoring copies by position
        // only. Each prefixed key is an independent entry in the file.
        editor.putString("EN_TwoButtonDialog_error_title_txt",context.getResources().getString(R.string.EN_TwoButtonDialog_error_title_txt));
        editor.putString("EN_Monitoring_monitoring_feedback_state_txt",context.getResources().getString(R.string.EN_Monitoring_monitoring_feedback_state_txt));
        editor.putString("EN_Monitoring_feedback_state_active",context.getResources().getString(R.string.EN_Monitoring_feedback_state_active));
        editor.putString("EN_Monitoring_feedback_state_deactive",context.getResources().getString(R.string.EN_Monitoring_feedback_state_deactive));
        editor.putString("EN_Transfer_page_title_txt",context.getResources().getString(R.string.EN_Transfer_page_title_txt));
        editor.putString("EN_Transfer_upload_txt",context.getResources().getString(R.string.EN_Transfer_upload_txt));
        editor.putString("EN_Transfer_save_txt",context.getResources().getString(R.string.EN_Transfer_save_txt));
        editor.putString("EN_Transfer_upload_file_txt",context.getResources().getString(R.string.EN_Transfer_upload_file_txt));
        editor.putString("EN_success_message",context.getResources().getString(R.string.EN_success_message));
        editor.putString("EN_Transfer_set_parameters_error",context.getResources().getString(R.string.EN_Transfer_set_parameters_error));
        editor.putString("EN_Transfer_changing_parameters",context.getResources().getString(R.string.EN_Transfer_changing_parameters));
        editor.putString("EN_TwoButtonDialog_offline_txt",context.getResources().getString(R.string.EN_TwoButtonDialog_offline_txt));
        editor.putString("EN_Transfer_deleting_parameters_message",context.getResources().getString(R.string.EN_Transfer_deleting_parameters_message));
        editor.putString("EN_Upgrade_stored_txt",context.getResources().getString(R.string.EN_Upgrade_stored_txt));
        editor.putString("EN_file_name",context.getResources().getString(R.string.EN_file_name));
        editor.putString("EN_search_txt",context.getResources().getString(R.string.EN_search_txt));
        editor.putString("EN_bluetooth_device_dialog_ok",context.getResources().getString(R.string.EN_bluetooth_device_dialog_ok));
        editor.putString("EN_bluetooth_device_dialog_cancel",context.getResources().getString(R.string.EN_bluetooth_device_dialog_cancel));
        editor.putString("EN_bluetooth_device_dialog_connected_txt",context.getResources().getString(R.string.EN_bluetooth_device_dialog_connected_txt));
        editor.putString("EN_bluetooth_device_dialog_disconnect_button",context.getResources().getString(R.string.EN_bluetooth_device_dialog_disconnect_button));
        editor.putString("EN_bluetooth_device_no_device_txt",context.getResources().getString(R.string.EN_bluetooth_device_no_device_txt));
        editor.putString("EN_bluetooth_device_dialog_title",context.getResources().getString(R.string.EN_bluetooth_device_dialog_title));
        // The English copies end here. There are no prefixed copies of "Drive number", "Continue"
        // or "Continue with Drive number: ", so those texts exist only under their unprefixed
        // keys.
        editor.putString("EN_bluetooth_connect_button",context.getResources().getString(R.string.EN_bluetooth_connect_button));


        // The FA_ block also names keys after their resources. It includes FA_connecting_message,
        // and like the English block it has no prefixed copies of the spaced Drive-number keys.
        editor.putString("FA_disconnected_string", context.getResources().getString(R.string.FA_disconnected_string));
        editor.putString("FA_disconnected_status_string", context.getResources().getString(R.string.FA_disconnected_status_string));
        editor.putString("FA_connected_status_string", context.getResources().getString(R.string.FA_connected_status_string));
        // As with its English partner, the Persian copy of the txt_skip text is stored under the
        // resource name FA_persian_txt_skip.
        editor.putString("FA_persian_txt_skip", context.getResources().getString(R.string.FA_persian_txt_skip));
        editor.putString("FA_server_error", context.getResources().getString(R.string.FA_server_error));
        editor.putString("FA_TwoButtonDialog_ok_txt", context.getResources().getString(R.string.FA_TwoButtonDialog_ok_txt));
        editor.putString("FA_TwoButtonDialog_cancel_txt", context.getResources().getString(R.string.FA_TwoButtonDialog_cancel_txt));
        editor.putString("FA_TwoButtonDialog_back_pressed_txt", context.getResources().getString(R.string.FA_TwoButtonDialog_back_pressed_txt));
        editor.putString("FA_TwoButtonDialog_back_pressed_title", context.getResources().getString(R.string.FA_TwoButtonDialog_back_pressed_title));
        editor.putString("FA_TwoButtonDialog_gotoboot_pressed_txt", context.getResources().getString(R.string.FA_TwoButtonDialog_gotoboot_pressed_txt));
        editor.putString("FA_TwoButtonDialog_gotoboot_pressed_title", context.getResources().getString(R.string.FA_TwoButtonDialog_gotoboot_pressed_title));
        editor.putString("FA_Upgrading_message", context.getResources().getString(R.string.FA_Upgrading_message));
        editor.putString("FA_login_send_sms_message", context.getResources().getString(R.string.FA_login_send_sms_message));
        editor.putString("FA_sms_message", context.getResources().getString(R.string.FA_sms_message));
        editor.putString("FA_sms_number_error_message", context.getResources().getString(R.string.FA_sms_number_error_message));
        editor.putString("FA_sms_verification_error_message", context.getResources().getString(R.string.FA_sms_verification_error_message));
        editor.putString("FA_retry_message", context.getResources().getString(R.string.FA_retry_message));
        editor.putString("FA_connection_error_message", context.getResources().getString(R.string.FA_connection_error_message));
        editor.putString("FA_connecting_message", context.getResources().getString(R.string.FA_connecting_message));
        editor.putString("FA_connecting_bluetooth_message", context.getResources().getString(R.string.FA_connecting_bluetooth_message));
        editor.putString("FA_go_to_boot_message", context.getResources().getString(R.string.FA_go_to_boot_message));
        editor.putString("FA_boot_error_message", context.getResources().getString(R.string.FA_boot_error_message));
        editor.putString("FA_alarm_message", context.getResources().getString(R.string.FA_alarm_message));
        editor.putString("FA_usb_not_auth_message", context.getResources().getString(R.string.FA_usb_not_auth_message));
        editor.putString("FA_drive_connection_lost_message", context.getResources().getString(R.string.FA_drive_connection_lost_message));
        editor.putString("FA_device_not_supported_message", context.getResources().getString(R.string.FA_device_not_supported_message));
        editor.putString("FA_device_get_parameters_message", context.getResources().getString(R.string.FA_device_get_parameters_message));
        editor.putString("FA_collect_data_error_message", context.getResources().getString(R.string.FA_collect_data_error_message));
        editor.putString("FA_installation_error_message", context.getResources().getString(R.string.FA_installation_error_message));
        editor.putString("FA_restore_boot_file_message", context.getResources().getString(R.string.FA_restore_boot_file_message));
        editor.putString("FA_stored_boot_file_message", context.getResources().getString(R.string.FA_stored_boot_file_message));
        editor.putString("FA_server_boot_file_message", context.getResources().getString(R.string.FA_server_boot_file_message));
        editor.putString("FA_server_file_collecting_method_message", context.getResources().getString(R.string.FA_server_file_collecting_method_message));
        // FA_font holds the same resource text that set_language_resources uses as its fallback
        // when "font" is missing. This copy is stored only and is not read anywhere in this class.
        editor.putString("FA_font", context.getResources().getString(R.string.FA_font));
        editor.putString("FA_connect_to_drive_txt", context.getResources().getString(R.string.FA_connect_to_drive_txt));
        editor.putString("FA_upgrade_the_drive_main_txt", context.getResources().getString(R.string.FA_upgrade_the_drive_main_txt));
        editor.putString("FA_upgrade_the_drive_sub_txt", context.getResources().getString(R.string.FA_upgrade_the_drive_sub_txt));
        editor.putString("FA_main_parameter_main_txt", context.getResources().getString(R.string.FA_main_parameter_main_txt));
        editor.putString("FA_main_parameter_sub_txt", context.getResources().getString(R.string.FA_main_parameter_sub_txt));
        editor.putString("FA_main_monitor_main_layout", context.getResources().getString(R.string.FA_main_monitor_main_layout));
        editor.putString("FA_main_monitor_sub_layout", context.getResources().getString(R.string.FA_main_monitor_sub_layout));
        editor.putString("FA_main_transfer_main_layout", context.getResources().getString(R.string.FA_main_transfer_main_layout));
        editor.putString("FA_main_transfer_sub_layout", context.getResources().getString(R.string.FA_main_transfer_sub_layout));
        editor.putString("FA_main_upgrade_main_layout", context.getResources().getString(R.string.FA_main_upgrade_main_layout));
        editor.putString("FA_main_upgrade_sub_layout", context.getResources().getString(R.string.FA_main_upgrade_sub_layout));
        editor.putString("FA_main_alarm_main_layout", context.getResources().getString(R.string.FA_main_alarm_main_layout));
        editor.putString("FA_main_alarm_sub_layout", context.getResources().getString(R.string.FA_main_alarm_sub_layout));
        editor.putString("FA_main_info_main_layout", context.getResources().getString(R.string.FA_main_info_main_layout));
        editor.putString("FA_main_info_sub_layout", context.getResources().getString(R.string.FA_main_info_sub_layout));
        editor.putString("FA_main_download_file_main_txt", context.getResources().getString(R.string.FA_main_download_file_main_txt));
        editor.putString("FA_main_download_file_sub_txt", context.getResources().getString(R.string.FA_main_download_file_sub_txt));
        editor.putString("FA_location_off_error", context.getResources().getString(R.string.FA_location_off_error));
        editor.putString("FA_start_monitoring_message_txt", context.getResources().getString(R.string.FA_start_monitoring_message_txt));
        editor.putString("FA_login_signUp_message", context.getResources().getString(R.string.FA_login_signUp_message));
        editor.putString("FA_login_signUp_send_button_message", context.getResources().getString(R.string.FA_login_signUp_send_button_message));
        editor.putString("FA_menu_account_info_txt", context.getResources().getString(R.string.FA_menu_account_info_txt));
        editor.putString("FA_menu_tutorial_txt", context.getResources().getString(R.string.FA_menu_tutorial_txt));
        editor.putString("FA_menu_info_txt", context.getResources().getString(R.string.FA_menu_info_txt));
        editor.putString("FA_menu_contact_txt", context.getResources().getString(R.string.FA_menu_contact_txt));
        editor.putString("FA_menu_logout_txt", context.getResources().getString(R.string.FA_menu_logout_txt));
        editor.putString("FA_Upgrade_receiving_server_data_txt", context.getResources().getString(R.string.FA_Upgrade_receiving_server_data_txt));
        editor.putString("FA_Upgrade_install_program_button", context.getResources().getString(R.string.FA_Upgrade_install_program_button));
        editor.putString("FA_Upgrade_upload_program_button", context.getResources().getString(R.string.FA_Upgrade_upload_program_button));
        editor.putString("FA_Upgrade_guidance_text_txt", context.getResources().getString(R.string.FA_Upgrade_guidance_text_txt));
        editor.putString("FA_Upgrade_error_txt", context.getResources().getString(R.string.FA_Upgrade_error_txt));
        editor.putString("FA_Uploading_error",context.getResources().getString(R.string.FA_Uploading_error));
        editor.putString("FA_upgrading_txt",context.getResources().getString(R.string.FA_upgrading_txt));
        editor.putString("FA_login_verify_titile_txt",context.getResources().getString(R.string.FA_login_verify_titile_txt));
        editor.putString("FA_login_verify_detail_txt",context.getResources().getString(R.string.FA_login_verify_detail_txt));
        editor.putString("FA_verify_txt",context.getResources().getString(R.string.FA_verify_txt));
        editor.putString("FA_Alaram_history_title_txt",context.getResources().getString(R.string.FA_Alaram_history_title_txt));
        editor.putString("FA_Alaram_history_last_alarm_txt",context.getResources().getString(R.string.FA_Alaram_history_last_alarm_txt));
        // FA_Monitoring_status_txt comes first among the Persian monitoring copies, matching the
        // order in the English block; order within the batch has no effect.
        editor.putString("FA_Monitoring_status_txt",context.getResources().getString(R.string.FA_Monitoring_status_txt));
        editor.putString("FA_Monitoring_output_current_txt",context.getResources().getString(R.string.FA_Monitoring_output_current_txt));
        editor.putString("FA_Monitoring_output_frequency_txt",context.getResources().getString(R.string.FA_Monitoring_output_frequency_txt));
        editor.putString("FA_Monitoring_reference_frequency_txt",context.getResources().getString(R.string.FA_Monitoring_reference_frequency_txt));
        editor.putString("FA_Monitoring_motor_speed_txt",context.getResources().getString(R.string.FA_Monitoring_motor_speed_txt));
        editor.putString("FA_Monitoring_dashboard_txt",context.getResources().getString(R.string.FA_Monitoring_dashboard_txt));
        editor.putString("FA_Monitoring_in_out_txt",context.getResources().getString(R.string.FA_Monitoring_in_out_txt));
        editor.putString("FA_Monitoring_feedback_txt",context.getResources().getString(R.string.FA_Monitoring_feedback_txt));
        editor.putString("FA_Monitoring_monitoring_output_txt",context.getResources().getString(R.string.FA_Monitoring_monitoring_output_txt));
        editor.putString("FA_Monitoring_monitoring_inputoutput_txt",context.getResources().getString(R.string.FA_Monitoring_monitoring_inputoutput_txt));
        editor.putString("FA_Monitoring_monitoring_V1_txt",context.getResources().getString(R.string.FA_Monitoring_monitoring_V1_txt));
        editor.putString("FA_Monitoring_monitoring_V2_txt",context.getResources().getString(R.string.FA_Monitoring_monitoring_V2_txt));
        editor.putString("FA_Monitoring_monitoring_I1_txt",context.getResources().getString(R.string.FA_Monitoring_monitoring_I1_txt));
        editor.putString("FA_Monitoring_mmonitoring_state_stop_txt",context.getResources().getString(R.string.FA_Monitoring_mmonitoring_state_stop_txt));
        editor.putString("FA_Monitoring_mmonitoring_state_error_txt",context.getResources().getString(R.string.FA_Monitoring_mmonitoring_state_error_txt));
        editor.putString("FA_Monitoring_mmonitoring_state_start_txt",context.getResources().getString(R.string.FA_Monitoring_mmonitoring_state_start_txt));
        editor.putString("FA_TwoButtonDialog_error_title_txt",context.getResources().getString(R.string.FA_TwoButtonDialog_error_title_txt));
        editor.putString("FA_Monitoring_monitoring_feedback_state_txt",context.getResources().getString(R.string.FA_Monitoring_monitoring_feedback_state_txt));
        editor.putString("FA_Monitoring_feedback_state_active",context.getResources().getString(R.string.FA_Monitoring_feedback_state_active));
        editor.putString("FA_Monitoring_feedback_state_deactive",context.getResources().getString(R.string.FA_Monitoring_feedback_state_deactive));
        editor.putString("FA_Transfer_page_title_txt",context.getResources().getString(R.string.FA_Transfer_page_title_txt));
        editor.putString("FA_Transfer_upload_txt",context.getResources().getString(R.string.FA_Transfer_upload_txt));
        editor.putString("FA_Transfer_save_txt",context.getResources().getString(R.string.FA_Transfer_save_txt));
        editor.putString("FA_Transfer_upload_file_txt",context.getResources().getString(R.string.FA_Transfer_upload_file_txt));
        editor.putString("FA_success_message",context.getResources().getString(R.string.FA_success_message));
        editor.putString("FA_Transfer_set_parameters_error",context.getResources().getString(R.string.FA_Transfer_set_parameters_error));
        editor.putString("FA_Transfer_changing_parameters",context.getResources().getString(R.string.FA_Transfer_changing_parameters));
        editor.putString("FA_TwoButtonDialog_offline_txt",context.getResources().getString(R.string.FA_TwoButtonDialog_offline_txt));
        editor.putString("FA_Transfer_deleting_parameters_message",context.getResources().getString(R.string.FA_Transfer_deleting_parameters_message));
        editor.putString("FA_Upgrade_stored_txt",context.getResources().getString(R.string.FA_Upgrade_stored_txt));
        editor.putString("FA_file_name",context.getResources().getString(R.string.FA_file_name));
        editor.putString("FA_search_txt",context.getResources().getString(R.string.FA_search_txt));
        editor.putString("FA_bluetooth_device_dialog_ok",context.getResources().getString(R.string.FA_bluetooth_device_dialog_ok));
        editor.putString("FA_bluetooth_device_dialog_cancel",context.getResources().getString(R.string.FA_bluetooth_device_dialog_cancel));
        editor.putString("FA_bluetooth_device_dialog_connected_txt",context.getResources().getString(R.string.FA_bluetooth_device_dialog_connected_txt));
        editor.putString("FA_bluetooth_device_dialog_disconnect_button",context.getResources().getString(R.string.FA_bluetooth_device_dialog_disconnect_button));
        editor.putString("FA_bluetooth_device_no_device_txt",context.getResources().getString(R.string.FA_bluetooth_device_no_device_txt));
        editor.putString("FA_bluetooth_device_dialog_title",context.getResources().getString(R.string.FA_bluetooth_device_dialog_title));
        // The Persian prefixed copies end here. The block that follows writes unprefixed keys,
        // which set_language_resources also writes.
        editor.putString("FA_bluetooth_connect_button",context.getResources().getString(R.string.FA_bluetooth_connect_button));


        // From here on, unprefixed keys receive FA_ text whatever language is currently chosen.
        // Example: after set_language_resources("En") followed by this method,
        // "disconnected_string" holds the FA_disconnected_string text while Utils.chosen_language
        // is still "En". A later call to set_language_resources with "En" restores the English
        // text.
        editor.putString("disconnected_string", context.getResources().getString(R.string.FA_disconnected_string));
        editor.putString("disconnected_status_string", context.getResources().getString(R.string.FA_disconnected_status_string));
        editor.putString("connected_status_string", context.getResources().getString(R.string.FA_connected_status_string));
        editor.putString("txt_skip", context.getResources().getString(R.string.FA_persian_txt_skip));
        editor.putString("server_error", context.getResources().getString(R.string.FA_server_error));
        editor.putString("TwoButtonDialog_ok_txt", context.getResources().getString(R.string.FA_TwoButtonDialog_ok_txt));
        editor.putString("TwoButtonDialog_cancel_txt", context.getResources().getString(R.string.FA_TwoButtonDialog_cancel_txt));
        editor.putString("TwoButtonDialog_back_pressed_txt", context.getResources().getString(R.string.FA_TwoButtonDialog_back_pressed_txt));
        editor.putString("TwoButtonDialog_back_pressed_title", context.getResources().getString(R.string.FA_TwoButtonDialog_back_pressed_title));
        // This block goes straight from the back_pressed keys to Upgrading_message and writes
        // neither gotoboot key. Those two keep whatever set_language_resources last stored, or
        // stay unset if it never ran.
        editor.putString("Upgrading_message", context.getResources().getString(R.string.FA_Upgrading_message));
        editor.putString("login_send_sms_message", context.getResources().getString(R.string.FA_login_send_sms_message));
        editor.putString("sms_message", context.getResources().getString(R.string.FA_sms_message));
        editor.putString("sms_number_error_message", context.getResources().getString(R.string.FA_sms_number_error_message));
        editor.putString("sms_verification_error_message", context.getResources().getString(R.string.FA_sms_verification_error_message));
        editor.putString("retry_message", context.getResources().getString(R.string.FA_retry_message));
        editor.putString("connection_error_message", context.getResources().getString(R.string.FA_connection_error_message));
        editor.putString("connecting_message", context.getResources().getString(R.string.FA_connecting_message));
        editor.putString("connecting_bluetooth_message", context.getResources().getString(R.string.FA_connecting_bluetooth_message));
        editor.putString("go_to_boot_message", context.getResources().getString(R.string.FA_go_to_boot_message));
        editor.putString("boot_error_message", context.getResources().getString(R.string.FA_boot_error_message));
        editor.putString("alarm_message", context.getResources().getString(R.string.FA_alarm_message));
        editor.putString("usb_not_auth_message", context.getResources().getString(R.string.FA_usb_not_auth_message));
        editor.putString("drive_connection_lost_message", context.getResources().getString(R.string.FA_drive_connection_lost_message));
        editor.putString("device_not_supported_message", context.getResources().getString(R.string.FA_device_not_supported_message));
        editor.putString("device_get_parameters_message", context.getResources().getString(R.string.FA_device_get_parameters_message));
        editor.putString("collect_data_error_message", context.getResources().getString(R.string.FA_collect_data_error_message));
        editor.putString("installation_error_message", context.getResources().getString(R.string.FA_installation_error_message));
        editor.putString("restore_boot_file_message", context.getResources().getString(R.string.FA_restore_boot_file_message));
        editor.putString("stored_boot_file_message", context.getResources().getString(R.string.FA_stored_boot_file_message));
        editor.putString("server_boot_file_message", context.getResources().getString(R.string.FA_server_boot_file_message));
        editor.putString("server_file_collecting_method_message", context.getResources().getString(R.string.FA_server_file_collecting_method_message));
        // "font" is set to the FA_font text here, but Utils.fontManager is not called. The active
        // font stays as set_language_resources last chose it until that method runs again and
        // reads this value back.
        editor.putString("font", context.getResources().getString(R.string.FA_font));
        editor.putString("connect_to_drive_txt", context.getResources().getString(R.string.FA_connect_to_drive_txt));
        editor.putString("upgrade_the_drive_main_txt", context.getResources().getString(R.string.FA_upgrade_the_drive_main_txt));
        editor.putString("upgrade_the_drive_sub_txt", context.getResources().getString(R.string.FA_upgrade_the_drive_sub_txt));
        editor.putString("main_parameter_main_txt", context.getResources().getString(R.string.FA_main_parameter_main_txt));
        editor.putString("main_parameter_sub_txt", context.getResources().getString(R.string.FA_main_parameter_sub_txt));
        editor.putString("main_monitor_main_layout", context.getResources().getString(R.string.FA_main_monitor_main_layout));
        editor.putString("main_monitor_sub_layout", context.getResources().getString(R.string.FA_main_monitor_sub_layout));
        editor.putString("main_transfer_main_layout", context.getResources().getString(R.string.FA_main_transfer_main_layout));
        editor.putString("main_transfer_sub_layout", context.getResources().getString(R.string.FA_main_transfer_sub_layout));
        editor.putString("main_upgrade_main_layout", context.getResources().getString(R.string.FA_main_upgrade_main_layout));
        editor.putString("main_upgrade_sub_layout", context.getResources().getString(R.string.FA_main_upgrade_sub_layout));
        editor.putString("main_alarm_main_layout", context.getResources().getString(R.string.FA_main_alarm_main_layout));
        editor.putString("main_alarm_sub_layout", context.getResources().getString(R.string.FA_main_alarm_sub_layout));
        editor.putString("main_info_main_layout", context.getResources().getString(R.string.FA_main_info_main_layout));
        editor.putString("main_info_sub_layout", context.getResources().getString(R.string.FA_main_info_sub_layout));
        editor.putString("main_download_file_main_txt", context.getResources().getString(R.string.FA_main_download_file_main_txt));
        editor.putString("main_download_file_sub_txt", context.getResources().getString(R.string.FA_main_download_file_sub_txt));
        editor.putString("location_off_error", context.getResources().getString(R.string.FA_location_off_error));
        editor.putString("start_monitoring_message_txt", context.getResources().getString(R.string.FA_start_monitoring_message_txt));
        editor.putString("login_signUp_message", context.getResources().getString(R.string.FA_login_signUp_message));
        editor.putString("login_signUp_send_button_message", context.getResources().getString(R.string.FA_login_signUp_send_button_message));
        editor.putString("menu_account_info_txt", context.getResources().getString(R.string.FA_menu_account_info_txt));
        editor.putString("menu_tutorial_txt", context.getResources().getString(R.string.FA_menu_tutorial_txt));
        editor.putString("menu_info_txt", context.getResources().getString(R.string.FA_menu_info_txt));
        editor.putString("menu_contact_txt", context.getResources().getString(R.string.FA_menu_contact_txt));
        editor.putString("menu_logout_txt", context.getResources().getString(R.string.FA_menu_logout_txt));
        // The Upgrade_* keys are listed in a different order from set_language_resources. Every
        // key still receives exactly one value in this batch.
        editor.putString("Upgrade_receiving_server_data_txt", context.getResources().getString(R.string.FA_Upgrade_receiving_server_data_txt));
        editor.putString("Upgrade_install_program_button", context.getResources().getString(R.string.FA_Upgrade_install_program_button));
        editor.putString("Upgrade_upload_program_button", context.getResources().getString(R.string.FA_Upgrade_upload_program_button));
        editor.putString("Upgrade_guidance_text_txt", context.getResources().getString(R.string.FA_Upgrade_guidance_text_txt));
        editor.putString("Upgrade_error_txt", context.getResources().getString(R.string.FA_Upgrade_error_txt));
        editor.putString("Uploading_error",context.getResources().getString(R.string.FA_Uploading_error));
        editor.putString("upgrading_txt",context.getResources().getString(R.string.FA_upgrading_txt));
        editor.putString("login_verify_titile_txt",context.getResources().getString(R.string.FA_login_verify_titile_txt));
        editor.putString("login_verify_detail_txt",context.getResources().getString(R.string.FA_login_verify_detail_txt));
        editor.putString("verify_txt",context.getResources().getString(R.string.FA_verify_txt));
        editor.putString("Alaram_history_title_txt",context.getResources().getString(R.string.FA_Alaram_history_title_txt));
        editor.putString("Alaram_history_last_alarm_txt",context.getResources().getString(R.string.FA_Alaram_history_last_alarm_txt));
        // Monitoring_status_txt is placed first among the unprefixed Monitoring keys here. Only
        // the stored value matters to readers, so the order is free.
        editor.putString("Monitoring_status_txt",context.getResources().getString(R.string.FA_Monitoring_status_txt));
        editor.putString("Monitoring_output_current_txt",context.getResources().getString(R.string.FA_Monitoring_output_current_txt));
        editor.putString("Monitoring_output_frequency_txt",context.getResources().getString(R.string.FA_Monitoring_output_frequency_txt));
        editor.putString("Monitoring_reference_frequency_txt",context.getResources().getString(R.string.FA_Monitoring_reference_frequency_txt));
        editor.putString("Monitoring_motor_speed_txt",context.getResources().getString(R.string.FA_Monitoring_motor_speed_txt));
        editor.putString("Monitoring_dashboard_txt",context.getResources().getString(R.string.FA_Monitoring_dashboard_txt));
        editor.putString("Monitoring_in_out_txt",context.getResources().getString(R.string.FA_Monitoring_in_out_txt));
        editor.putString("Monitoring_feedback_txt",context.getResources().getString(R.string.FA_Monitoring_feedback_txt));
        editor.putString("Monitoring_monitoring_output_txt",context.getResources().getString(R.string.FA_Monitoring_monitoring_output_txt));
        editor.putString("Monitoring_monitoring_inputoutput_txt",context.getResources().getString(R.string.FA_Monitoring_monitoring_inputoutput_txt));
        editor.putString("Monitoring_monitoring_V1_txt",context.getResources().getString(R.string.FA_Monitoring_monitoring_V1_txt));
        editor.putString("Monitoring_monitoring_V2_txt",context.getResources().getString(R.string.FA_Monitoring_monitoring_V2_txt));
        editor.putString("Monitoring_monitoring_I1_txt",context.getResources().getString(R.string.FA_Monitoring_monitoring_I1_txt));
        editor.putString("Monitoring_mmonitoring_state_stop_txt",context.getResources().getString(R.string.FA_Monitoring_mmonitoring_state_stop_txt));
        editor.putString("Monitoring_mmonitoring_state_error_txt",context.getResources().getString(R.string.FA_Monitoring_mmonitoring_state_error_txt));
        editor.putString("Monitoring_mmonitoring_state_start_txt",context.getResources().getString(R.string.FA_Monitoring_mmonitoring_state_start_txt));
        editor.putString("TwoButtonDialog_error_title_txt",context.getResources().getString(R.string.FA_TwoButtonDialog_error_title_txt));
        editor.putString("Monitoring_monitoring_feedback_state_txt",context.getResources().getString(R.string.FA_Monitoring_monitoring_feedback_state_txt));
        editor.putString("Monitoring_feedback_state_active",context.getResources().getString(R.string.FA_Monitoring_feedback_state_active));
        editor.putString("Monitoring_feedback_state_deactive",context.getResources().getString(R.string.FA_Monitoring_feedback_state_deactive));
        editor.putString("Transfer_page_title_txt",context.getResources().getString(R.string.FA_Transfer_page_title_txt));
        editor.putString("Transfer_upload_txt",context.getResources().getString(R.string.FA_Transfer_upload_txt));
        editor.putString("Transfer_save_txt",context.getResources().getString(R.string.FA_Transfer_save_txt));
        // Transfer_set_parameters_error comes before Transfer_upload_file_txt here, unlike in
        // set_language_resources. Each key is written once, so swapping the order does not change
        // the result.
        editor.putString("Transfer_set_parameters_error",context.getResources().getString(R.string.FA_Transfer_set_parameters_error));
        editor.putString("Transfer_upload_file_txt",context.getResources().getString(R.string.FA_Transfer_upload_file_txt));
        editor.putString("success_message",context.getResources().getString(R.string.FA_success_message));
        editor.putString("Transfer_changing_parameters",context.getResources().getString(R.string.FA_Transfer_changing_parameters));
        editor.putString("TwoButtonDialog_offline_txt",context.getResources().getString(R.string.FA_TwoButtonDialog_offline_txt));
        editor.putString("Transfer_deleting_parameters_message",context.getResources().getString(R.string.FA_Transfer_deleting_parameters_message));
        editor.putString("Upgrade_stored_txt",context.getResources().getString(R.string.FA_Upgrade_stored_txt));
        editor.putString("file_name",context.getResources().getString(R.string.FA_file_name));
        editor.putString("search_txt",context.getResources().getString(R.string.FA_search_txt));
        // Persian values for the bluetooth dialog keys replace any English ones, which is why a
        // call to set_language_resources("En") has to come after this method if the dialogs should
        // stay English.
        editor.putString("bluetooth_device_dialog_ok",context.getResources().getString(R.string.FA_bluetooth_device_dialog_ok));
        editor.putString("bluetooth_device_dialog_cancel",context.getResources().getString(R.string.FA_bluetooth_device_dialog_cancel));
        editor.putString("bluetooth_device_dialog_connected_txt",context.getResources().getString(R.string.FA_bluetooth_device_dialog_connected_txt));
        editor.putString("bluetooth_device_dialog_disconnect_button",context.getResources().getString(R.string.FA_bluetooth_device_dialog_disconnect_button));
        editor.putString("bluetooth_device_no_device_txt",context.getResources().getString(R.string.FA_bluetooth_device_no_device_txt));
        // The block ends with the bluetooth keys, in the reverse order of the last two in
        // set_language_resources. No put here touches "Drive number", "Continue" or "Continue with
        // Drive number: ", so those keep their values from the last set_language_resources call.
        editor.putString("bluetooth_connect_button",context.getResources().getString(R.string.FA_bluetooth_connect_button));
        editor.putString("bluetooth_device_dialog_title",context.getResources().getString(R.string.FA_bluetooth_device_dialog_title));

        // Applying updates the shared in-memory map at once and writes to disk in the background.
        // A set_language_resources call made after this returns overwrites the unprefixed keys
        // again, while the prefixed copies stay as written here.
        editor.apply();
    }
}
