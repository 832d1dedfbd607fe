/*
 * Drives the viewer home screen through Robolectric to check three dialogs: the review prompt
 * raised by an ACTION_SHOW_REVIEW broadcast, SweetDialog in its exit, error, warning, progress and
 * Drive variants, and ExitDialog built directly on a bare activity. The first two tests must call
 * home() before anything else, because it stores the Viewer role, builds MainActivity from the
 * login intent and waits until ViewerFragment fills fragment_holder, which top() reads later. The
 * answers the dialogs store are read back through HelperUtil or SharedPreferences, and the
 * activities they start are read through the activity's shadow.
 */
package com.galdarix.scamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.galdarix.scamera.model.RoleMode;
import com.galdarix.scamera.protocol.FCMProtocol;
import com.galdarix.scamera.settings.MainSettingsFragment;
import com.galdarix.scamera.ui.dialog.ExitDialog;
import com.galdarix.scamera.ui.dialog.ReviewDialog;
import com.galdarix.scamera.ui.fragment.ViewerFragment;
import com.galdarix.scamera.util.Const;
import com.galdarix.scamera.util.HelperUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import cn.pedant.SweetAlert.SweetDialog;

/** The review prompt, SweetDialog and ExitDialog. */
public class DialogsTest extends AppTest {
    /**
     * Set by home() and read by top() and by the checks on started activities, so it is null until
     * home() has run.
     */
    MainActivity main;

    /**
     * Returns whichever fragment currently fills fragment_holder, which tells the tests which
     * screen is on top after a navigation.
     */
    Fragment top() {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
    }

    void home(String email) {
        // The role is stored before the activity is built so that MainActivity reads it during
        // setup and lands on ViewerFragment.
        HelperUtil.set(Const.ROLE, RoleMode.Viewer.ordinal());
        main = Robolectric.buildActivity(MainActivity.class, login(email)).setup().get();
        waitFor("home", () -> top() instanceof ViewerFragment);
    }

    /** Waits for the buttons to be enabled after the fade-in, then taps one. */
    static void tap(Dialog dialog, int id) {
        Button button = dialog.findViewById(id);
        waitFor("enabled", button::isEnabled);
        button.performClick();
    }

    @Test
    public void reviewPromptStoresItsAnswerAndOkOpensTheStore() {
        home("rosa@example.com");
        // The broadcast carries no payload; the prompt is only detected as the newest dialog, so
        // the wait polls the shadow's latest dialog.
        FCMProtocol.borodcastMessage(FCMProtocol.ACTION_SHOW_REVIEW, null);
        waitFor("review", () -> ShadowDialog.getLatestDialog() instanceof ReviewDialog);
        Dialog later = ShadowDialog.getLatestDialog();
        later.onBackPressed(); // not cancelable
        assertTrue(later.isShowing());
        tap(later, R.id.btn_dialog_cancel);
        assertFalse(later.isShowing());
        // Cancel stores -1 under "review", the same value OK stores later, and starts no activity.
        assertEquals(-1, HelperUtil.getInt("review", 0));
        assertNull(shadowOf(main).getNextStartedActivity());

        // Resetting the stored answer to 0 lets the same broadcast raise the prompt again; the
        // wait compares against the first dialog so it cannot pass on that old instance.
        HelperUtil.set("review", 0);
        FCMProtocol.borodcastMessage(FCMProtocol.ACTION_SHOW_REVIEW, null);
        waitFor("review again", () -> ShadowDialog.getLatestDialog() != later);
        Dialog ok = ShadowDialog.getLatestDialog();
        tap(ok, R.id.btn_dialog_ok);
        ok.findViewById(R.id.btn_dialog_ok).performClick(); // a second tap opens nothing more
        assertEquals(-1, HelperUtil.getInt("review", 0));
        assertEquals("market://details?id=com.galdarix.scamera", shadowOf(main).getNextStartedActivity().getDataString());
        // The second read returning null proves that the double tap started exactly one store
        // intent.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void sweetDialogShowsItsTypesAndHonoursDontShowAgain() {
        home("sven@example.com");
        // 0: the exit question on the device list
        main.getOnBackPressedDispatcher().onBackPressed();
        // Back on the device list opens the exit question as a SweetDialog; it is read right after
        // the dispatch with no wait, so it must be shown synchronously.
        SweetDialog exit = (SweetDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.exit_dialog_title), ((TextView) exit.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.VISIBLE, exit.findViewById(R.id.cancel_button).getVisibility());
        assertEquals(View.GONE, exit.findViewById(R.id.warning_frame).getVisibility());
        // Cancel closes the question without finishing the activity.
        exit.findViewById(R.id.cancel_button).performClick();
        waitFor("exit dismissed", () -> !exit.isShowing());
        assertFalse(main.isFinishing());
        // 1 and 3: the error and warning frames
        for (int[] type : new int[][]{{SweetDialog.ERROR_TYPE, R.id.error_frame}, {SweetDialog.WARNING_TYPE, R.id.warning_frame}}) {
            SweetDialog dialog = new SweetDialog(main, type[0]);
            dialog.show();
            assertEquals(View.VISIBLE, dialog.findViewById(type[1]).getVisibility());
            dialog.dismiss();
        }
        // 7 changed to 3 drops the progress row and shows the title; shown again after an animated close
        SweetDialog progress = new SweetDialog(main, SweetDialog.LEFT_PROGRESS_TYPE).setTitleText("Saving");
        progress.show();
        assertEquals(View.GONE, progress.findViewById(R.id.title_text).getVisibility());
        progress.changeAlertType(SweetDialog.WARNING_TYPE);
        assertEquals(View.GONE, progress.findViewById(R.id.progress_dialog_left).getVisibility());
        assertEquals(View.VISIBLE, progress.findViewById(R.id.title_text).getVisibility());
        // The same dialog is shown again after an animated close; the checks on the content view
        // and on the window alpha of 1 prove the close animation left it neither hidden nor faded.
        progress.dismissWithAnimation();
        waitFor("closed", () -> !progress.isShowing());
        progress.show();
        assertEquals(View.VISIBLE, progress.getWindow().getDecorView().findViewById(android.R.id.content).getVisibility());
        assertEquals(1f, progress.getWindow().getAttributes().alpha, 0f);
        progress.dismiss();

        // 6: the Drive dialog of the settings menu, with "don't show again"
        main.findViewById(R.id.nav_menu).performClick();
        waitFor("menu", () -> top() instanceof MainSettingsFragment);
        MainSettingsFragment menu = (MainSettingsFragment) top();
        menu.findPreference("cloud_storage").performClick();
        SweetDialog drive = (SweetDialog) ShadowDialog.getLatestDialog();
        assertTrue(drive.isShowing());
        // The Drive prompt is the variant that shows the "don't show again" row.
        assertEquals(View.VISIBLE, drive.findViewById(R.id.linearlayout_nomoreshow_checkbox).getVisibility());
        ((CheckBox) drive.findViewById(R.id.nomore_checkbox)).setChecked(true);
        drive.findViewById(R.id.confirm_button).performClick();
        assertFalse(drive.isShowing());
        // Checking the box and confirming writes false under showdrivepicker2 and opens the store
        // page of the Drive app.
        assertFalse(app.getSharedPreferences("cccamera", Context.MODE_PRIVATE).getBoolean("showdrivepicker2", true));
        String store = "market://details?id=com.google.android.apps.docs";
        assertEquals(store, shadowOf(main).getNextStartedActivity().getDataString());
        // With the flag now false, a second tap creates no new dialog, as the latest is still the
        // same instance, and goes straight to the store page.
        menu.findPreference("cloud_storage").performClick();
        assertSame(drive, ShadowDialog.getLatestDialog());
        assertEquals(store, shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void exitDialogRunsItsListenerOnceAndCancelDismisses() {
        // No screen of the app opens it; any live activity can own it.
        AppCompatActivity owner = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // calls[0] counts OK-listener runs and calls[1] cancel-listener runs; an array lets the
        // lambdas increment them.
        int[] calls = new int[2];
        ExitDialog dialog = new ExitDialog(owner);
        dialog.setOnOkListener(v -> calls[0]++);
        dialog.show();
        dialog.onBackPressed(); // not cancelable
        assertTrue(dialog.isShowing());
        // The untimed second click checks that the listener cannot run twice: the count stays at
        // 1.
        tap(dialog, R.id.btn_dialog_ok);
        dialog.findViewById(R.id.btn_dialog_ok).performClick();
        assertEquals(1, calls[0]);
        assertFalse(dialog.isShowing());

        ExitDialog cancel = new ExitDialog(owner);
        cancel.setOnOkListener(v -> calls[0]++);
        // The cast selects the View.OnClickListener overload of setOnCancelListener.
        cancel.setOnCancelListener((View.OnClickListener) v -> calls[1]++);
        cancel.show();
        tap(cancel, R.id.btn_dialog_cancel);
        assertFalse(cancel.isShowing());
        // Cancel runs only the cancel listener, so the OK count stays at 1, carried over from the
        // first dialog.
        assertEquals(1, calls[0]);
        assertEquals(1, calls[1]);
    }
}
