/*
 * Tests the Records screen on a folder filled by fill(): seven files whose sizes and modification
 * times rise with their index. The list must hide config.dat and the tmp name. Helpers select a
 * row and press play, open the long-press menu and answer the confirm dialog by button id. The
 * long-press menu's five items are play, share, show path, delete and delete all.
 */
package com.dralatro.formatfactory;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;


import com.dralatro.formatfactory.appinit.AppInitializer;
import com.key.formatfactory.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
	/** Oldest first; config.dat and the tmp name are hidden. */
	static final String[] FILES = { "song.mp3", "clip", "config.dat", "tone.aac", "song_tmp.mp3", "voice.flac", "movie.mp4" };
	File dir;
	Records records;

	@Before
	public void fill() throws Exception {
		// init only sets the paths, so the folder is created here.
		AppInitializer.init(RuntimeEnvironment.getApplication());
		dir = new File(ListState.directory);
		dir.mkdirs();
		for (int i = 0; i < FILES.length; i++) {
			File f = new File(dir, FILES[i]);
			// File i holds 1536 × (i+1) bytes and is i minutes newer than the first. voice.flac,
			// at index 5, has 9216 bytes, which shows as 9.0 KB.
			Files.write(f.toPath(), new byte[1536 * (i + 1)]);
			f.setLastModified(1_600_000_000_000L + i * 60_000L);
		}
		records = Robolectric.buildActivity(Records.class).setup().get();
	}

	List<String> listed() {
		ListAdapter adapter = records.getListAdapter();
		List<String> names = new ArrayList<String>();
		// A null adapter, as for a missing folder, counts as an empty list.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			names.add(((RecordItem) adapter.getItem(i)).getName());
		return names;
	}

	Intent play(int position) {
		shadowOf(records.getListView()).performItemClick(position);
		records.findViewById(R.id.playButton).performClick();
		return shadowOf(records).getNextStartedActivity();
	}

	void longPress(int position, int choice) {
		// Calls the listener directly with a null view, so the long-press handler must not depend
		// on the row view.
		records.getListView().getOnItemLongClickListener().onItemLongClick(records.getListView(), null, position, 0);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(5, shadowOf(menu).getItems().length);
		shadowOf(menu).clickOnItem(choice);
	}

	void answer(int button) {
		records.dialog.findViewById(button).performClick();
	}

	@Test
	public void listsVisibleFilesNewestFirstWithIconSizeAndDate() {
		// The list is newest first, without config.dat and song_tmp.mp3; the extensionless clip
		// stays.
		assertEquals(Arrays.asList("movie.mp4", "voice.flac", "tone.aac", "clip", "song.mp3"), listed());
		View row = records.getListAdapter().getView(1, null, records.getListView());
		assertEquals(R.drawable.audio, shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
		assertEquals("Size: 9.0 KB", ((TextView) row.findViewById(R.id.centerText)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.bottomtext)).getText().toString().matches("Date: \\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d"));
		// The extensionless clip gets the video icon, while voice.flac gets the audio one.
		row = records.getListAdapter().getView(3, null, records.getListView());
		assertEquals(R.drawable.video, shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aMissingFolderGivesAnEmptyScreen() {
		for (File f : dir.listFiles())
			f.delete();
		dir.delete();
		Records empty = Robolectric.buildActivity(Records.class).setup().get();
		// A missing folder must leave no adapter, yet the screen stays open and its delete-all
		// dialog still works.
		assertNull(empty.getListAdapter());
		assertFalse(empty.isFinishing());
		empty.onCreateOptionsMenu(new RoboMenu(empty));
		shadowOf(empty).clickMenuItem(R.id.menuDeleteAll);
		empty.dialog.findViewById(R.id.btnYes).performClick();
		assertFalse(empty.dialog.isShowing());
	}

	@Test
	public void playSendsTheSelectedFileWithTheTypeOfItsExtension() {
		records.findViewById(R.id.playButton).performClick();
		// Without a selection, play shows the no-selection toast and starts nothing.
		assertEquals("请从选择列表中选择一个记录", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(records).getNextStartedActivity());
		Intent intent = play(0);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.fromFile(new File(dir, "movie.mp4")), intent.getData());
		assertEquals("video/mp4", intent.getType());
		// Expected types by extension: flac and mp3 give audio/mp3, aac gives audio/aac, and mp4
		// or no extension gives video/mp4.
		assertEquals("audio/mp3", play(1).getType());
		assertEquals("audio/aac", play(2).getType());
		assertEquals("video/mp4", play(3).getType());
		assertEquals("audio/mp3", play(4).getType());
	}

	@Test
	public void extensionIsTheTextAfterTheLastDot() {
		assertEquals("mp3", Records.getExtension("a.b.mp3"));
		// A trailing dot gives the empty text, and a name with no dot comes back whole.
		assertEquals("", Records.getExtension("name."));
		assertEquals("clip", Records.getExtension("clip"));
	}

	@Test
	public void sizesAreReadable() {
		assertEquals("512 B", FileSizeFormatter.format(512));
		assertEquals("1.5 KB", FileSizeFormatter.format(1536));
		assertEquals("3.2 MB", FileSizeFormatter.format(3355443));
	}

	@Test
	public void longPressMenuPlaysAndShowsThePath() {
		// Long-press item 0 plays tone.aac, and item 2 on clip shows its full path in a toast.
		longPress(2, 0);
		assertEquals("audio/aac", shadowOf(records).getNextStartedActivity().getType());
		longPress(3, 2);
		assertEquals(ListState.directory + "clip", ShadowToast.getTextOfLatestToast());
	}

	void assertShared(String name) {
		Intent chooser = shadowOf(records).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps an ACTION_SEND whose stream is the file's URI.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(new File(dir, name)), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void shareSendsTheFileFromTheButtonAndTheMenu() {
		shadowOf(records.getListView()).performItemClick(1);
		records.findViewById(R.id.shareButton).performClick();
		assertShared("voice.flac");
		longPress(2, 1);
		assertShared("tone.aac");
	}

	@Test
	public void deleteOneAsksThenDeletesOnYesOnly() {
		shadowOf(records.getListView()).performItemClick(2);
		records.findViewById(R.id.trashButton).performClick();
		// The confirm dialog names the file in parentheses. No keeps the file. Yes, reached here
		// through long-press item 3, deletes it and refreshes the list.
		assertEquals("(tone.aac)", ((TextView) records.dialog.findViewById(R.id.txtName)).getText().toString());
		answer(R.id.btnNo);
		assertTrue(new File(dir, "tone.aac").exists());
		longPress(2, 3);
		answer(R.id.btnYes);
		assertFalse(new File(dir, "tone.aac").exists());
		assertEquals(Arrays.asList("movie.mp4", "voice.flac", "clip", "song.mp3"), listed());
	}

	@Test
	public void deleteAllFromTheOptionsMenuAndTheLongPressMenuKeepsDatFiles() {
		records.onCreateOptionsMenu(new RoboMenu(records));
		shadowOf(records).clickMenuItem(R.id.menuDeleteAll);
		assertEquals(records.getString(R.string.recordDeleteAll),
				((TextView) records.dialog.findViewById(R.id.textView1)).getText().toString());
		answer(R.id.btnNo);
		assertEquals(5, listed().size());
		longPress(0, 4);
		answer(R.id.btnYes);
		// Yes also deletes the hidden tmp file, so only the .dat file survives and the list
		// empties.
		assertEquals(Arrays.asList("config.dat"), Arrays.asList(dir.list()));
		assertTrue(listed().isEmpty());
	}
}
