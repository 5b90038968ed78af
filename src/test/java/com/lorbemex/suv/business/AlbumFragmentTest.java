/*
 * Builds album folders under the push preferences' fileManagerDir, opens MainActivity through
 * MainActivityTest's helpers and switches to the album tab to see which entries become grid
 * groups. setUp resets MainActivity's shared state before reading the root. tearDown stops its
 * refresh before deleting the whole tree, so the next test starts with no files.
 */
package com.lorbemex.suv.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorbemex.suv.TestSupport;
import com.lorbemex.suv.storage.PushPrefs;
import com.ppyum.Hisee2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

/** The album tab of MainActivity (AlbumFragment) over the album's folders. */
@RunWith(RobolectricTestRunner.class)
public class AlbumFragmentTest {
    private String root;

    @Before
    public void setUp() {
        MainActivityTest.reset();
        root = new PushPrefs(RuntimeEnvironment.getApplication()).fileManagerDir;
    }

    @After
    public void tearDown() {
        MainActivityTest.stopRefresh();
        TestSupport.deleteTree(new File(root));
    }

    /**
     * Creates the missing parent folders and an empty file, and fails the test if the file already
     * exists.
     */
    private static File write(String path) throws IOException {
        File file = new File(path);
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void plainFilesBesideTheFoldersAreLeftOut() throws IOException {
        // The only picture sits in a dated folder's Snapshots channel folder; the text files at
        // the root and inside the date folder must neither show nor be deleted.
        write(root + "20240501/Snapshots/Front CH1/1714550400000.jpg");
        File notes = write(root + "notes.txt");
        File readme = write(root + "20240501/readme.txt");
        MainActivity main = MainActivityTest.open();
        main.findViewById(R.id.message_layout).performClick();
        LinearLayout grids = main.findViewById(R.id.mainlayout);
        // Exactly one group, titled with the folder name "20240501" shown as "2024-05-01" and
        // holding one picture.
        assertEquals(1, grids.getChildCount());
        assertEquals("2024-05-01", ((TextView) grids.getChildAt(0).findViewById(R.id.titleofgrid)).getText().toString());
        assertEquals(1, ((GridView) grids.getChildAt(0).findViewById(R.id.grid_titled)).getAdapter().getCount());
        assertTrue(notes.exists());
        assertTrue(readme.exists());
    }
}
