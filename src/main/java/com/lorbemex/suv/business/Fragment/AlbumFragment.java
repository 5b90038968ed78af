/*
 * Lists date-named folders under the file manager directory as titled grid sections, newest first,
 * with one cell per subfolder showing the number of files under it. loadAlbums rebuilds the
 * sections from disk and must run after onCreateView, since it returns early while fileListLayout
 * is null. Outside edit mode a tap opens FileViewActivity. In edit mode, entered with the edit
 * button or a long press, taps toggle cells, and the delete bar removes the checked folders from
 * disk and from the list. editMode, albumItems, selectedItems and the count shown in deleteTitle
 * are the state those handlers share.
 */
package com.lorbemex.suv.business.Fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ppyum.Hisee2.R;
import com.lorbemex.suv.business.FileViewActivity;
import com.lorbemex.suv.business.views.FileListAdapter;
import com.lorbemex.suv.business.views.FileListAdapter.FileItem;
import com.lorbemex.suv.business.views.TitledGridView;
import com.lorbemex.suv.business.views.TitledGridView.GridViewListener;
import com.lorbemex.suv.storage.PushPrefs;
import com.lorbemex.suv.util.FileLogger;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class AlbumFragment extends Fragment {
	LinearLayout fileListLayout;
	TitledGridView lastOpenedItem;

	private String rootPath;
	private boolean editMode = false;
	RelativeLayout titleLayout;// 标题栏
	LinearLayout titleBar;
	RelativeLayout editLayout;// 编辑栏
	RelativeLayout deleteLayout;// 删除栏
	Button editButton;// 编辑按钮
	TextView cancelButton;// 取消按钮
	TextView selectAllButton;
	Button deleteButton;// 删除按钮
	TextView deleteTitle;// 删除标题

	/**
	 * Sections currently added to fileListLayout, in display order; select-all and the all-checked
	 * test walk this list.
	 */
	ArrayList<TitledGridView> albumItems = new ArrayList<TitledGridView>();

	/**
	 * Sections that had a cell checked since the last clear. Unchecking a cell does not remove its
	 * section, so counts are always summed from selectedPositions, where such a section adds zero.
	 */
	HashSet<TitledGridView> selectedItems = new HashSet<TitledGridView>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = View.inflate(getActivity(), R.layout.activity_file_manager, null);
		fileListLayout = (LinearLayout) view.findViewById(R.id.mainlayout);
		titleBar = (LinearLayout) view.findViewById(R.id.titlebar);
		titleLayout = (RelativeLayout) view.findViewById(R.id.titlelayout);
		editLayout = (RelativeLayout) view.findViewById(R.id.editLayout);
		deleteLayout = (RelativeLayout) view.findViewById(R.id.dellayout);
		editButton = (Button) view.findViewById(R.id.edit);
		editButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				editMode = true;
				ScrollView scrollView = (ScrollView) getActivity().findViewById(R.id.mainscroll);
				// The pending delete count is kept only in this text, between full-width
				// parentheses; the delete handler parses it back.
				deleteTitle.setText(getString(R.string.delete) + "（0）");
				// A true tag means the next select-all press checks everything; false means that
				// press clears everything.
				selectAllButton.setTag(true);
				// Pads the scroll view by the title bar's height while the edit bars are shown;
				// cancel and delete set the padding back to zero.
				scrollView.setPadding(0, 0, 0, titleBar.getHeight());

				titleLayout.setVisibility(View.GONE);
				editLayout.setVisibility(View.VISIBLE);
				deleteLayout.setVisibility(View.VISIBLE);
				for (TitledGridView item : albumItems) {
					item.setAllChecked(true);
				}

			}
		});
		cancelButton = (TextView) view.findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				editMode = false;
				ScrollView scrollView = (ScrollView) getActivity().findViewById(R.id.mainscroll);
				scrollView.setPadding(0, 0, 0, 0);

				titleLayout.setVisibility(View.VISIBLE);
				editLayout.setVisibility(View.GONE);
				deleteLayout.setVisibility(View.GONE);
				// clearSelection runs before the sections are reset, so their selected positions
				// are emptied while the set still names them.
				clearSelection();
				for (TitledGridView item : albumItems) {
					item.setAllChecked(false);
				}
                
			}
		});
		deleteTitle = (TextView) view.findViewById(R.id.delete_title);
		deleteButton = (Button) view.findViewById(R.id.delete);
		deleteButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reads the count back from the title. For example, a title ending in "（3）" splits
				// on "（" to "3）", then on "）" to "3", giving 3. A count of zero ends with a toast
				// and no dialog.
				int deleteNum = Integer.parseInt(deleteTitle.getText().toString().split("（")[1].split("）")[0]);
				if (deleteNum == 0) {
					Toast.makeText(getActivity().getApplicationContext(), R.string.no_flie_selected, Toast.LENGTH_SHORT).show();
					return;
				}
				new AlertDialog.Builder(getActivity()).setTitle(R.string.delete_dialog_title)
						.setMessage(R.string.delete_dialog_message).setPositiveButton(R.string.positive, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
                               FileLogger.logInfo("Hisee:AlbumFragment", "multiDel size:"+selectedItems.size());
								for (TitledGridView item : selectedItems) {
                                   FileLogger.logInfo("Hisee:AlbumFragment", "multiDel path:"+item.getCheckedPaths());
									// Hyphens are stripped to turn the displayed path back into
									// the folder name on disk, matching the title format built in
									// loadAlbums. rootPath is joined without a separator, so it
									// must end with one.
									for (String checked : item.getCheckedPaths()) {
										checked = checked.replace("-", "");

										String fullPath = rootPath + checked;
										deleteRecursively(new File(fullPath));
									}
									String dayPath = rootPath + item.getTitle();
									File dayFolder =new File(dayPath);
									// The day folder is removed only if these deletions left it
									// empty.
									if (dayFolder.isDirectory() && dayFolder.list().length == 0) {
										dayFolder.delete();
									}
								}
								// A second pass updates the views after all disk deletes; sections
								// left with no items are removed from the layout.
								for (TitledGridView item : selectedItems) {
									item.removeChecked();
									if (!item.hasItems()) {
										fileListLayout.removeView(item.root);
									}
								}
								clearSelection();

								// Leaves edit mode the same way the cancel button does.
								editMode = false;
								ScrollView scrollView = (ScrollView) getActivity().findViewById(R.id.mainscroll);
								scrollView.setPadding(0, 0, 0, 0);
								titleLayout.setVisibility(View.VISIBLE);
								editLayout.setVisibility(View.GONE);
								deleteLayout.setVisibility(View.GONE);
								clearSelection();
								for (TitledGridView item : albumItems) {
									item.setAllChecked(false);
								}
							}

						}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
			}
		});

		selectAllButton = (TextView) view.findViewById(R.id.select_all);
		selectAllButton.setTag(true);
		selectAllButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles by the tag. Checking all adds every section to selectedItems and counts
				// all their selected positions; unchecking clears the set and leaves the count at
				// 0. The tag flips inside the loops, so with no sections it keeps its value.
				boolean selectAll = (Boolean) v.getTag();
				int deleteCount = 0;
				if (selectAll) {
					for (TitledGridView item : albumItems) {
						item.checkAll();
						selectedItems.add(item);
						v.setTag(false);
						deleteCount += item.selectedPositions.size();
					}
				} else {
					for (TitledGridView item : albumItems) {
						item.uncheckAll();
						selectedItems.clear();
						v.setTag(true);
					}
				}
				deleteTitle.setText(getString(R.string.delete) + "（" + deleteCount + "）");
			}
		});
		return view;
	}

	/**
	 * Empties each selected section's positions before clearing the set itself, since afterwards
	 * those sections can no longer be reached from it.
	 */
	private void clearSelection() {
		for (TitledGridView item : selectedItems) {
			item.selectedPositions.clear();
		}
		selectedItems.clear();
	}

	/**
	 * Deletes depth first, children before their directory, because File.delete fails on a
	 * directory that still has entries.
	 */
	private void deleteRecursively(File file) {
		if (!file.exists())
			return;

		if (file.isFile()) {
            FileLogger.logError("Hisee:AlbumFragment", "delete file");
			file.delete();
			return;
		}
		if (file.isDirectory()) {
			File[] childFile = file.listFiles();
			for (int i = 0; i < childFile.length; i++) {
				deleteRecursively(childFile[i]);
			}
			file.delete();
		}
	}

	public final void loadAlbums() {
		if (fileListLayout == null) {
			return;
		}

		// Every rebuild drops the previous sections and selection, so old TitledGridView objects
		// are not reused.
		selectedItems.clear();
		albumItems.clear();
		lastOpenedItem = null;
		fileListLayout.removeAllViews();
		this.rootPath = new PushPrefs(getActivity().getApplicationContext()).fileManagerDir;
		ArrayList<String> fileLocalNames = new ArrayList<String>();
		File file = new File(rootPath);
		if (!file.exists()) {
			// Creates the root folder on first use so that listing it below can succeed.
			file.mkdirs();
		}
		File[] files = new File(rootPath).listFiles();
		if (files == null) {
			return;
		}
		for (int i = 0; i < files.length; i++) {
			// Only directories at the top level become day sections; plain files there are
			// ignored.
			if (files[i].isDirectory())
				fileLocalNames.add(files[i].getName());
		}
		String[] arr = fileLocalNames.toArray(new String[fileLocalNames.size()]);
		// Sorting with English collation ascending, copying back and then reversing gives
		// descending order, e.g. 12345679 before 12345678, so the newest day comes first.
		Arrays.sort(arr, Collator.getInstance(Locale.ENGLISH));
		for (int i = 0; i < arr.length; i++) {
			fileLocalNames.set(i, arr[i]);
		}
		Collections.reverse(fileLocalNames);
		HashMap<String, List<FileItem>> itemMap = new HashMap<String, List<FileItem>>();
		for (int i = 0; i < fileLocalNames.size(); i++) {
			File fileFolder = new File(rootPath + fileLocalNames.get(i));
			File[] fs = fileFolder.listFiles();
			List<FileItem> filemapList = new ArrayList<FileItem>();
			// Only subdirectories of a day become cells; files lying directly in the day folder
			// are skipped.
			for (int ii = 0; ii < fs.length; ii++) {
				if (!fs[ii].isDirectory())
					continue;
				String itemName = fs[ii].getName();
				int imgResId = R.drawable.photo452x;
				// The icon depends on whether the name matches one of two string resources; any
				// other name gets the photo icon.
				if (itemName.equals(getString(R.string.download_record)) ) {
					imgResId = R.drawable.downloadvideo;
				} else if(itemName.equals(getString(R.string.local_record))){
					imgResId = R.drawable.record452x;
				} else {
					imgResId = R.drawable.photo452x;
				}
				file = new File(fs[ii].getPath());
				// A subfolder holding no files at any depth is deleted from disk and gets no cell.
				int filecount = countFiles(file);
				if (filecount == 0) {
					deleteRecursively(file);
					continue;
				}
				String[] entries = file.list();
				// 过滤空文件夹
				if (entries.length > 0) {
					FileItem fit = new FileItem(itemName, imgResId, countFiles(file));
					filemapList.add(fit);
				}
			}
			// A day enters itemMap only if it has at least one cell; for the other days,
			// itemMap.get returns null below.
			if (filemapList.size() > 0) {
				itemMap.put(fileLocalNames.get(i), filemapList);
			}
		}

		for (final String name : fileLocalNames) {
			// Turns the folder name into the section title, e.g. 12345678 becomes 1234-56-78.
			// Folder names need at least six characters for these substrings.
			String title = name.substring(0, 4) + "-" + name.substring(4, 6) + "-" + name.substring(6);

			TitledGridView grid = new TitledGridView(getActivity(), title, new GridViewListener() {

				@Override
				public void onGridItemClick(final TitledGridView view, int position) {
					if (editMode) {
						if (!view.isItemChecked(position)) {
							view.checkItem(position);
							selectedItems.add(view);

						} else {
							view.uncheckItem(position);

						}
						// selecteAllButton上的全选或取消全选的标志
						boolean allChecked = true;
						// The tag is set to false only when every section reports all its cells
						// checked, so the next select-all press clears instead.
						for (TitledGridView item : albumItems) {
							if (!item.allChecked()) {
								allChecked = false;
								break;
							}
						}
						if (allChecked) {
							selectAllButton.setTag(false);
						} else {
							selectAllButton.setTag(true);
						}
						int deleteCount = 0;
						for (TitledGridView item : selectedItems) {
							deleteCount += item.selectedPositions.size();
						}
						deleteTitle.setText(getString(R.string.delete) + "（" + deleteCount + "）");

					} else {
						// Outside edit mode the tap opens the folder, passing its path with
						// hyphens removed, and records the section in lastOpenedItem.
						Intent intent = new Intent();
						intent.setClass(getActivity().getApplicationContext(), FileViewActivity.class);
						intent.putExtra("pathname", rootPath + view.getPath(position).replace("-", ""));
						lastOpenedItem = view;
						startActivity(intent);
					}
				}

				@Override
				public void onGridItemLongClick(final TitledGridView view, int position) {
					// A long press is ignored in edit mode. Otherwise it enters edit mode like the
					// edit button, toggles the pressed cell and sets the title count to 1.
					if (editMode) {
						return;
					} else {
						editMode = true;
						ScrollView scrollView = (ScrollView) getActivity().findViewById(R.id.mainscroll);
						deleteTitle.setText(getString(R.string.delete) + "（0）");
						selectAllButton.setTag(true);
						scrollView.setPadding(0, 0, 0, titleBar.getHeight());

						titleLayout.setVisibility(View.GONE);
						editLayout.setVisibility(View.VISIBLE);
						deleteLayout.setVisibility(View.VISIBLE);
						for (TitledGridView item : albumItems) {
							item.setAllChecked(true);
						}
						titleLayout.setVisibility(View.GONE);
						editLayout.setVisibility(View.VISIBLE);
						deleteLayout.setVisibility(View.VISIBLE);
						if (!view.isItemChecked(position)) {
							view.checkItem(position);
							selectedItems.add(view);
						} else {
							view.uncheckItem(position);
						}
						deleteTitle.setText(getString(R.string.delete) + "（1）");
					}

				}
			});

			FileListAdapter adapter = new FileListAdapter(getActivity().getApplicationContext(), itemMap.get(name));
			grid.setAdapter(adapter);
			// 过滤空文件夹
			if (grid.hasItems()) {
				albumItems.add(grid);
				fileListLayout.addView(grid.root);
			} else {
				File delFile = new File(rootPath + name);
				deleteRecursively(delFile);
			}
		}

		if (lastOpenedItem != null) {
			File fileFolder = new File(rootPath + lastOpenedItem.getTitle());
			File[] fs = fileFolder.listFiles();
			List<FileItem> filemapList = new ArrayList<FileItem>();
			for (int i = 0; i < fs.length; i++) {
				String itemName = fs[i].getName();
				int imgResId = R.drawable.photo452x;
				if (itemName.equals(getString(R.string.download_record)) ) {
					imgResId = R.drawable.downloadvideo;
				} else if(itemName.equals(getString(R.string.local_record))){
					imgResId = R.drawable.record452x;
				} else {
					imgResId = R.drawable.photo452x;
				}
				file = new File(fs[i].getPath());
				FileItem item = new FileItem(itemName, imgResId, countFiles(file));
				filemapList.add(item);
			}
			if (filemapList.size() == 0) {
				fileListLayout.removeView(lastOpenedItem.root);
				File delFile = new File(rootPath + lastOpenedItem.getTitle());
				delFile.delete();
				return;
			}
			FileListAdapter adapter = new FileListAdapter(getActivity().getApplicationContext(), filemapList);
			lastOpenedItem.setAdapter(adapter);
		}
	}

	/**
	 * Counts entries, replacing each subdirectory with the count of its own contents. For example,
	 * a folder with 2 files and a subfolder of 3 files gives 3 + 3 - 1 = 5, and an empty subfolder
	 * adds nothing.
	 */
	private int countFiles(File file) {
		File[] fs = file.listFiles();
		int number = fs.length;
		for (int i = 0; i < fs.length; i++) {
			if (fs[i].isDirectory()) {
				number = number + countFiles(fs[i]) - 1;
			}
		}
		return number;
	}
}
