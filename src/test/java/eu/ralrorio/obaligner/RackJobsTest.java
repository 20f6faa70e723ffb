/*
 * Runs the parts that talk to the rack: the site list's board check, step 3's live monitor, the
 * frequency Set and Finish, all against a RackAgent on 127.0.0.1. Background work is waited for
 * with idleUntil, which runs the main looper until a condition holds or 30 s pass. While step 3
 * polls, rack.put changes values in the agent, and the tests wait for the new values to appear on
 * screen. Step 3's controller is kept in a field, so teardown can stop it and wait for its threads
 * before the agent closes.
 */
package eu.ralrorio.obaligner;

import static eu.ralrorio.obaligner.MainLooper.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import rack.RackAgent;

/**
 * The board check, the monitor, the frequency set and Finish, against the rack
 * stand-in on 127.0.0.1. Its EK-HCT/4 is in slot 2, the EK-CDP/2 receiver in 3, the EK-UNM/3
 * demodulator in 4; slot 5 is empty.
 */
@RunWith(RobolectricTestRunner.class)
public class RackJobsTest {

    /**
     * Variable prefixes for the HCT, receiver and demodulator boards; a test appends a variable
     * number to each.
     */
    private static final String HCT = "1.3.6.1.4.1.19222.1.4.";
    private static final String RECEIVER = "1.3.6.1.4.1.19222.1.5.";
    private static final String DEMODULATOR = "1.3.6.1.4.1.19222.1.6.";

    private RackAgent rack;
    /**
     * Set only by startMonitor; teardown uses it to stop step 3.
     */
    private ActivityController<ThirdStepActivity> monitor;

    @Before
    public void startRack() throws Exception {
        // A new agent from the same table for each test, so values put in one test do not carry
        // over.
        rack = new RackAgent(0, Paths.get(RackAgent.TABLE));
    }

    @After
    public void stopMonitorAndRack() throws Exception {
        if (monitor != null) {
            // Pausing stops the poll loop at its next pass, and destroy ends the activity.
            monitor.pause().stop().destroy();
            // The poll loop sees the pause at its next pass.
            for (Thread thread : Thread.getAllStackTraces().keySet())
                if (thread.getClass().getName().startsWith(ThirdStepActivity.class.getName()))
                    thread.join(10000);
        }
        // Closed only after step 3's threads have ended or have had 10 s each.
        rack.close();
    }

    @Test
    public void nextChecksBoardsAndOpensStepOne() throws Exception {
        MainActivity main = startSiteList(rack);
        main.findViewById(R.id.btnNext).performClick();
        // The check reads the boards in the background, so the looper runs until MainActivity
        // starts step 1.
        idleUntil("step 1", () -> shadowOf(main).peekNextStartedActivity() != null);

        Intent step1 = shadowOf(main).getNextStartedActivity();
        assertEquals(FirstStepActivity.class.getName(), step1.getComponent().getClassName());
        assertEquals("Rack", step1.getStringExtra("siteName"));
        assertEquals("127.0.0.1", step1.getStringExtra("ip"));
        assertEquals(rack.getPort(), step1.getIntExtra("port", 0));
        // The HCT slot comes from the site line. The receiver slot, its name and the demodulator
        // slot come from the rack.
        assertEquals(2, step1.getByteExtra("slot", (byte) 0));
        assertEquals(3, step1.getByteExtra("rxSlot", (byte) 0));
        assertEquals("EK-CDP/2", step1.getStringExtra("rxName"));
        assertEquals(4, step1.getByteExtra("demSlot", (byte) 0));
    }

    @Test
    public void boardCheckRefusesEmptyReceiverSlotAndOtherDemodulator() throws Exception {
        MainActivity main = startSiteList(rack);

        // The HCT's receiver slot variable names slot 5, which the table leaves empty.
        rack.put(HCT + "53", "s:Slot5");
        assertEquals("Slot of RF receiver board (slot 5) is empty.\n\nRefer to 'Slot Rx' field of EK-HCT/4 board.",
                checkBoards(main));

        rack.put(HCT + "53", "s:Sl");
        // This text is too short to hold a slot number, so the check fails and shows the
        // exception's own text as its message.
        assertTrue(checkBoards(main).startsWith("java.lang.StringIndexOutOfBoundsException"));

        rack.put(HCT + "53", "s:Slot3");
        // With slot 3 restored, the demodulator in slot 4 now reports a model that the check
        // rejects.
        rack.put(DEMODULATOR + "1", "s:Name: EK-UNM/2");
        assertEquals("Slot of Demodulator board (slot 4) contains a EK-UNM/2 modem board, which is not supported"
                + " from this version of the application.\n\nRefer to 'Slot Demod' field of EK-HCT/4 board.",
                checkBoards(main));

        // None of the three checks started step 1.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void monitorShowsReceiverAndDemodulatorAndFaults() {
        ThirdStepActivity step3 = startMonitor();
        VarTextView level = step3.findViewById(R.id.tvwReceivedLevel);
        VarTextView state = step3.findViewById(R.id.tvwDemodulatorState);
        VarTextView mer = step3.findViewById(R.id.tvwDemodulatorMER);
        // The first poll fills every field, so the other values are read once the level shows.
        idleUntil("first reading", () -> text(level).equals("-45.2 dBm"));
        assertEquals("1172.5", text(step3.findViewById(R.id.etxFrequency)));
        assertEquals("LOCKED", text(state));
        assertEquals("12.5 dB", text(mer));
        // Normal values are not drawn in yellow.
        assertNotEquals(Color.YELLOW, state.getCurrentTextColor());

        // The demodulator's state and MER are changed while step 3 is polling.
        rack.put(DEMODULATOR + "20", "s:!UNLOCKED");
        rack.put(DEMODULATOR + "18", "s:!0.0");
        idleUntil("faults", () -> text(state).equals("UNLOCKED") && text(mer).equals("0.0"));
        assertEquals(Color.YELLOW, state.getCurrentTextColor());
        assertEquals(Color.YELLOW, mer.getCurrentTextColor());
        // Only the faulty values turn yellow; the level keeps its colour.
        assertNotEquals(Color.YELLOW, level.getCurrentTextColor());
    }

    @Test
    public void setWritesFrequencyAndCancelDropsEdit() {
        ThirdStepActivity step3 = startMonitor();
        EditText frequency = step3.findViewById(R.id.etxFrequency);
        View set = step3.findViewById(R.id.btnSet);
        View cancel = step3.findViewById(R.id.btnCancel);
        idleUntil("first reading", () -> text(frequency).equals("1172.5"));
        assertEquals(View.INVISIBLE, set.getVisibility());

        // Tapping the field starts an edit and shows Cancel.
        frequency.performClick();
        assertEquals(View.VISIBLE, cancel.getVisibility());
        frequency.setText("999");
        cancel.performClick();
        assertEquals(View.INVISIBLE, cancel.getVisibility());
        // After Cancel, a later poll writes the rack's value back over the typed 999.
        idleUntil("edit dropped", () -> text(frequency).equals("1172.5"));

        frequency.performClick();
        frequency.setText("1180.54");
        // Done ends the edit and shows Set.
        frequency.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(View.VISIBLE, set.getVisibility());
        set.performClick();
        idleUntil("frequency set", () -> set.getVisibility() == View.INVISIBLE);
        // 1180.54 is written in whole tenths, as 11805.
        assertEquals("11805", rack.get(RECEIVER + "19"));
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(progress instanceof ProgressDialog);
        // The progress dialog shown during the write has been closed by this point.
        assertFalse(progress.isShowing());
        // The write is read back at once, in tenths.
        idleUntil("frequency read back", () -> text(frequency).equals("1180.5"));
    }

    @Test
    public void setOfEmptyFrequencySaysSoAndKeepsSet() {
        ThirdStepActivity step3 = startMonitor();
        EditText frequency = step3.findViewById(R.id.etxFrequency);
        View set = step3.findViewById(R.id.btnSet);
        idleUntil("first reading", () -> text(frequency).equals("1172.5"));
        frequency.performClick();
        frequency.setText("");
        frequency.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Empty text is refused before anything is written.
        assertEquals("Frequency is not a number.", messageAfterClick(set));
        assertEquals(View.VISIBLE, set.getVisibility());
        // The rack still holds 1172.5, in tenths.
        assertEquals("11725", rack.get(RECEIVER + "19"));
    }

    @Test
    public void finishReturnsToSiteListAndPreviousGoesBack() {
        ThirdStepActivity step3 = startMonitor();
        // Set just before Finish, to show that Finish clears it.
        DataHolder.setPointMeOk(true);
        step3.findViewById(R.id.btnFinish).performClick();
        Intent list = shadowOf(step3).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), list.getComponent().getClassName());
        // CLEAR_TOP returns to the existing site list instead of stacking a new one on top.
        assertTrue((list.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertFalse(DataHolder.getPointMeOk());

        // Finish starts the list without finishing step 3 itself, while Previous does finish it.
        assertFalse(step3.isFinishing());
        step3.findViewById(R.id.btnPrevious).performClick();
        assertTrue(step3.isFinishing());
    }

    /** The site list holding one site, the rack stand-in's EK-HCT/4 in slot 2. */
    static MainActivity startSiteList(RackAgent rack) throws Exception {
        File siteList = new File(RuntimeEnvironment.getApplication().getFilesDir(), "SiteList");
        // Overwrites SiteList with the single line Rack at this agent's port, HCT in slot 2;
        // FirstStepTest uses this too. The looper is not run here.
        Files.write(siteList.toPath(), ("Rack:127.0.0.1;" + rack.getPort() + ";2\n").getBytes(StandardCharsets.UTF_8));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Presses Next and returns the message the board check ends with. */
    private static String checkBoards(MainActivity main) {
        // Every call presses Next again on the same list.
        return messageAfterClick(main.findViewById(R.id.btnNext));
    }

    /** Clicks a button that shows a progress dialog and returns the message that follows it. */
    private static String messageAfterClick(View button) {
        button.performClick();
        // Read right after the click. The click must show the progress dialog at once, or this
        // would be an older dialog.
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        // The wait ends when a newer dialog has replaced the progress dialog as the latest one.
        idleUntil("message", () -> ShadowAlertDialog.getLatestAlertDialog() != progress);
        assertFalse(progress.isShowing());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Step 3 as step 2's Next opens it for the stand-in's rack. */
    private ThirdStepActivity startMonitor() {
        // The extras that step 2 passes on, with the receiver in slot 3 and the demodulator in
        // slot 4 as in the agent's table.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ThirdStepActivity.class)
                .putExtra("siteName", "Rack")
                .putExtra("ip", "127.0.0.1")
                .putExtra("port", rack.getPort())
                .putExtra("rxSlot", (byte) 3)
                .putExtra("rxName", "EK-CDP/2")
                .putExtra("demSlot", (byte) 4);
        // Kept in monitor so that stopMonitorAndRack can stop it.
        monitor = Robolectric.buildActivity(ThirdStepActivity.class, intent).setup();
        return monitor.get();
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }
}
