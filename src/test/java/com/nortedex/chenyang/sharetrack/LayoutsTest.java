/*
 * Checks every listed layout against the views the code expects: each one is inflated under
 * AppTheme and every id in its spec string is looked up. Each view found must be an instance of
 * the named class and start with the visibility the spec's suffix gives. A spec is a
 * space-separated list of "ids:Type" entries. The tokens EDIT, DISPLAY and AD are first swapped
 * for the shared panel specs, and type names resolve through PACKAGES in order. The row layouts
 * also have the depth of their select views checked, and every root is then measured and laid out
 * at a fixed size so custom views run their measuring code.
 */
package com.nortedex.chenyang.sharetrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Inflates each layout the code names and checks that every id the code looks up in it is there, of
 * the type the code casts to, with the start visibility the code implies; then measures and lays
 * out the screen (ShareTrackButton and ShareTrackImageView throw there without a numeric tag).
 * Left out: activity_hand_draw (DrawView and DrawTextView are not compiled yet) and activity_main
 * (its NavHostFragment needs a FragmentActivity and the tab fragments' classes).
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    // Layout, then "id:Type" entries ("a,b:Type" for several ids of one type). A suffix gives the start
    // visibility: "-" gone, "~" invisible. EDIT, DISPLAY and AD stand for the shared panels below.
    private static final String[][] LAYOUTS = {
        {"fragment_map", "map_area:FrameLayout map_button,small_button,big_button,locate_button,map_record_button:Button"
            + " add_note_button,report_voice_button:Button~ search_key_value:EditText search_btn,search_back_btn:Button"
            + " search_result_area:ViewGroup- search_result_table:GridView EDIT DISPLAY AD"},
        {"fragment_state", "position_value,current_altitude_value,speed_value,max_speed_value,avg_speed_value,"
            + "sports_value,max_sports_value,avg_sports_value,max_altitude_value,min_altitude_value,avg_altitude_value,"
            + "direction_value,horizontal_accuracy_value,vertical_accuracy_value,locate_time_value,track_total_value,"
            + "accent_value,track_length_value:VideoPadTextView position_led,altitude_led,speed_led,direction_led,"
            + "horizontal_accuracy_led,locate_time_led,track_total_led,track_length_led,accent_led,"
            + "start_record_btn:ShareTrackButton state_add_note_btn:ShareTrackButton~ export_log_btn:VideoPadTextViewStart~"
            + " refresh_btn:Button user_setting_btn:TextView AD"},
        {"fragment_track_detail", "left_button:ImageView map_area_in_track_detail:FrameLayout map_button_detail,"
            + "samll_button_detail,big_button_detail,locate_button_detail,track_view_button_detail,"
            + "track_navi_button_detail,load_button_detail,share_button_detail,add_note_button_detail,"
            + "locate_note_button,share_by_back_btn,share_by_normal_btn,share_by_gpx_btn,share_by_kml_btn,"
            + "share_by_kmz_btn,share_by_google_btn,share_by_google_ex_btn:Button report_navi_voice_btn:Button~"
            + " locate_note_area,ShareButtonArea,display_image_note_area:ViewGroup- media_table_image_note:GridView"
            + " close_button_in_image_note_area:VideoPadTextView EDIT DISPLAY AD"},
        {"fragment_track", "left_button:ImageView track_dir_name_value:VideoPadTextViewStart track_table,dir_name_table:GridView"
            + " del_btn,edit_btn,move_btn:Button edit_track_name_area,select_track_dir_area:ViewGroup-"
            + " track_name_value:EditText ok_button_in_edit_track_name_area,cancel_button_in_edit_track_name_area,"
            + "ok_button_in_select_dir_name_area,cancel_button_in_select_dir_name_area:TextView"},
        {"fragment_track_dir", "right_button,search_btn,all_btn,edit_btn,del_btn,ok_button_in_edit_dir_name_area,"
            + "cancel_button_in_edit_dir_name_area:View search_key_value,dir_name_value:EditText"
            + " edit_dir_name_area,no_element_note:ViewGroup- track_dir_area:ViewGroup track_dir_table:GridView"},
        {"activity_draw_photo_action_bar_custom_view", "mid_title:TextView"},
        {"activity_add_text_action_bar_custom_view", "mid_title:TextView"},
        {"activity_action_bar_custom_view", "mid_title:TextView right_button,action_bar_custom10001:View"},
        {"activity_preview_audio_action_bar_custom_view", "mid_title:TextView preview_audio_action_bar_100003:View"},
        {"activity_preview_video_action_bar_custom_view", "preview_video_action_bar_100003:View"},
        {"activity_edit_text_color", "Rvalue,Gvalue,Bvalue:EditText red_selector,green_selector,blue_selector:SeekBar"
            + " color_result:TextView color_selector:GridLayout"},
        {"activity_list_album", "list_album_100000:ViewGroup local_album_list:ListView~ progress_image:ImageView"},
        {"list_album_item", "imageView:ImageView textview:TextView"},
        {"activity_preview_photo_simple", "photo_pager:ViewPager"},
        {"preview_photo_item_view_pager", "album_item_image:ImageView"},
        {"activity_preview_video_simple", "video_area:VideoView play_ProgressBar:SeekBar play_button:Button"
            + " played_time,video_time:TextView"},
        {"activity_preview_video_full", "video_area:VideoView"},
        {"activity_preview_web_info", "webInfoView:WebView back_btn_in_webInfoView,not_show_btn,got_it_btn:VideoPadTextView"
            + " button_area:ViewGroup~"},
        {"activity_setting", "left_button:ImageView row_1_name,row_2_name,row_3_name,row_4_name:ViewGroup"
            + " row_1_title,row_2_title,row_3_title,row_4_title:TextView"
            + " next_btn_row_1,next_btn_row_2,next_btn_row_3,next_btn_row_4:Button"},
        {"activity_user_guide", "word_level:ViewGroup word_title,word_content,service_textView,private_policy_textView:TextView"
            + " user_guide_watch_video,user_guide_activity_Got_it_btn:Button user_guide_activity_space_view1,"
            + "user_guide_activity_space_view2,user_guide_activity_space_view3:View play_level:ViewGroup- video_area:VideoView"},
        {"activity_good8chenyang", ""},
        {"track_row", "track_time,track_title:TextView route_info:ShareTrackTextViewMulLine track_len_info,speed_info,"
            + "speed_info_1,altitude_info:VideoPadTextViewStart select_btn,next_btn:ShareTrackButton"
            + " select_btn_left,select_btn_right:View"},
        {"track_dir_row", "track_dir_name,trcak_file_total:TextView select_btn,next_btn:ShareTrackButton"},
        {"search_row", "HeadName,PoiName,Distance,Address,AddressDetail,Phone:VideoPadTextViewStart"},
        {"video_list_item_image_view", "list_note_item_thumnail:ImageView list_note_play_btn,"
            + "list_note_item_select_button:Button- list_note_item_time:TextView-"},
    };
    // The panels shared by fragment_map, fragment_state and fragment_track_detail.
    private static final String EDIT = "edit_note_area,record_voice_area:ViewGroup- note_title_value,note_desc_value:EditText"
        + " note_alt_info_value:TextView media_table:GridView button_area_in_edit_note_area,ope_record_area:ViewGroup"
        + " pick_photo_btn,take_photo_btn,pick_video_btn,take_video_btn,record_voice_btn,ope_record_btn:Button"
        + " finished_btn,cancel_button_in_edit_note_area,ok_button_in_edit_note_area:VideoPadTextView";
    /**
     * Spec of the note display panel, in the same grammar. Its container starts gone, and it is
     * spliced into any layout row that names DISPLAY as a separate word.
     */
    private static final String DISPLAY = "display_note_area:ViewGroup- note_title_value_in_dis,note_desc_value_in_dis:EditText"
        + " note_alt_info_value_in_dis:TextView media_table_dis:GridView edit_note_btn,del_note_btn:Button"
        + " cancel_button_in_dis_note_area,ok_button_in_dis_note_area:VideoPadTextView";
    /**
     * Spec of the advanced-feature panel; its area starts gone until the code shows it.
     */
    private static final String AD = "AdvanceFeatureAdArea:ViewGroup- fl_adplaceholder_feature:FrameLayout"
        + " ad_duration_text,enter_btn,remove_ad_f_btn:ShareTrackTextView export_desc:TextView";
    /**
     * Tried in this order, so the first package that defines the simple name wins: "GridLayout"
     * resolves to android.widget, "ViewGroup" to android.view, "WebView" to android.webkit and
     * "ViewPager" to androidx. App views such as ShareTrackButton are found only in the last
     * package.
     */
    private static final String[] PACKAGES = {"android.widget.", "android.view.", "android.webkit.",
        "androidx.viewpager.widget.", "com.nortedex.chenyang.sharetrack."};

    @Test
    public void everyLayoutHoldsTheViewsTheCodeLooksUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The theme wrapper makes theme attributes used in the layouts resolve against AppTheme
        // instead of the bare application context.
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(app, R.style.AppTheme));
        for (String[] row : LAYOUTS) {
            // getIdentifier returns 0 for an unknown name; the assertion message names the missing
            // layout.
            int layout = app.getResources().getIdentifier(row[0], "layout", app.getPackageName());
            assertNotEquals(row[0], 0, layout);
            // A FrameLayout parent with attachToRoot false gives the root's layout_ attributes a
            // parent to resolve against, while the root comes back on its own with no parent.
            View root = inflater.inflate(layout, new FrameLayout(app), false);
            // The spec is padded with spaces so " EDIT " matches only the whole token, even as the
            // first or last word. Each replacement keeps a space on both sides, so in "GridView
            // EDIT DISPLAY AD" the later tokens still match after EDIT is expanded.
            String ids = (" " + row[1] + " ").replace(" EDIT ", " " + EDIT + " ")
                .replace(" DISPLAY ", " " + DISPLAY + " ").replace(" AD ", " " + AD + " ");
            // Splits on runs of spaces, so extra spaces left by expansion do not create entries.
            // The empty spec of activity_good8chenyang yields one empty string, which the next
            // line skips.
            for (String entry : ids.trim().split(" +")) {
                if (entry.isEmpty()) continue;
                // idsType[0] holds the comma-separated ids and idsType[1] the class name with at
                // most one visibility suffix.
                String[] idsType = entry.split(":");
                Class<?> type = viewClass(idsType[1].replaceAll("[-~]$", ""));
                // "Button~" expects INVISIBLE, "ViewGroup-" expects GONE, and a bare "Button"
                // expects VISIBLE.
                int visibility = idsType[1].endsWith("-") ? View.GONE : idsType[1].endsWith("~") ? View.INVISIBLE : View.VISIBLE;
                for (String name : idsType[0].split(",")) {
                    String where = row[0] + "/" + name;
                    int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
                    // An id name with no resource gives 0, and no lookup is tried, so a missing id
                    // and an id absent from this layout both fail at the null check with
                    // "layout/name".
                    View view = id == 0 ? null : root.findViewById(id);
                    assertNotNull(where, view);
                    // isInstance accepts subclasses, so "View" passes for any widget and
                    // "ViewGroup" for any container; the message shows the class actually found.
                    assertTrue(where + " is " + view.getClass().getName(), type.isInstance(view));
                    // Only the view's own visibility is compared; a visible view inside a gone
                    // panel still passes.
                    assertEquals(where + " start visibility", visibility, view.getVisibility());
                }
            }
            // The row adapters climb from the select views to the row root: three parents in track_row,
            // two in track_dir_row.
            for (String name : new String[] {"select_btn", "select_btn_left", "select_btn_right"}) {
                // Layouts without these ids give null here, which the depth check below accepts.
                View view = root.findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName()));
                // Climbs three parents in track_row and two in every other layout. The loop stops
                // early once a parent is null.
                for (int up = row[0].equals("track_row") ? 3 : 2; view != null && up > 0; up--) {
                    view = (View) view.getParent();
                }
                assertTrue(row[0] + "/" + name + " depth", view == null || view == root);
            }
            // EXACTLY specs fix the root at 480 by 800 whatever its layout params say, so every
            // child's onMeasure and onLayout run and a custom view that throws fails the test.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
        }
    }

    /**
     * Returns the class from the first package in PACKAGES that defines simpleName. If none does,
     * the test fails with an AssertionError naming it, which catches a misspelt type in a spec.
     */
    private static Class<?> viewClass(String simpleName) {
        for (String p : PACKAGES) {
            try {
                return Class.forName(p + simpleName);
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        throw new AssertionError("no view class " + simpleName);
    }
}
