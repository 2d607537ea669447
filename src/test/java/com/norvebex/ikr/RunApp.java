package com.norvebex.ikr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric: creates MainActivity, looks up the ID given as -Did=
 * (if any) on the Parse server and prints the screen. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
	@Test
	public void run() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Without -Did= only the startup screen is printed.
		String id = System.getProperty("id");
		if (id != null)
			MainActivityTest.find(activity, id);
		System.out.println("ID: " + MainActivityTest.text(activity, R.id.IDEditText)
				+ "\nName: " + MainActivityTest.text(activity, R.id.NameEditText)
				+ "\nClass: " + MainActivityTest.text(activity, R.id.GradeEditText)
				+ "\nRoom: " + MainActivityTest.text(activity, R.id.NewRoomEditText));
	}
}
