/*
 * Shows a student's details and current room, looked up from an ID that is typed in or read from
 * an NFC tag. Tag reading uses foreground dispatch: it is turned on in onResume, turned off in
 * onPause, and delivers tags to onNewIntent. onNewIntent joins the text records into an ID and
 * runs the same lookup as the Find button. The lookup chains Parse queries: the student record,
 * then the class's row for today, then the period covering the current time, then the room for
 * that period. Each query starts only inside the previous query's callback.
 */
package com.norvebex.ikr;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.tech.NfcF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.parse.GetCallback;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

public class MainActivity extends Activity {
	private NfcAdapter mNfcAdapter;
	private IntentFilter[] mIntentFilters;
	private String[][] mNFCTechLists;
	private PendingIntent mPendingIntent;
	/**
	 * Set in the student callback and read later by the nested period and subject callbacks, so
	 * each lookup overwrites them.
	 */
	String WeekDay, Time;
	Integer Time_Int;
	SimpleDateFormat DayFormat = new SimpleDateFormat("EEEE", Locale.US);
	/**
	 * "kkmm" uses hours 01-24, so 9:05 gives "0905", which parses to 905, and 00:30 gives "2430".
	 */
	SimpleDateFormat TimeFormat = new SimpleDateFormat("kkmm", Locale.US);
	Calendar calendar = Calendar.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		final EditText IDEditText = findViewById(R.id.IDEditText);
		mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
		if (mNfcAdapter != null)
			IDEditText.setText("Read an NFC tag");
		else
			IDEditText.setText("This phone is not NFC enabled.");

		// SINGLE_TOP sends each tag intent to this running instance's onNewIntent instead of
		// starting a new activity.
		mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
				getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

		IntentFilter ndef = new IntentFilter(
				NfcAdapter.ACTION_NDEF_DISCOVERED);
		try {
			ndef.addDataType("*/*");
			mIntentFilters = new IntentFilter[] { ndef, };
		} catch (Exception e) {
			Log.e("TagDispatch", e.toString());
		}
		// The tech list matches NfcF tags during foreground dispatch.
		mNFCTechLists = new String[][] { new String[] { NfcF.class.getName() } };

		Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID",
				"YOUR_PARSE_CLIENT_KEY");

	}

	@Override
	public void onNewIntent(Intent intent) {
		final EditText IDEditText = findViewById(R.id.IDEditText);
		String MyID = "";

		// This extra is present only for NDEF intents. Without it, MyID stays empty and the lookup
		// runs with "".
		Parcelable[] rawMsgs = intent
				.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		if (rawMsgs != null) {
			try {
				for (int i = 0; i < rawMsgs.length; i++) {
					NdefMessage msg = (NdefMessage) rawMsgs[i];
					NdefRecord[] recs = msg.getRecords();
					for (int j = 0; j < recs.length; j++) {
						if ((recs[j].getTnf() == NdefRecord.TNF_WELL_KNOWN)
								&& (Arrays.equals(recs[j].getType(),
										NdefRecord.RTD_TEXT))) {
							// Text record: status byte holds the encoding flag and language code length
							byte[] payload = recs[j].getPayload();
							// The status byte holds the encoding and the language code length. For
							// status 0x02, bit 0200 is clear, so the text is UTF-8. The low bits
							// 0077 give 2, so the text starts at offset 3 and runs for
							// payload.length - 3 bytes.
							String textEncoding = ((payload[0] & 0200) == 0) ? "UTF-8"
									: "UTF-16";
							int langCodeLen = payload[0] & 0077;

							// The text of every text record in every message is appended, in
							// order.
							MyID += new String(payload, langCodeLen + 1,
									payload.length - langCodeLen - 1,
									textEncoding);
						}
					}
				}
			} catch (Exception e) {
				// Any exception here, such as a short payload or an unknown charset, is logged.
				// The ID built so far is still used.
				Log.e("TagDispatch", e.toString());
			}
		}

		IDEditText.setText(MyID);
		// Runs the same lookup as the Find button. A null view is passed because FindButtonClicked
		// never reads it.
		FindButtonClicked(null);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Tags go to this activity only while it is in the foreground. The onPause call undoes
		// this.
		if (mNfcAdapter != null) {
			mNfcAdapter.enableForegroundDispatch(this, mPendingIntent,
					mIntentFilters, mNFCTechLists);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mNfcAdapter != null) {
			mNfcAdapter.disableForegroundDispatch(this);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		// The settings item is consumed with no further action.
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public void FindButtonClicked(View view) {

		final EditText IDEditText = findViewById(R.id.IDEditText);

		final ParseQuery<ParseObject> query = ParseQuery.getQuery("students");
		// Finds the first "students" row whose ID equals the field's text exactly.
		query.whereEqualTo("ID", IDEditText.getText().toString());
		query.getFirstInBackground(new GetCallback<ParseObject>() {

			@Override
			public void done(ParseObject profile, ParseException e) {
				// The fields are cleared first, so any query error, including no matching
				// student, leaves them empty with no message.
				((EditText) findViewById(R.id.NameEditText)).setText("");
				((EditText) findViewById(R.id.GradeEditText)).setText("");
				((EditText) findViewById(R.id.NewRoomEditText)).setText("");
				if (e == null) {
					EditText NameEditText = findViewById(R.id.NameEditText);
					NameEditText.setText(profile.getString("Name"));

					final EditText SectionEditText = findViewById(R.id.GradeEditText);
					SectionEditText.setText(profile.getString("Class"));

					// The Parse class name is the student's "Class" value, read back from the
					// grade field.
					final ParseQuery<ParseObject> queryClass = ParseQuery
							.getQuery(SectionEditText.getText().toString());

					// Day and time are sampled once per lookup, before any nested query runs.
					calendar = Calendar.getInstance();
					WeekDay = DayFormat.format(calendar.getTime());
					Time = TimeFormat.format(calendar.getTime());
					Time_Int = Integer.valueOf(Time);

					queryClass.whereEqualTo("Day", WeekDay);
					// If any step in this chain returns an error, the steps after it never start
					// and the room field stays blank.
					queryClass.getFirstInBackground(new GetCallback<ParseObject>() {

						@Override
						public void done(ParseObject profileClass,
								ParseException e) {
							if (e == null) {

								ParseQuery<ParseObject> queryPeriod = ParseQuery
										.getQuery("G12_Time");
								// Picks a "G12_Time" row with StartTime <= now <= EndTime. For
								// example, 905 matches a row from 900 to 945.
								queryPeriod.whereLessThanOrEqualTo("StartTime",
										Time_Int);
								queryPeriod
										.whereGreaterThanOrEqualTo("EndTime",
												Time_Int);
								queryPeriod
										.getFirstInBackground(new GetCallback<ParseObject>() {

											@Override
											public void done(
													final ParseObject profilePeriod,
													ParseException e) {
												if (e == null) {
													ParseQuery<ParseObject> querySubject = ParseQuery
															.getQuery(SectionEditText
																	.getText()
																	.toString());
													querySubject.whereEqualTo(
															"Day", WeekDay);
													querySubject
															.getFirstInBackground(new GetCallback<ParseObject>() {

																@Override
																public void done(
																		ParseObject profileSubject,
																		ParseException e) {
																	if (e == null) {
																		// Room is stored under the column named after the current period
																		EditText NewRoomEditText = findViewById(R.id.NewRoomEditText);
																		// The room is read from the subject row's column
																		// named by the period row's "Period" value.
																		NewRoomEditText
																				.setText(profileSubject
																						.getString(profilePeriod
																								.getString("Period")));

																	}
																}
															});

												}

											}
										});

							}
						}
					});

				}
			}
		});

	}

}
