/*
 * Maps 131 names to fixed int values and holds no logic or state beyond them; other code reads a
 * field by name and passes the number on. Every value has the upper 16 bits 0x7F08, and only the
 * lower 16 bits tell entries apart, running from 0x0022 to 0x022A. Alphabetical name order and
 * ascending numeric order agree from the first entry to the last. No value is repeated, and
 * several ranges of numbers are skipped between neighbours.
 */
package app.resources;

/**
 * Declared final so it cannot be subclassed; it declares no methods or constructors, and every
 * member is a public static final int.
 */
public final class ResourceIds
{
    /**
     * Each field is a constant variable because it is static, final and set from a literal, so the
     * compiler copies the number into every class that reads it. Changing a value here without
     * recompiling those classes leaves them using the old number. Worked example: 0x7F080022 is
     * 0x7F080000 (2131230720) plus 0x22 (34), giving 2131230754, which is the form a plain decimal
     * print of this field shows.
     */
    public static final int abc_ab_share_pack_mtrl_alpha                           = 0x7F080022;
    public static final int abc_action_bar_item_background_material                = 0x7F080023;
    public static final int abc_btn_borderless_material                            = 0x7F080024;
    public static final int abc_btn_check_material                                 = 0x7F080025;
    /**
     * The _anim entry directly follows its base name, and its value is 0x26, one above the 0x25 of
     * the line before, because values rise by one between alphabetical neighbours in this block.
     */
    public static final int abc_btn_check_material_anim                            = 0x7F080026;
    /**
     * Names that differ only in a numeric suffix sort by that suffix as text, so _000 gets 0x27
     * and _015 gets 0x28; the radio pair below follows the same rule at 0x2D and 0x2E.
     */
    public static final int abc_btn_check_to_on_mtrl_000                           = 0x7F080027;
    public static final int abc_btn_check_to_on_mtrl_015                           = 0x7F080028;
    public static final int abc_btn_colored_material                               = 0x7F080029;
    public static final int abc_btn_default_mtrl_shape                             = 0x7F08002A;
    public static final int abc_btn_radio_material                                 = 0x7F08002B;
    public static final int abc_btn_radio_material_anim                            = 0x7F08002C;
    public static final int abc_btn_radio_to_on_mtrl_000                           = 0x7F08002D;
    public static final int abc_btn_radio_to_on_mtrl_015                           = 0x7F08002E;
    /**
     * The suffixes 00001 and 00012 first differ at their fourth character, where '0' precedes '1',
     * so the shorter-valued suffix takes the lower number, 0x2F, and its partner takes 0x30.
     */
    public static final int abc_btn_switch_to_on_mtrl_00001                        = 0x7F08002F;
    public static final int abc_btn_switch_to_on_mtrl_00012                        = 0x7F080030;
    public static final int abc_cab_background_internal_bg                         = 0x7F080031;
    public static final int abc_cab_background_top_material                        = 0x7F080032;
    public static final int abc_cab_background_top_mtrl_alpha                      = 0x7F080033;
    public static final int abc_control_background_material                        = 0x7F080034;
    public static final int abc_dialog_material_background                         = 0x7F080035;
    public static final int abc_edit_text_material                                 = 0x7F080036;
    public static final int abc_ic_ab_back_material                                = 0x7F080037;
    public static final int abc_ic_arrow_drop_right_black_24dp                     = 0x7F080038;
    public static final int abc_ic_clear_material                                  = 0x7F080039;
    public static final int abc_ic_commit_search_api_mtrl_alpha                    = 0x7F08003A;
    public static final int abc_ic_go_search_api_material                          = 0x7F08003B;
    public static final int abc_ic_menu_copy_mtrl_am_alpha                         = 0x7F08003C;
    public static final int abc_ic_menu_cut_mtrl_alpha                             = 0x7F08003D;
    public static final int abc_ic_menu_overflow_material                          = 0x7F08003E;
    public static final int abc_ic_menu_paste_mtrl_am_alpha                        = 0x7F08003F;
    public static final int abc_ic_menu_selectall_mtrl_alpha                       = 0x7F080040;
    public static final int abc_ic_menu_share_mtrl_alpha                           = 0x7F080041;
    public static final int abc_ic_search_api_material                             = 0x7F080042;
    public static final int abc_ic_voice_search_api_material                       = 0x7F080043;
    public static final int abc_item_background_holo_dark                          = 0x7F080044;
    public static final int abc_item_background_holo_light                         = 0x7F080045;
    public static final int abc_list_divider_material                              = 0x7F080046;
    public static final int abc_list_divider_mtrl_alpha                            = 0x7F080047;
    public static final int abc_list_focused_holo                                  = 0x7F080048;
    public static final int abc_list_longpressed_holo                              = 0x7F080049;
    public static final int abc_list_pressed_holo_dark                             = 0x7F08004A;
    public static final int abc_list_pressed_holo_light                            = 0x7F08004B;
    /**
     * These are the longest names in the table, but name length has no bearing on the value, which
     * still rises by one at a time from 0x4B to 0x4C and 0x4D.
     */
    public static final int abc_list_selector_background_transition_holo_dark      = 0x7F08004C;
    public static final int abc_list_selector_background_transition_holo_light     = 0x7F08004D;
    public static final int abc_list_selector_disabled_holo_dark                   = 0x7F08004E;
    public static final int abc_list_selector_disabled_holo_light                  = 0x7F08004F;
    public static final int abc_list_selector_holo_dark                            = 0x7F080050;
    public static final int abc_list_selector_holo_light                           = 0x7F080051;
    public static final int abc_menu_hardkey_panel_mtrl_mult                       = 0x7F080052;
    public static final int abc_popup_background_mtrl_mult                        = 0x7F080053;
    public static final int abc_ratingbar_indicator_material                       = 0x7F080054;
    public static final int abc_ratingbar_material                                 = 0x7F080055;
    public static final int abc_ratingbar_small_material                           = 0x7F080056;
    public static final int abc_scrubber_control_off_mtrl_alpha                    = 0x7F080057;
    public static final int abc_scrubber_control_to_pressed_mtrl_000               = 0x7F080058;
    public static final int abc_scrubber_control_to_pressed_mtrl_005               = 0x7F080059;
    public static final int abc_scrubber_primary_mtrl_alpha                        = 0x7F08005A;
    public static final int abc_scrubber_track_mtrl_alpha                          = 0x7F08005B;
    public static final int abc_seekbar_thumb_material                             = 0x7F08005C;
    public static final int abc_seekbar_tick_mark_material                         = 0x7F08005D;
    public static final int abc_seekbar_track_material                             = 0x7F08005E;
    public static final int abc_spinner_mtrl_am_alpha                              = 0x7F08005F;
    public static final int abc_spinner_textfield_background_material              = 0x7F080060;
    /**
     * The run breaks here: after 0x60 the next value is 0x63, so 0x61 and 0x62 have no field in
     * this table, and adding one to a value here does not always give another field's value.
     */
    public static final int abc_switch_thumb_material                              = 0x7F080063;
    public static final int abc_switch_track_mtrl_alpha                            = 0x7F080064;
    public static final int abc_tab_indicator_material                             = 0x7F080065;
    public static final int abc_tab_indicator_mtrl_alpha                           = 0x7F080066;
    public static final int abc_text_cursor_material                               = 0x7F080067;
    /**
     * Another break: 0x67 is followed by 0x6B, leaving 0x68 through 0x6A without a field, while
     * text_cursor still sorts before textfield because '_' precedes 'f'.
     */
    public static final int abc_textfield_activated_mtrl_alpha                     = 0x7F08006B;
    public static final int abc_textfield_default_mtrl_alpha                       = 0x7F08006C;
    public static final int abc_textfield_search_activated_mtrl_alpha              = 0x7F08006D;
    public static final int abc_textfield_search_default_mtrl_alpha                = 0x7F08006E;
    public static final int abc_textfield_search_material                          = 0x7F08006F;
    public static final int abc_vector_test                                        = 0x7F080070;
    /**
     * The value jumps from 0x70 to 0x75, skipping four numbers, and this pair then takes two
     * adjacent values, 0x75 and 0x76.
     */
    public static final int avd_hide_password                                      = 0x7F080075;
    public static final int avd_show_password                                      = 0x7F080076;
    /**
     * The gaps widen from here: 0x76 jumps to 0x89, and the btn entries fill 0x89 through 0x90
     * with eight consecutive values.
     */
    public static final int btn_checkbox_checked_mtrl                              = 0x7F080089;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation       = 0x7F08008A;
    public static final int btn_checkbox_unchecked_mtrl                            = 0x7F08008B;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation       = 0x7F08008C;
    public static final int btn_radio_off_mtrl                                     = 0x7F08008D;
    public static final int btn_radio_off_to_on_mtrl_animation                     = 0x7F08008E;
    public static final int btn_radio_on_mtrl                                      = 0x7F08008F;
    public static final int btn_radio_on_to_off_mtrl_animation                     = 0x7F080090;
    /**
     * These five entries start at 0xB6 and run to 0xBA without a gap, after a jump of 0x26 (38)
     * from the previous entry.
     */
    public static final int design_fab_background                                  = 0x7F0800B6;
    public static final int design_ic_visibility                                   = 0x7F0800B7;
    public static final int design_ic_visibility_off                               = 0x7F0800B8;
    public static final int design_password_eye                                    = 0x7F0800B9;
    public static final int design_snackbar_background                             = 0x7F0800BA;
    /**
     * Lower halves now exceed one byte: 0x13C is 316, and the next entry jumps by twelve to 0x148,
     * which is 328.
     */
    public static final int ic_clock_black_24dp                                    = 0x7F08013C;
    public static final int ic_keyboard_black_24dp                                 = 0x7F080148;
    public static final int ic_mtrl_checked_circle                                 = 0x7F080150;
    public static final int ic_mtrl_chip_checked_black                             = 0x7F080151;
    public static final int ic_mtrl_chip_checked_circle                            = 0x7F080152;
    public static final int ic_mtrl_chip_close_circle                              = 0x7F080153;
    /**
     * 0x18C through 0x195 are ten consecutive values, one for each of the next ten names in
     * alphabetical order.
     */
    public static final int material_cursor_drawable                               = 0x7F08018C;
    public static final int material_ic_calendar_black_24dp                        = 0x7F08018D;
    public static final int material_ic_clear_black_24dp                           = 0x7F08018E;
    public static final int material_ic_edit_black_24dp                            = 0x7F08018F;
    public static final int material_ic_keyboard_arrow_left_black_24dp             = 0x7F080190;
    public static final int material_ic_keyboard_arrow_next_black_24dp             = 0x7F080191;
    public static final int material_ic_keyboard_arrow_previous_black_24dp         = 0x7F080192;
    public static final int material_ic_keyboard_arrow_right_black_24dp            = 0x7F080193;
    public static final int material_ic_menu_arrow_down_black_24dp                 = 0x7F080194;
    public static final int material_ic_menu_arrow_up_black_24dp                   = 0x7F080195;
    /**
     * This block holds 0x19B through 0x1A4 with no gap, ten entries in all.
     */
    public static final int mtrl_dialog_background                                 = 0x7F08019B;
    public static final int mtrl_dropdown_arrow                                    = 0x7F08019C;
    public static final int mtrl_ic_arrow_drop_down                                = 0x7F08019D;
    public static final int mtrl_ic_arrow_drop_up                                  = 0x7F08019E;
    public static final int mtrl_ic_cancel                                         = 0x7F08019F;
    public static final int mtrl_ic_error                                          = 0x7F0801A0;
    public static final int mtrl_navigation_bar_item_background                    = 0x7F0801A1;
    public static final int mtrl_popupmenu_background                              = 0x7F0801A2;
    public static final int mtrl_popupmenu_background_dark                         = 0x7F0801A3;
    public static final int mtrl_tabs_default_indicator                            = 0x7F0801A4;
    /**
     * 0x1A7 through 0x1B3 run unbroken for thirteen names, and notify sorts after every
     * notification name because 'y' follows 'i'.
     */
    public static final int navigation_empty_icon                                  = 0x7F0801A7;
    public static final int notification_action_background                         = 0x7F0801A8;
    public static final int notification_bg                                        = 0x7F0801A9;
    public static final int notification_bg_low                                    = 0x7F0801AA;
    public static final int notification_bg_low_normal                             = 0x7F0801AB;
    public static final int notification_bg_low_pressed                            = 0x7F0801AC;
    public static final int notification_bg_normal                                 = 0x7F0801AD;
    public static final int notification_bg_normal_pressed                         = 0x7F0801AE;
    public static final int notification_icon_background                           = 0x7F0801AF;
    public static final int notification_template_icon_bg                          = 0x7F0801B0;
    public static final int notification_template_icon_low_bg                      = 0x7F0801B1;
    public static final int notification_tile_bg                                   = 0x7F0801B2;
    public static final int notify_panel_notification_icon_bg                      = 0x7F0801B3;
    /**
     * This is the largest jump in the table: 0x1B3 to 0x223, a difference of 0x70, which is 112.
     */
    public static final int test_custom_background                                 = 0x7F080223;
    public static final int tooltip_frame_dark                                     = 0x7F080229;
    /**
     * This is the highest value in the table, 0x7F08022A, or 2131231274 in decimal, still below
     * Integer.MAX_VALUE (0x7FFFFFFF). Every field is therefore a positive int, and sorting the
     * fields as signed ints gives the same order as this listing.
     */
    public static final int tooltip_frame_light                                    = 0x7F08022A;
}
