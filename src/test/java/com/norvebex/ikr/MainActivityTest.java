/*
 * Tests MainActivity under Robolectric against a live Parse server: NFC foreground dispatch and
 * its absence, the options menu, looking up a student by ID with Find, and reading an ID from a
 * scanned NDEF record. Lookups finish asynchronously, so tests click Find and then call waitFor,
 * which pumps the main looper until a screen field changes. Expected rooms end with the local
 * weekday, so tests first call zoneAtHour to fix the local hour. That changes the process-wide
 * default time zone, which restoreZone puts back after each test.
 */
package com.norvebex.ikr;

import static java.nio.charset.StandardCharsets.UTF_16;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.tech.NfcF;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;
import android.widget.PopupMenu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/** Runs against the Parse server that server/run.sh starts with server/data.txt. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * JUnit builds a new instance per test, so this holds the default zone from before that test
	 * changed it.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		// Keeps a zone set by zoneAtHour from leaking into later tests.
		TimeZone.setDefault(zone);
	}

	@Test
	public void startShowsTheScreenAndDispatchesNfcWhileResumed() {
		ActivityController<MainActivity> controller = withNfc();
		MainActivity activity = controller.get();
		assertEquals("Read an NFC tag", text(activity, R.id.IDEditText));
		ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(activity));
		// Resuming the activity must have turned on foreground dispatch for itself, with an NDEF
		// filter and NfcF as the first tech.
		assertSame(activity, nfc.getEnabledActivity());
		assertTrue(nfc.getFilters()[0].hasAction(NfcAdapter.ACTION_NDEF_DISCOVERED));
		assertEquals(NfcF.class.getName(), nfc.getTechLists()[0][0]);
		controller.pause();
		assertSame(activity, nfc.getDisabledActivity());

		// With no NFC hardware, a freshly built activity shows this message in the ID field
		// instead.
		ShadowNfcAdapter.setNfcHardwareExists(false);
		MainActivity plain = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("This phone is not NFC enabled.", text(plain, R.id.IDEditText));
	}

	@Test
	public void optionsMenuHoldsSettings() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The PopupMenu only supplies an empty Menu for onCreateOptionsMenu to fill.
		Menu menu = new PopupMenu(activity, activity.findViewById(R.id.FindButton)).getMenu();
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
	}

	@Test
	public void findShowsTheStudentAndTheRoomOfTheCurrentPeriod() throws Exception {
		String day = zoneAtHour(3);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		find(activity, "1001");
		assertScreen(activity, "Alice Brown", "G12A", "A1-" + day);

		// a class with no timetable, then an unknown ID: nothing of the student before stays
		click(activity, "1003");
		// Uses click, not find, because this class has no room and waitForRoom would time out; the
		// name change marks the lookup as done.
		waitFor(() -> text(activity, R.id.NameEditText).equals("Lena Park"), 20000);
		assertScreen(activity, "Lena Park", "G11A", "");
		click(activity, "9999");
		waitFor(() -> text(activity, R.id.NameEditText).isEmpty(), 20000);
		assertScreen(activity, "", "", "");

		day = zoneAtHour(15);
		MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
		find(later, "1002");
		assertScreen(later, "Omar Khalil", "G12B", "B3-" + day);
	}

	@Test
	public void nfcScanReadsTheTextRecordAndFindsTheStudent() throws Exception {
		String day = zoneAtHour(9);
		ActivityController<MainActivity> controller = withNfc();
		MainActivity activity = controller.get();
		scan(controller, NdefRecord.createTextRecord("en", "1002"));
		assertEquals("1002", text(activity, R.id.IDEditText));
		waitForRoom(activity);
		assertScreen(activity, "Omar Khalil", "G12B", "B2-" + day);

		// Java's UTF-16 encoder writes a byte-order mark, so "1001" becomes 2 + 8 = 10 bytes and
		// the payload is 13.
		byte[] id = "1001".getBytes(UTF_16);
		byte[] payload = new byte[3 + id.length];
		payload[0] = (byte) 0x82; // UTF-16, two-letter language code
		payload[1] = 'e';
		payload[2] = 'n';
		System.arraycopy(id, 0, payload, 3, id.length);
		scan(controller, new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload));
		// Only the decoded ID is checked here; the lookup is not awaited.
		assertEquals("1001", text(activity, R.id.IDEditText));

		// A MIME record is not a text record, so no ID is taken and the field is cleared.
		scan(controller, NdefRecord.createMime("application/x-id", "1001".getBytes()));
		assertEquals("", text(activity, R.id.IDEditText));
	}

	/** Sets the default time zone so that the local hour is now the given one; returns the local weekday. */
	private static String zoneAtHour(int hour) {
		int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// Picks an offset from -12 to +11 hours; e.g. UTC hour 20 and wanted hour 3 give
		// floorMod(-5, 24) - 12 = 7, and 20 + 7 = 27 wraps to 3.
		int offset = Math.floorMod(hour - utc + 12, 24) - 12;
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
		// The formatter takes the default zone just set, so the weekday matches the shifted local
		// date.
		return new SimpleDateFormat("EEE", Locale.US).format(new Date());
	}

	private static ActivityController<MainActivity> withNfc() {
		// Declares the NFC feature before setup, so the activity sees an NFC-capable device when
		// it resumes.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_NFC, true);
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	private static void scan(ActivityController<MainActivity> controller, NdefRecord record) {
		// Delivers the record to the running activity as a discovered tag whose message holds just
		// this one record.
		controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(
				NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { new NdefMessage(record) }));
	}

	/** Types the ID, clicks Find and waits for the room. */
	static void find(MainActivity activity, String id) throws InterruptedException {
		click(activity, id);
		waitForRoom(activity);
	}

	private static void click(MainActivity activity, String id) {
		((EditText) activity.findViewById(R.id.IDEditText)).setText(id);
		activity.findViewById(R.id.FindButton).performClick();
	}

	private static void waitForRoom(MainActivity activity) throws InterruptedException {
		// A non-empty room is the sign that a lookup has finished.
		waitFor(() -> !text(activity, R.id.NewRoomEditText).isEmpty(), 20000);
	}

	/** Runs the main looper, where Parse's callbacks come, until done or the time is up. */
	private static void waitFor(BooleanSupplier done, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// The loop idles at least once even if done is already true; the sleep gives background
		// network work time to post its callback. A timeout does not fail here, so the caller's
		// assertions report it.
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		} while (!done.getAsBoolean() && System.currentTimeMillis() < end);
	}

	static String text(MainActivity activity, int id) {
		// Assumes the view with this id is an EditText.
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	private static void assertScreen(MainActivity activity, String name, String section, String room) {
		assertEquals(name, text(activity, R.id.NameEditText));
		assertEquals(section, text(activity, R.id.GradeEditText));
		assertEquals(room, text(activity, R.id.NewRoomEditText));
	}
}
