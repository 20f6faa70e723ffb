/*
 * Exercises MainActivity and ManageSiteActivity against the SiteList file in the app's files
 * directory, which is rewritten with two sites before every test. Each site is one line,
 * name:ip;port;slot. The tests check that adding, editing and removing a site keep the list view
 * and the file in step. The site form is started from the intent MainActivity launches and filled
 * in, and returnResult then hands its result back to MainActivity, since Robolectric does not
 * deliver it. Dialogs are read through ShadowAlertDialog after the main looper has run.
 */
package eu.ralrorio.obaligner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The site list, its file and the site form, as MainActivity starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Two sites in the file's line format: name, then IP, port and EK-HCT/4 slot. The new-site
     * test expects its line to be appended after exactly this text.
     */
    private static final String SITES = "Alpha:127.0.0.1;161;2\nBeta:127.0.0.2;16100;5\n";

    private File siteFile;

    @Before
    public void writeSiteList() throws Exception {
        // Same name and directory as the file that MainActivity reads and writes.
        siteFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), "SiteList");
        Files.write(siteFile.toPath(), SITES.getBytes(StandardCharsets.UTF_8));
        // A process-wide flag that step 2 sets
        DataHolder.setPointMeOk(false);
    }

    @Test
    public void startShowsStoredSitesAndSelectsFirst() {
        MainActivity main = start();

        // Each line of the file becomes one row, in file order.
        assertEquals(2, ((ListView) main.findViewById(R.id.lvwSites)).getAdapter().getCount());
        assertEquals("Alpha", title(main, 0));
        // The row's second text spells out the IP, port and slot from the line.
        assertEquals("IP Address: 127.0.0.1\nPort: 161\nEK-HCT/4 Slot: 2",
                ((TextView) row(main, 0).findViewById(R.id.textView2)).getText().toString());
        assertEquals("Beta", title(main, 1));
        // Only the selected row shows its edit button, and the first site is the one selected at
        // start.
        assertEquals(View.VISIBLE, row(main, 0).findViewById(R.id.btnEditSite).getVisibility());
        assertEquals(View.GONE, row(main, 1).findViewById(R.id.btnEditSite).getVisibility());
        // Next is enabled because a site is selected.
        assertTrue(main.findViewById(R.id.btnNext).isEnabled());
        // With the GPS provider left enabled, starting the list shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void gpsOffAsksToOpenLocationSettings() {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // Turned off before the list starts, since the dialog is expected as soon as MainActivity
        // has started.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity main = start();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("This application needs GPS location service to work properly.",
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted before the test reads the started intent.
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void newSiteIsAppendedToListAndFileAndSelected() throws Exception {
        MainActivity main = start();
        main.findViewById(R.id.btnNewSite).performClick();
        // The form is started for a result, and the same intent is used later to hand that result
        // back.
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(ManageSiteActivity.class.getName(), request.getComponent().getClassName());

        ManageSiteActivity form = Robolectric.buildActivity(ManageSiteActivity.class, request).setup().get();
        ((EditText) form.findViewById(R.id.etxSiteName)).setText("Gamma");
        ((EditText) form.findViewById(R.id.etxIpAddress)).setText("127.0.0.3");
        ((EditText) form.findViewById(R.id.etxPort)).setText("16161");
        // The slot is picked from a list dialog; picking item 7 puts ;7 in the saved line.
        form.findViewById(R.id.tvwHctSlot).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(7);
        form.findViewById(R.id.btnOK).performClick();
        // A valid form finishes itself after OK.
        assertTrue(form.isFinishing());
        returnResult(main, request, form);

        assertEquals(3, ((ListView) main.findViewById(R.id.lvwSites)).getAdapter().getCount());
        assertEquals("Gamma", title(main, 2));
        assertEquals(View.VISIBLE, row(main, 2).findViewById(R.id.btnEditSite).getVisibility());
        // The new site becomes the selected one, so the edit button moves from row 0 to row 2.
        assertEquals(View.GONE, row(main, 0).findViewById(R.id.btnEditSite).getVisibility());
        // Appended as one more line, with the earlier lines left unchanged.
        assertEquals(SITES + "Gamma:127.0.0.3;16161;7\n", fileText());
    }

    @Test
    public void formRefusesEmptyNameWrongPortOrNoSlot() {
        // Built without an intent, so every field starts empty.
        ManageSiteActivity form = Robolectric.buildActivity(ManageSiteActivity.class).setup().get();
        // The checks run in order: name, then port, then slot. Each refusal reports the first
        // field that fails.
        assertOkRefused(form, "Empty site name not allowed.");

        ((EditText) form.findViewById(R.id.etxSiteName)).setText("Gamma");
        assertOkRefused(form, "Fill Port field before proceed.");
        // Too large for an int, then too large for a UDP port
        ((EditText) form.findViewById(R.id.etxPort)).setText("99999999999");
        assertOkRefused(form, "Port must be a number from 0 to 65535.");
        ((EditText) form.findViewById(R.id.etxPort)).setText("70000");
        // 70000 fits in an int but is above 65535, and it gets the same message.
        assertOkRefused(form, "Port must be a number from 0 to 65535.");

        ((EditText) form.findViewById(R.id.etxPort)).setText("161");
        // No IP address was entered, yet the slot message is the one that comes next.
        assertOkRefused(form, "Select EK-HCT/1 slot before proceed.");
    }

    @Test
    public void editRenamesSiteInListAndFile() throws Exception {
        MainActivity main = start();
        // Edit is pressed on row 0, the selected row, whose button is visible.
        row(main, 0).findViewById(R.id.btnEditSite).performClick();
        Intent request = shadowOf(main).getNextStartedActivity();

        ManageSiteActivity form = Robolectric.buildActivity(ManageSiteActivity.class, request).setup().get();
        EditText name = form.findViewById(R.id.etxSiteName);
        assertEquals("Alpha", name.getText().toString());
        assertEquals("161", ((EditText) form.findViewById(R.id.etxPort)).getText().toString());
        // The stored slot 2 is shown on the form as "slot 2".
        assertEquals("slot 2", ((TextView) form.findViewById(R.id.tvwHctSlot)).getText().toString());
        name.setText("Delta");
        ((EditText) form.findViewById(R.id.etxPort)).setText("162");
        form.findViewById(R.id.btnOK).performClick();
        returnResult(main, request, form);

        assertEquals("Delta", title(main, 0));
        // The edited line is rewritten in place, and Beta stays second.
        assertEquals("Delta:127.0.0.1;162;2\nBeta:127.0.0.2;16100;5\n", fileText());
    }

    @Test
    public void removeAsksThenDropsSiteFromListAndFile() throws Exception {
        MainActivity main = start();
        row(main, 0).findViewById(R.id.btnRemoveSite).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation names the site before anything is removed.
        assertEquals("Remove Alpha site?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(1, ((ListView) main.findViewById(R.id.lvwSites)).getAdapter().getCount());
        assertEquals("Beta", title(main, 0));
        // Only Beta's line is left in the file.
        assertEquals("Beta:127.0.0.2;16100;5\n", fileText());
    }

    @Test
    public void removingLastSiteDeletesFileAndDisablesNext() {
        // No file means no sites, so Next starts disabled.
        siteFile.delete();
        MainActivity main = start();
        assertFalse(main.findViewById(R.id.btnNext).isEnabled());
        main.findViewById(R.id.btnNewSite).performClick();
        Intent request = shadowOf(main).getNextStartedActivity();
        // The form's result is faked with the extras MainActivity reads: name, ip, port as an int
        // and slot as a byte.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("name", "Solo").putExtra("ip", "127.0.0.1").putExtra("port", 161).putExtra("slot", (byte) 1));
        // Adding the first site creates the file.
        assertTrue(siteFile.exists());

        row(main, 0).findViewById(R.id.btnRemoveSite).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // Removing the last site deletes the file instead of leaving it empty.
        assertFalse(siteFile.exists());
        assertFalse(main.findViewById(R.id.btnNext).isEnabled());
    }

    @Test
    public void infoShowsVersionAndRightsAfterTheName() {
        MainActivity main = start();
        shadowOf(main).clickMenuItem(R.id.action_info);
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // Only the end of the message is checked, because it starts with the app's name.
        assertTrue(message.endsWith("\t\t\t\tVersion 1.0\n\nAcme Ltd. All rights reserved."));
    }

    private static MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work posted during setup, so rows and dialogs exist before the test reads them.
        idle();
        return main;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(MainActivity main, int position) {
        ListView list = main.findViewById(R.id.lvwSites);
        // populateItems creates the rows of a list that Robolectric has not laid out, so
        // getChildAt can return them by position.
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    private static String title(MainActivity main, int position) {
        return ((TextView) row(main, position).findViewById(R.id.textView1)).getText().toString();
    }

    private static void returnResult(MainActivity main, Intent request, ManageSiteActivity form) {
        // Hands the form's result code and intent to MainActivity as the framework would. The
        // looper then runs so the list and the file are updated.
        shadowOf(main).receiveResult(request, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        idle();
    }

    private static void assertOkRefused(ManageSiteActivity form, String message) {
        form.findViewById(R.id.btnOK).performClick();
        // The message is read from the newest dialog, and a refused OK leaves the form open.
        assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(form.isFinishing());
    }

    private String fileText() throws Exception {
        return new String(Files.readAllBytes(siteFile.toPath()), StandardCharsets.UTF_8);
    }
}
