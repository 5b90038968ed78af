/*
 * Robolectric tests cover the album's file manager and file view on a date folder holding
 * 20240102/Snapshots/cam ch1/1000.jpg and 20240102/Records/cam ch1/2000.mp4 under PushPrefs'
 * fileManagerDir. setUp marks external storage mounted and writes these two 3-byte files; tearDown
 * deletes the whole root, so each test starts with exactly one date folder. Tests open the
 * manager, tap a Snapshots or Records item and build the file view from the intent it starts. They
 * then check listing, multi-delete with its confirm dialog, opening a file through FileProvider,
 * and how the manager redraws on resume after folders vanish.
 */
package com.lorbemex.suv.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorbemex.suv.TestSupport;
import com.lorbemex.suv.business.views.BaseFileAdapter;
import com.lorbemex.suv.business.views.FileListAdapter;
import com.lorbemex.suv.storage.PushPrefs;
import com.ppyum.Hisee2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** The album's file manager and file view (jobs E2, E3): a date folder as FileSaver leaves it. */
@RunWith(RobolectricTestRunner.class)
public class FileViewActivityTest {
    /**
     * Base folder from PushPrefs; the test paths are appended to it as plain strings.
     */
    private String root;
    /**
     * Both files are kept so tests can check which of them a delete removed.
     */
    private File snapshot;
    private File recording;

    @Before
    public void setUp() throws IOException {
        // Marked mounted so the activities find external storage available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        root = new PushPrefs(RuntimeEnvironment.getApplication()).fileManagerDir;
        snapshot = write(root + "20240102/Snapshots/cam ch1/1000.jpg");
        recording = write(root + "20240102/Records/cam ch1/2000.mp4");
    }

    @After
    public void tearDown() {
        TestSupport.deleteTree(new File(root));
    }

    private static File write(String path) throws IOException {
        File file = new File(path);
        // Creates the date, kind and channel folders as needed; the 3 bytes written let the
        // provider test expect a size of 3.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {1, 2, 3});
        }
        return file;
    }

    /** Taps the date folder's item (Snapshots or Records) in the file manager and opens the file view it asks for. */
    private static FileViewActivity openFromManager(String item) {
        FileManagerActivity manager = Robolectric.buildActivity(FileManagerActivity.class).setup().get();
        LinearLayout main = manager.findViewById(R.id.mainlayout);
        // The one child is the single date folder, whose grid lists Snapshots and Records with one
        // file each.
        assertEquals(1, main.getChildCount());
        GridView grid = main.getChildAt(0).findViewById(R.id.grid_titled);
        FileListAdapter adapter = (FileListAdapter) grid.getAdapter();
        assertEquals(2, adapter.getCount());
        // The test does not fix the order of the two items, so the position is picked by name: if
        // item 0 is not the wanted one, it must be item 1.
        int position = adapter.getFile(0).name.equals(item) ? 0 : 1;
        assertEquals(item, adapter.getFile(position).name);
        assertEquals(1, adapter.getFile(position).count);
        // A null view is passed, so the click is handled from the position alone.
        grid.performItemClick(null, position, position);
        Intent intent = shadowOf(manager).getNextStartedActivity();
        return Robolectric.buildActivity(FileViewActivity.class, intent).setup().get();
    }

    private static LinearLayout section(FileViewActivity view) {
        LinearLayout main = view.findViewById(R.id.mainlayout_fv);
        // Exactly one section is expected, for the cam ch1 channel folder.
        assertEquals(1, main.getChildCount());
        return (LinearLayout) main.getChildAt(0);
    }

    private static void confirmDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsRecordingAsListAndDeletesTheSelectedOne() {
        FileViewActivity view = openFromManager("Records");
        LinearLayout section = section(view);
        // The title is the channel folder name, two spaces, then its file count in parentheses.
        assertEquals("cam ch1  (1)", ((TextView) section.findViewById(R.id.titleoffileview)).getText().toString());

        // changgeviewmode switches the section from its grid to the list, which must then be
        // shown.
        shadowOf(view).clickMenuItem(R.id.changgeviewmode);
        AbsListView list = section.findViewById(R.id.list);
        assertTrue(list.isShown());
        TextView name = list.getAdapter().getView(0, null, list).findViewById(R.id.nameoflistitem);
        assertEquals("2000.mp4", name.getText().toString());

        shadowOf(view).clickMenuItem(R.id.multidelete);
        list.performItemClick(null, 0, 0);
        // The counter uses full-width parentheses, so the expected text must contain them exactly.
        assertEquals("Delete（1）", ((TextView) view.findViewById(R.id.delete_title)).getText().toString());
        view.findViewById(R.id.delete_fv).performClick();
        confirmDialog();

        assertFalse(recording.exists());
        // Deleting the only recording also removes its emptied channel folder, while the snapshot
        // in the other folder stays.
        assertFalse(recording.getParentFile().exists());
        assertTrue(snapshot.exists());
        // With its folder gone, the section is removed from the view.
        assertEquals(0, ((LinearLayout) view.findViewById(R.id.mainlayout_fv)).getChildCount());
    }

    @Test
    public void deleteWithNothingSelectedShowsToast() {
        FileViewActivity view = openFromManager("Snapshots");
        shadowOf(view).clickMenuItem(R.id.multidelete);
        view.findViewById(R.id.delete_fv).performClick();
        // With nothing selected, delete only shows the no_flie_selected toast and the snapshot
        // stays.
        assertEquals(view.getString(R.string.no_flie_selected), ShadowToast.getTextOfLatestToast());
        assertTrue(snapshot.exists());
    }

    @Test
    public void openingSnapshotStartsViewIntentWithProviderUri() {
        FileViewActivity view = openFromManager("Snapshots");
        GridView grid = section(view).findViewById(R.id.grid);
        // The first grid item already reports selected before the tap, and the tap must still open
        // the file.
        assertTrue(((BaseFileAdapter) grid.getAdapter()).getItemAt(0).selected);
        grid.performItemClick(null, 0, 0);

        Intent open = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("image/*", open.getType());
        // The flags must equal FLAG_GRANT_READ_URI_PERMISSION exactly, with no other flag set.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, open.getFlags());
        Uri uri = open.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("com.ppyum.Hisee2.provider", uri.getAuthority());
        // The phone's viewer reads the snapshot through the app's provider.
        Robolectric.buildContentProvider(FileProvider.class).create(
                view.getPackageManager().resolveContentProvider(uri.getAuthority(), PackageManager.GET_META_DATA));
        // The query goes through the provider created above and returns the file's display name
        // and its 3-byte size from setUp.
        try (Cursor file = view.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals("1000.jpg", file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(3, file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void plainFileInTheTappedFolderIsLeftOut() throws IOException {
        // A file lying directly in Snapshots, outside any channel folder.
        File loose = write(root + "20240102/Snapshots/loose.jpg");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileViewActivity.class)
                .putExtra("pathname", root + "20240102/Snapshots/"); // as the manager's tap on Snapshots sends
        // Only the cam ch1 section may appear; the loose file is neither listed nor deleted.
        FileViewActivity view = Robolectric.buildActivity(FileViewActivity.class, intent).setup().get();
        assertEquals("cam ch1  (1)", ((TextView) section(view).findViewById(R.id.titleoffileview)).getText().toString());
        assertTrue(loose.exists());
    }

    @Test
    public void managerLeavesPlainFilesOut() throws IOException {
        // Plain files at the root and in the date folder must neither appear in the manager nor be
        // deleted.
        File notes = write(root + "notes.txt");
        File readme = write(root + "20240102/readme.txt");
        ActivityController<FileManagerActivity> controller = Robolectric.buildActivity(FileManagerActivity.class).setup();
        LinearLayout main = controller.get().findViewById(R.id.mainlayout);
        assertEquals(1, main.getChildCount());
        GridView grid = main.getChildAt(0).findViewById(R.id.grid_titled);
        // Still two items, Snapshots and Records, so readme.txt is not counted.
        assertEquals(2, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        controller.pause().resume(); // back from the file view: the tapped date folder is listed again
        // The grid is fetched again after resume, not reused from before the pause.
        grid = main.getChildAt(0).findViewById(R.id.grid_titled);
        assertEquals(2, grid.getAdapter().getCount());
        assertTrue(notes.exists());
        assertTrue(readme.exists());
    }

    @Test
    public void resumeAfterTheOpenedFolderEmptiedInTheFileView() {
        // With Snapshots removed first, the date folder holds only Records, so position 0 opens
        // Records.
        TestSupport.deleteTree(new File(root + "20240102/Snapshots"));
        ActivityController<FileManagerActivity> manager = Robolectric.buildActivity(FileManagerActivity.class).setup();
        GridView grid = ((LinearLayout) manager.get().findViewById(R.id.mainlayout)).getChildAt(0).findViewById(R.id.grid_titled);
        grid.performItemClick(null, 0, 0);
        // Paused while the file view covers the manager; it is resumed only after the file view is
        // left.
        manager.pause();
        ActivityController<FileViewActivity> view = Robolectric.buildActivity(FileViewActivity.class,
                shadowOf(manager.get()).getNextStartedActivity()).setup();
        shadowOf(view.get()).clickMenuItem(R.id.multidelete);
        // In multi-delete mode the test long-clicks the section title to select the section's
        // files, so the confirmed delete empties the Records channel folder.
        section(view.get()).findViewById(R.id.titleoffileview).performLongClick();
        view.get().findViewById(R.id.delete_fv).performClick();
        confirmDialog();
        view.get().findViewById(R.id.back_fv).performClick();
        manager.resume(); // the emptied date folder goes
        // Resume must remove the emptied date folder from disk and from the list, and the second
        // pause and resume must not bring it back.
        assertFalse(new File(root + "20240102").exists());
        assertEquals(0, ((LinearLayout) manager.get().findViewById(R.id.mainlayout)).getChildCount());
        manager.pause().resume(); // e.g. back from the home screen
        assertEquals(0, ((LinearLayout) manager.get().findViewById(R.id.mainlayout)).getChildCount());
    }

    @Test
    public void resumeAfterTheOpenedFolderWasDeletedInEditMode() {
        ActivityController<FileManagerActivity> manager = Robolectric.buildActivity(FileManagerActivity.class).setup();
        LinearLayout main = manager.get().findViewById(R.id.mainlayout);
        GridView grid = main.getChildAt(0).findViewById(R.id.grid_titled);
        grid.performItemClick(null, 0, 0);
        // The pause and resume follow the return from the file view, before the manager enters
        // edit mode.
        manager.pause().resume();
        manager.get().findViewById(R.id.edit).performClick();
        manager.get().findViewById(R.id.select_all).performClick();
        // Select all, then a confirmed delete, removes the whole date folder.
        manager.get().findViewById(R.id.delete).performClick();
        confirmDialog();
        assertFalse(new File(root + "20240102").exists());
        assertEquals(0, main.getChildCount());
        // A later resume must keep the list empty and not redraw the removed folder.
        manager.pause().resume();
        assertEquals(0, main.getChildCount());
    }
}
