/*
 * Robolectric tests of the main power saver screen and the screens it opens. Each test starts with
 * the power saver bound through Host at 64% unplugged and set to mode 2, then builds
 * PowerSaverSettings. The tests tap cards, toggles and menu items, then read back the manager's
 * mode, the checked toggles, the mode label, global settings and the service-state row. idle
 * advances the looper and lets Host deliver service starts and background work, so every
 * interaction is followed by it before anything is checked.
 */
package com.teltario.powersaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.teltario.powersaver.data.ServiceStateColumn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private PowerSaverManager manager;
    private ActivityController<PowerSaverSettings> controller;
    private PowerSaverSettings activity;

    @Before
    public void setUp() {
        manager = host.bindPowerSaver(64);
        // host.run after setMode delivers any service start the mode change causes before the
        // screen is built.
        manager.setMode(2);
        host.run();
        controller = Robolectric.buildActivity(PowerSaverSettings.class).setup();
        activity = controller.get();
        idle();
    }

    private void idle() {
        // Advancing 500 ms, rather than only running messages that are already due, also runs work
        // posted with a delay of up to that long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        host.run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean checked(int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    private View page(int position) {
        Fragment main = activity.getFragmentManager().findFragmentById(R.id.power_saving_fragment);
        // Pager pages are child fragments of the main fragment, tagged pager:<viewPager
        // id>:<position>. A page not yet created gives null, and the getView call then throws.
        return main.getChildFragmentManager().findFragmentByTag("pager:" + R.id.viewPager + ":" + position).getView();
    }

    private void tap(View view) {
        view.performClick();
        idle();
    }

    private int serviceStateRow() {
        // Reads column 1 of the row with _id 1. With no such row, moveToFirst fails and getInt
        // throws.
        try (Cursor c = app.getContentResolver().query(ServiceStateColumn.CONTENT_URI, ServiceStateColumn.COLUMN_NAMES, "_id=1", null, null)) {
            c.moveToFirst();
            return c.getInt(1);
        }
    }

    @Test
    public void theScreenShowsBatteryModeToggleChartAndTabs() {
        // Mode 2 shows as Normal with smart_toggle checked, and both customize buttons are
        // disabled in it.
        assertEquals("64", text(R.id.level));
        assertEquals("Discharging", text(R.id.status));
        assertEquals("Normal", text(R.id.mode));
        assertTrue(checked(R.id.powersaving_toggle));
        assertTrue(checked(R.id.smart_toggle));
        assertFalse(checked(R.id.ultra_toggle) || checked(R.id.performance_toggle));
        assertFalse(activity.findViewById(R.id.iv_ultra_apps_customize).isEnabled());
        assertFalse(activity.findViewById(R.id.tv_customize_mode).isEnabled());
        assertTrue(activity.findViewById(R.id.battery_view) instanceof BatteryHistoryChart);
        TabHost tabs = activity.findViewById(android.R.id.tabhost);
        assertNotNull(shadowOf(tabs).getSpecByTag("Battery modes"));
        assertNotNull(shadowOf(tabs).getSpecByTag("Smart switch"));
    }

    @Test
    public void theModeCardsSwitchTheModeAndTheSuperSavingTipShowsUntilTicked() {
        View modes = page(0);
        // Card names and mode numbers differ: card_smart selects mode 3, card_super_ultra mode 1
        // and card_ultra mode 2, and each checks its own toggle.
        tap(modes.findViewById(R.id.card_smart));
        assertEquals(3, manager.getMode());
        assertTrue(checked(R.id.performance_toggle));
        assertEquals("Power saving", text(R.id.mode));

        tap(modes.findViewById(R.id.card_super_ultra));
        assertEquals(1, manager.getMode());
        assertTrue(checked(R.id.ultra_toggle));
        assertFalse(checked(R.id.performance_toggle));
        assertEquals("Super saving", text(R.id.mode));
        // Entering mode 1 shows the super saving tip. Ticking its checkbox before OK keeps it from
        // showing the next time mode 1 is chosen, which the count of shown dialogs below confirms.
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(tip.isShowing());
        ((CheckBox) tip.findViewById(R.id.dialog_checkbox)).setChecked(true);
        tip.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        tap(modes.findViewById(R.id.card_ultra));
        assertEquals(2, manager.getMode());
        assertTrue(checked(R.id.smart_toggle));
        int shown = ShadowDialog.getShownDialogs().size();
        tap(modes.findViewById(R.id.card_super_ultra));
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void theToggleTurnsTheServiceOffAndOn() {
        tap(activity.findViewById(R.id.powersaving_toggle));
        // Turning off writes 0 to both the service-state row and the power_saver_enabled global
        // setting. Turning on again restores 1 and the label for mode 2.
        assertEquals(0, serviceStateRow());
        assertEquals(0, Settings.Global.getInt(app.getContentResolver(), "power_saver_enabled", -1));
        assertEquals("Power saver is off", text(R.id.mode));

        tap(activity.findViewById(R.id.powersaving_toggle));
        assertEquals(1, serviceStateRow());
        assertEquals(1, Settings.Global.getInt(app.getContentResolver(), "power_saver_enabled", -1));
        assertEquals("Normal", text(R.id.mode));
    }

    @Test
    public void theSmartSwitchEntriesOpenTriggerLevelSchedulerAndAllModes() {
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // The idle lets the pager create page 1 before page(1) looks it up.
        idle();
        View smart = page(1);
        tap(smart.findViewById(R.id.card_ultra));
        AlertDialog levels = ShadowAlertDialog.getLatestAlertDialog();
        // The fourth entry of the trigger level dialog is expected to store 15 as
        // low_power_trigger_level.
        shadowOf(levels).clickOnItem(3);
        idle();
        assertEquals(15, app.getSharedPreferences("PowerSaverPref", 0).getInt("low_power_trigger_level", -1));

        tap(smart.findViewById(R.id.card_smart));
        assertEquals(PowerSaverSchedulerPreferenceActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        tap(smart.findViewById(R.id.card_super_ultra));
        Intent allModes = shadowOf(activity).getNextStartedActivity();
        assertEquals(ListAllModesActivity.class.getName(), allModes.getComponent().getClassName());
        // recreate makes the check run on a rebuilt instance, which has to read mode 2 afresh.
        ListAllModesActivity list = Robolectric.buildActivity(ListAllModesActivity.class, allModes).setup().recreate().get();
        assertTrue(((CompoundButton) list.findViewById(R.id.smart_toggle)).isChecked());
        list.findViewById(R.id.card_smart).performClick();
        idle();
        // A tap in the list activity changes the same manager's mode that the main screen uses.
        assertEquals(3, manager.getMode());
        assertTrue(((CompoundButton) list.findViewById(R.id.performance_toggle)).isChecked());
    }

    @Test
    public void theMenuTogglesTheWarningBarOpensBatteryUsageAndHidesFeedback() {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.menu_feedback).isVisible());
        boolean before = menu.findItem(R.id.menu_warning_action_bar).isChecked();
        // Each selection flips warning_action_bar relative to the state the item showed: if it was
        // checked, the first selection writes 0 and the second writes 1.
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_warning_action_bar));
        assertEquals(before ? 0 : 1, Settings.Global.getInt(app.getContentResolver(), "warning_action_bar", -1));
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_warning_action_bar));
        assertEquals(before ? 1 : 0, Settings.Global.getInt(app.getContentResolver(), "warning_action_bar", -1));

        activity.onOptionsItemSelected(menu.findItem(R.id.menu_battery_usage));
        // Battery usage opens the system power usage summary by action, not by component.
        assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void theCustomizeButtonsOpenTheirScreens() {
        View modes = page(0);
        tap(modes.findViewById(R.id.iv_ultra_apps_customize));
        assertEquals(UltraAppsPreferenceActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        tap(modes.findViewById(R.id.tv_customize_mode));
        assertEquals(ModeSettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theCardsShowTheModeOnReopeningAndTheScreenWorksAfterRecreation() {
        manager.setMode(3);
        // Pause and resume make the cards read the mode again, since it changed while the screen
        // was showing.
        controller.pause().resume();
        idle();
        assertTrue(checked(R.id.performance_toggle));
        assertFalse(checked(R.id.smart_toggle));
        assertTrue(activity.findViewById(R.id.tv_customize_mode).isEnabled());
        assertFalse(activity.findViewById(R.id.iv_ultra_apps_customize).isEnabled());

        // recreate returns a new activity object, so the field is replaced and the helpers look at
        // the rebuilt screen.
        activity = controller.recreate().get();
        idle();
        assertTrue(checked(R.id.performance_toggle));
        tap(page(0).findViewById(R.id.tv_customize_mode));
        assertEquals(ModeSettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        tap(page(0).findViewById(R.id.card_ultra));
        assertEquals(2, manager.getMode());
        assertTrue(checked(R.id.smart_toggle));
    }
}
