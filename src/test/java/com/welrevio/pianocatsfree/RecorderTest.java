/*
 * Each test starts with the recorder already bought, by a PURCHASED state that StandInStore
 * reports when billing starts, and with the splash gone after three seconds. Taps at (10, 470) and
 * (790, 470) toggle recording and playback, and recordTwoNotes leaves keys 0 and 2 stored 250 ms
 * apart. The tests read the stored tune, the file the save dialog writes, the dialog's song list
 * and the file button's label, and they check how pause ends a recording or playback.
 */
package com.welrevio.pianocatsfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import store.StandInStore;
import store.StoreBilling;

/** The recorder, bought by the test's own call to the store. */
@RunWith(RobolectricTestRunner.class)
public class RecorderTest {

	private Device device;

	@Before
	public void buyTheRecorder() {
		StandInStore store = new StandInStore();
		store.setState(PianoCatsFreeTest.RECORDER, StoreBilling.PURCHASED);
		device = new Device(store);
		Device.run(3000);
	}

	@After
	public void finish() {
		// Destroys the service as well, which clears BillingHelper's static store before the next
		// test.
		device.finish();
	}

	private void record() {
		device.tap(10, 470);
	}

	private void play() {
		device.tap(790, 470);
	}

	/** Records keys 0 and 2, 250 ms apart. */
	private void recordTwoNotes() {
		record();
		device.tap(50, 300);
		Device.run(250);
		device.tap(150, 300);
		record();
		// Clears the record of sounds, so a test hears only the notes played after this.
		device.notesSounded();
	}

	private List<Long> tune() {
		List<Long> tune = new ArrayList<Long>();
		for (PianoCatsFree.PianoCatsView.StoredNote note : device.view.storedTune)
			tune.addAll(Arrays.asList((long) note.storedIndex, note.storedTime));
		return tune;
	}

	private Dialog openFileDialog() {
		device.activity.findViewById(R.id.filename).performClick();
		Device.run(0);
		// run(0) lets the click show the file dialog, which is then the latest dialog.
		return ShadowDialog.getLatestDialog();
	}

	private void save(String name) {
		Dialog dialog = openFileDialog();
		((EditText) dialog.findViewById(R.id.editFilename)).setText(name);
		// OK is pressed without checking that the dialog closed; an empty name would leave it
		// open.
		dialog.findViewById(R.id.filename_button_ok).performClick();
	}

	private String label() {
		return ((Button) device.activity.findViewById(R.id.filename)).getText().toString();
	}

	@Test
	public void recordingStoresEachNoteWithTheGapBeforeIt() {
		record();
		device.tap(50, 300);
		Device.run(250);
		device.tap(150, 300);
		// Notes are held back while recording; the second record tap stores the whole take at
		// once.
		assertEquals(Collections.emptyList(), tune());
		record();
		// Each time is the gap before its note: 0 for the first note and 250 for the second, after
		// run(250).
		assertEquals(Arrays.asList(0L, 0L, 2L, 250L), tune());
	}

	@Test
	public void playbackSoundsTheTuneAtItsGapsUntilTappedAgain() {
		play();
		assertFalse(PianoCatsFree.PianoCatsView.mFlagPlay); // nothing stored yet
		recordTwoNotes();
		play();
		// The first note sounds at once. The second sounds only when its full 250 ms gap has
		// passed, not at 249 ms, and mFlagPlay is cleared after the last note.
		assertEquals(Arrays.asList(1), device.notesSounded());
		Device.run(249);
		assertEquals(Collections.emptyList(), device.notesSounded());
		Device.run(1);
		assertEquals(Arrays.asList(3), device.notesSounded());
		assertFalse(PianoCatsFree.PianoCatsView.mFlagPlay);

		// A second play tap stops playback, so nothing sounds in the 500 ms that would have
		// covered the tune.
		play();
		play();
		device.notesSounded();
		Device.run(500);
		assertEquals(Collections.emptyList(), device.notesSounded());

		play();
		record();
		record(); // an empty take replaces the tune being played
		Device.run(250);
		// By 250 ms, when the old second note would have sounded, playback has already ended.
		assertFalse(PianoCatsFree.PianoCatsView.mFlagPlay);
	}

	@Test
	public void savingWritesTheTuneUnderTheNameGiven() throws Exception {
		recordTwoNotes();
		Dialog dialog = openFileDialog();
		assertFalse(dialog.findViewById(R.id.radioLoadFile).isShown()); // no songs to load yet
		((EditText) dialog.findViewById(R.id.editFilename)).setText("");
		dialog.findViewById(R.id.filename_button_ok).performClick();
		// An empty name leaves the dialog open.
		assertTrue(dialog.isShowing());

		((EditText) dialog.findViewById(R.id.editFilename)).setText("tune");
		dialog.findViewById(R.id.filename_button_ok).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("tune", label());
		// The file holds an int version code, an int count of notes, then an int key index and a
		// long gap for each note, in that order.
		DataInputStream in = new DataInputStream(device.activity.openFileInput("tune"));
		assertEquals(1, in.readInt()); // versionCode
		assertEquals(2, in.readInt());
		assertEquals(Arrays.asList(0, 0L, 2, 250L), Arrays.asList(in.readInt(), in.readLong(), in.readInt(), in.readLong()));
		in.close();
	}

	@Test
	public void loadingAPickedSongMakesItTheStoredTune() {
		recordTwoNotes();
		save("tune");
		record();
		record(); // an empty take
		assertEquals(Collections.emptyList(), tune());

		Dialog dialog = pickFirstSong();
		// Picking a row fills in the song's name and checks the load option.
		assertEquals("tune", ((EditText) dialog.findViewById(R.id.editFilename)).getText().toString());
		assertTrue(((RadioButton) dialog.findViewById(R.id.radioLoadFile)).isChecked());
		dialog.findViewById(R.id.filename_button_ok).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(Arrays.asList(0L, 0L, 2L, 250L), tune());
		assertEquals("tune", label());

		dialog = pickFirstSong();
		// The file is removed between the pick and the OK, so OK finds no song to load.
		device.activity.deleteFile("tune");
		dialog.findViewById(R.id.filename_button_ok).performClick();
		assertTrue(dialog.isShowing()); // the file is gone
	}

	private Dialog pickFirstSong() {
		Dialog dialog = openFileDialog();
		ListView list = dialog.findViewById(R.id.filename_spinner);
		// Row 0 is the only saved song in these tests.
		list.performItemClick(list.getChildAt(0), 0, 0);
		return dialog;
	}

	@Test
	public void deletingTheCurrentSongRemovesItsFileAndRow() {
		recordTwoNotes();
		save("tune");
		Dialog dialog = openFileDialog();
		ListView list = dialog.findViewById(R.id.filename_spinner);
		// The long click opens an alert; choosing its first item removes the file and the row and
		// resets the label.
		list.getChildAt(0).performLongClick();
		Device.run(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Device.run(0);
		assertEquals(0, device.activity.fileList().length);
		assertEquals(0, list.getAdapter().getCount());
		assertEquals("Untitled Song", label());
	}

	@Test
	public void cancelClosesTheDialog() {
		Dialog dialog = openFileDialog();
		dialog.findViewById(R.id.filename_button_cancel).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("Untitled Song", label());
	}

	@Test
	public void pauseEndsARecordingKeepingItAndStopsPlayback() {
		record();
		device.tap(50, 300);
		// Pausing in the middle of a take keeps the one note tapped so far and ends recording, so
		// the tap after resume is not stored.
		device.controller.pause();
		assertEquals(Arrays.asList(0L, 0L), tune());
		device.controller.resume();
		device.tap(150, 300); // no longer recording
		assertEquals(Arrays.asList(0L, 0L), tune());

		play();
		// Pause also ends playback, clearing the static mFlagPlay.
		device.controller.pause();
		assertFalse(PianoCatsFree.PianoCatsView.mFlagPlay);
		device.controller.resume();
	}
}
