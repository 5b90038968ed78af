/*
 * Browses a folder tree under the directory from PushPrefs. Each top-level subdirectory becomes a
 * titled grid whose items are its subdirectories, each with an icon picked by name and a count of
 * the files inside at any depth. While listing, entries and top-level folders that hold no files
 * are deleted from disk. Tapping an item opens FileViewActivity for its path. A long press or the
 * edit button enters edit mode, where taps toggle checks and a counter in the delete button's
 * label tracks the selection; confirmed deletion removes the checked paths from disk and empty
 * grids from the screen. onResume reloads the grid opened last and binds the title-bar buttons.
 */
package com.lorbemex.suv.business;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ppyum.Hisee2.R;
import com.lorbemex.suv.business.views.FileListAdapter;
import com.lorbemex.suv.business.views.FileListAdapter.FileItem;
import com.lorbemex.suv.business.views.TitledGridView;
import com.lorbemex.suv.business.views.TitledGridView.GridViewListener;
import com.lorbemex.suv.storage.PushPrefs;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class FileManagerActivity extends Activity {

	LinearLayout mainLayout;
	LinearLayout titleBar;
	RelativeLayout titleLayout;
	RelativeLayout editLayout;
	RelativeLayout deleteLayout;
	Button backButton;
	Button editButton;
	Button deleteButton;
	TextView cancelView;
	TextView selectAllView;

	/**
	 * Grid whose item was opened last; onResume reloads it, and it is reset to null when that grid
	 * leaves the screen.
	 */
	TitledGridView lastFolder;

	// flag
	boolean inEditMode = false;

	// data
	private String rootPath;
	/**
	 * Grids currently shown, in display order; edit mode and select-all walk this list.
	 */
	ArrayList<TitledGridView> folders = new ArrayList<TitledGridView>();
	/**
	 * Grids that have had an item checked since the last clear; unchecking an item does not remove
	 * its grid from the set.
	 */
	HashSet<TitledGridView> selectedFolders = new HashSet<TitledGridView>();

	/**
	 * Counts non-directory entries at any depth: each subdirectory adds its own recursive count
	 * minus one for itself. Example: two files plus a subfolder holding three files gives 3 - 1 +
	 * 3 = 5. File.listFiles returns null for a non-directory, so the argument must be a directory.
	 */
	private int countFiles(File file) {
		File[] fileToRead = file.listFiles();
		int count = fileToRead.length;
		for (int i = 0; i < fileToRead.length; i++) {
			if (fileToRead[i].isDirectory())
				count = count + countFiles(fileToRead[i]) - 1;
		}
		return count;
	}

	/**
	 * Empties every selected grid's selectedPositions and then the set itself.
	 */
	private void clearSelection() {
		for (TitledGridView folder : selectedFolders) {
			folder.selectedPositions.clear();
		}
		selectedFolders.clear();
	}

	/**
	 * Entering swaps the title bar for the edit and delete bars, pads the scroll view's bottom by
	 * the title bar height, resets the label to zero and sets the select-all tag to true so the
	 * next tap selects everything; leaving also clears the selection.
	 */
	private void setEditMode(boolean status) {
		inEditMode = status;
		ScrollView view = (ScrollView) findViewById(R.id.mainscroll);
		if (status) {
			deleteButton.setText(getString(R.string.delete) + "（0）");
			selectAllView.setTag(Boolean.valueOf(true));
			view.setPadding(0, 0, 0, titleBar.getHeight());
			titleLayout.setVisibility(View.GONE);
			editLayout.setVisibility(View.VISIBLE);
			deleteLayout.setVisibility(View.VISIBLE);
		} else {
			view.setPadding(0, 0, 0, 0);
			titleLayout.setVisibility(View.VISIBLE);
			editLayout.setVisibility(View.GONE);
			deleteLayout.setVisibility(View.GONE);
			clearSelection();
		}
		for (TitledGridView folder : folders)
			folder.setAllChecked(status);
	}

	/**
	 * Deletes children before their directory, since File.delete fails on a directory that is not
	 * empty; a path that does not exist returns at once.
	 */
	private void deleteFile(File file) {
		if (!file.exists() && !file.isDirectory()) {
			return;
		}
		if (file.isFile()) {
			file.delete();
			return;
		}
		if (file.isDirectory()) {
			File[] fileToRead = file.listFiles();
			for (int i = 0; i < fileToRead.length; i++) {
				deleteFile(fileToRead[i]);
			}
			file.delete();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_manager);
		mainLayout = (LinearLayout) findViewById(R.id.mainlayout);
		titleBar = (LinearLayout) findViewById(R.id.titlebar);
		titleLayout = (RelativeLayout) findViewById(R.id.titlelayout);
		editLayout = (RelativeLayout) findViewById(R.id.editLayout);
		deleteLayout = (RelativeLayout) findViewById(R.id.dellayout);

		// init data
		rootPath = new PushPrefs(getApplicationContext()).fileManagerDir;
		ArrayList<String> paths = new ArrayList<String>();
		File file = new File(rootPath);
		if (!file.exists()) {
			file.mkdirs();
		}
		// Only directories directly under the root become grids; plain files there are ignored.
		File[] names = new File(rootPath).listFiles();
		for (int i = 0; i < names.length; i++) {
			if (names[i].isDirectory())
				paths.add(names[i].getName());
		}
		// Names are sorted with an English Collator and then reversed, giving descending order,
		// e.g. a, b, c shown as c, b, a.
		String[] array = paths.toArray(new String[paths.size()]);
		Arrays.sort(array, Collator.getInstance(Locale.ENGLISH));
		for (int i = 0; i < array.length; i++) {
			paths.set(i, array[i]);
		}
		Collections.reverse(paths);
		HashMap<String, List<FileItem>> folderStorageMapper = new HashMap<String, List<FileItem>>();
		for (int i = 0; i < paths.size(); i++) {
			File[] files = new File(rootPath + paths.get(i)).listFiles();
			ArrayList<FileItem> fileList = new ArrayList<FileItem>();
			for (int j = 0; j < files.length; j++) {
				if (!files[j].isDirectory())
					continue;
				String title = files[j].getName();

				int iconID = 0;
				if (title.equals(getString(R.string.download_record))) {
					iconID = R.drawable.downloadvideo;
				} else if (title.equals(getString(R.string.local_record))) {
					iconID = R.drawable.record452x;
				} else {
					iconID = R.drawable.photo452x;
				}
				file = new File(files[j].getPath());
				// Entries with no files at any depth are deleted from disk during listing instead
				// of being shown. Plain files are skipped above, since countFiles needs a directory.
				int num = countFiles(file);
				if (num == 0) {
					deleteFile(file);
				} else if (file.list().length > 0)
					fileList.add(new FileItem(title, iconID, countFiles(file)));
			}
			// Folders with no qualifying entries get no map entry, so folderStorageMapper.get
			// returns null for them below.
			if (fileList.size() > 0)
				folderStorageMapper.put(paths.get(i), fileList);
		}

		// bind views
		for (String dir : paths) {
			// One grid per top-level folder; in edit mode taps toggle checks, otherwise a tap
			// opens the item.
			TitledGridView folder = new TitledGridView(this, dir, new GridViewListener() {
				@Override
				public void onGridItemClick(TitledGridView list, int position) {
					// Only checking adds the grid to selectedFolders; unchecking leaves it in the
					// set.
					if (inEditMode) {
						if (!list.isItemChecked(position)) {
							list.checkItem(position);
							selectedFolders.add(list);
						} else
							list.uncheckItem(position);
						// When every grid reports all items checked, the tag turns false so the
						// next select-all tap unchecks everything.
						boolean allChecked = true;
						for (TitledGridView g : folders) {
							if (!g.allChecked()) {
								allChecked = false;
								break;
							}
						}
						if (allChecked)
							selectAllView.setTag(Boolean.valueOf(false));
						else
							selectAllView.setTag(Boolean.valueOf(true));
						// The count is summed over selectedPositions of the selected grids and
						// written into the label, which the delete handler later parses back.
						int selected = 0;
						for (TitledGridView tlist : selectedFolders) {
							selected += tlist.selectedPositions.size();
						}
						deleteButton.setText(getString(R.string.delete) + "（" + selected + "）");
					} else {
						Intent intent = new Intent();
						intent.setClass(FileManagerActivity.this, FileViewActivity.class);
						// lastFolder is remembered so onResume can reload this grid after the
						// viewer returns.
						intent.putExtra("pathname", rootPath + list.getPath(position));
						lastFolder = list;
						startActivity(intent);
					}
				}

				@Override
				public void onGridItemLongClick(TitledGridView list, int position) {
					if (inEditMode) {
						return;
					} else {
						// A long press enters edit mode and toggles the pressed item; the label is
						// set straight to one.
						setEditMode(true);
						titleLayout.setVisibility(View.GONE);
						editLayout.setVisibility(View.VISIBLE);
						deleteLayout.setVisibility(View.VISIBLE);
						if (!list.isItemChecked(position)) {
							list.checkItem(position);
							selectedFolders.add(list);
						} else
							list.uncheckItem(position);
						deleteButton.setText(getString(R.string.delete) + "（1）");
					}

				}
			});
			FileListAdapter adapter = new FileListAdapter(this, folderStorageMapper.get(dir));
			folder.setAdapter(adapter);
			// A grid with no items is not shown, and its top-level folder is deleted from disk.
			if (folder.hasItems()) {
				folders.add(folder);
				mainLayout.addView(folder.root);
			} else {
				deleteFile(new File(rootPath + dir));
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back in edit mode only leaves edit mode and consumes the key; otherwise default handling
		// applies.
		if (keyCode == KeyEvent.KEYCODE_BACK && inEditMode) {
			setEditMode(false);
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilds the last opened grid from disk; unlike onCreate, entries with zero files are
		// kept with a count of 0. If no subdirectories remain, the grid is removed and its folder
		// deleted, which File.delete manages only when the folder is empty.
		if (lastFolder != null) {
			File[] files = new File(rootPath + lastFolder.getTitle()).listFiles();
			ArrayList<FileItem> list = new ArrayList<FileItem>();
			for (int i = 0; i < files.length; i++) {
				if (!files[i].isDirectory())
					continue;
				String title = files[i].getName();
				int iconID = 0;
				if (title.equals(getString(R.string.download_record))) {
					iconID = R.drawable.downloadvideo;
				} else if (title.equals(getString(R.string.local_record))) {
					iconID = R.drawable.record452x;
				} else {
					iconID = R.drawable.photo452x;
				}
				File file = new File(files[i].getPath());
				int num = countFiles(file);
				list.add(new FileItem(title, iconID, num));
			}
			if (list.size() == 0) {
				mainLayout.removeView(lastFolder.root);
				File file = new File(rootPath + lastFolder.getTitle());
				file.delete();
				lastFolder = null;
			} else {
				FileListAdapter adapter = new FileListAdapter(FileManagerActivity.this, list);
				lastFolder.setAdapter(adapter);
			}
		}
		// The title-bar listeners are bound here, so they are rebound on every resume, including
		// the first one after onCreate.
		backButton = (Button) findViewById(R.id.back);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		editButton = (Button) findViewById(R.id.edit);
		editButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setEditMode(true);
			}
		});
		cancelView = (TextView) findViewById(R.id.cancel);
		cancelView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setEditMode(false);
			}
		});
		deleteButton = (Button) findViewById(R.id.delete);
		deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// the selection count is read back from the button label
				int selected = Integer.parseInt(deleteButton.getText().toString().split("（")[1].split("）")[0]);
				if (selected == 0) {
					Toast.makeText(getApplicationContext(), R.string.no_flie_selected, Toast.LENGTH_SHORT).show();
					return;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(FileManagerActivity.this);
				builder.setTitle(R.string.delete_dialog_title).setMessage(R.string.delete_dialog_message)
						.setPositiveButton(R.string.positive, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								// Deletes each checked path on disk, then removes the grid's
								// top-level folder when nothing is left in it.
								for (TitledGridView list : selectedFolders) {
									for (String name : list.getCheckedPaths()) {
										String path = rootPath + name;
										deleteFile(new File(path));
									}
									String title = rootPath + list.getTitle();
									File file = new File(title);
									if (file.isDirectory() && file.list().length == 0) {
										file.delete();
									}
								}
								// removeChecked drops the checked items from each grid; a grid
								// left empty is taken off the screen, and lastFolder is cleared if
								// it was that grid.
								for (TitledGridView folder : selectedFolders) {
									folder.removeChecked();
									if (!folder.hasItems()) {
										mainLayout.removeView(folder.root);
										if (folder == lastFolder)
											lastFolder = null;
									}
								}
								clearSelection();
								setEditMode(false);
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();

			}
		});
		selectAllView = (TextView) findViewById(R.id.select_all);
		selectAllView.setTag(Boolean.valueOf(true));
		selectAllView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int selected = 0;
				// A true tag checks every grid and sums their selections; a false tag unchecks
				// all, empties the set and leaves the count at zero.
				if ((Boolean) v.getTag()) {
					for (TitledGridView folder : folders) {
						folder.checkAll();
						selectedFolders.add(folder);
						v.setTag(Boolean.valueOf(false));
						selected += folder.selectedPositions.size();
					}
				} else {
					for (TitledGridView folder : folders) {
						folder.uncheckAll();
						selectedFolders.clear();
						v.setTag(Boolean.valueOf(true));
					}
				}
				deleteButton.setText(getString(R.string.delete) + "（" + selected + "）");
			}
		});
		String path = rootPath;
		// The edit button is hidden when the root directory has no entries at all.
		if (new File(path).list().length == 0)
			editButton.setVisibility(View.GONE);
		else
			editButton.setVisibility(View.VISIBLE);
	}
}
