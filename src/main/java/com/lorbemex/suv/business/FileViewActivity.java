/*
 * Shows media files found in subfolders of a base directory, which arrives as the "pathname"
 * extra, with one titled section per subfolder, and lets the user open or delete them. onCreate
 * lists the subfolders and sorts them. It collects jpg, png and mp4 entries into folderItems,
 * keyed by folder name, and builds one TitledFileView per folder. Selection state lives in each
 * section's selectedPositions plus the selectedBuilders set. The delete bar's title carries the
 * running count, which the delete handlers parse back out. setEditMode swaps the title bar for the
 * edit and delete bars, and leaving edit mode clears every selection.
 */
package com.lorbemex.suv.business;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ppyum.Hisee2.R;
import com.lorbemex.suv.business.views.BaseFileAdapter.AdapterItem;
import com.lorbemex.suv.business.views.ImageGridAdapter;
import com.lorbemex.suv.business.views.ListItemAdapter;
import com.lorbemex.suv.business.views.TitledFileView;
import com.lorbemex.suv.business.views.TitledFileView.FileViewListener;
import com.lorbemex.suv.util.FileLogger;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

public class FileViewActivity extends Activity {

	/**
	 * View-type codes handed straight to TitledFileView.setViewType; grid pairs with
	 * ImageGridAdapter and list pairs with ListItemAdapter.
	 */
	private static final int FILE_VIEW_MODE_GRID = 0;
	private static final int FILE_VIEW_MODE_LIST = 1;

	private int viewMode;
	
	/**
	 * Folder paths are built as basePath plus a folder name with no separator added, so the extra
	 * must end with a path separator for those paths to point inside it.
	 */
	String basePath;
	ArrayList<TitledFileView> folderBuilders = new ArrayList<>();
	/**
	 * Media items per folder, keyed by folder name, which is also each section's title;
	 * setViewMode looks the lists up by builder.title.
	 */
	HashMap<String, ArrayList<AdapterItem>> folderItems = new HashMap<>();
	/**
	 * Sections that have had an item selected since the last clearSelection. Counts are summed
	 * from each section's selectedPositions, so a section whose picks were all unchecked adds
	 * zero.
	 */
	HashSet<TitledFileView> selectedBuilders = new HashSet<>();
	boolean editMode = false;
	
	LinearLayout mainLayout,titleBar;
	Button backButton,editButton,cancelButton,selectAllButton,deleteButton;
	RelativeLayout titleLayout,editLayout,deleteLayout;
	TextView deleteTitle,selectAllText,cancelText;
	
	/**
	 * Empties each selected section's position set before the set itself, so no section keeps
	 * stale positions once edit mode ends.
	 */
	private void clearSelection() {
		for (TitledFileView builder : selectedBuilders) {
			builder.selectedPositions.clear();
		}
		selectedBuilders.clear();
	}
	
	/**
	 * Gives every section a fresh adapter of the matching kind, built from the same folderItems
	 * list, rather than changing the existing adapter.
	 */
	private void setViewMode(int mode) {
		viewMode = mode;
		if(mode == FILE_VIEW_MODE_GRID) {
			for (TitledFileView builder : folderBuilders) {
				builder.setViewType(FILE_VIEW_MODE_GRID);
				builder.setAdapter(new ImageGridAdapter(this,folderItems.get(builder.title)));
			}
		} else {
			for (TitledFileView builder : folderBuilders) {
				builder.setViewType(FILE_VIEW_MODE_LIST);
				builder.setAdapter(new ListItemAdapter(this,folderItems.get(builder.title)));
			}
		}
	}
	

	/**
	 * Deletes children before their directory, since File.delete fails on a non-empty directory.
	 * For dir holding a.jpg and sub/b.mp4, a.jpg and b.mp4 go before sub, and dir goes last.
	 * Results of delete are ignored.
	 */
	private void deleteRecursively(File node) {
		if(!node.exists() && !node.isDirectory()) return;
		if(node.isFile()) {
			node.delete();
		}else if(node.isDirectory()) {
			File[] children = node.listFiles();
			for(int i = 0;i < children.length;i++) {
				deleteRecursively(children[i]);
			}
			node.delete();
		}
	}
	
	/**
	 * Switching on resets the shown count to 0 and sets the select-all tag to true, so the next
	 * select-all press selects everything. Switching off clears all selections. In both cases each
	 * section is passed the new state through setAllChecked.
	 */
	private void setEditMode(boolean on) {
		editMode = on;
		ScrollView scrollView = (ScrollView) findViewById(R.id.mainscroll_fv);
		if(on) {
			deleteTitle.setText(this.getString(R.string.delete) + "（0）");
			selectAllButton.setTag(true);
			selectAllButton.setBackgroundResource(R.drawable.allselectbuttonselector);
			// While the delete bar is shown, the scroll view gets bottom padding equal to the
			// title bar's height; the padding is removed when edit mode ends.
			scrollView.setPadding(0, 0, 0, titleBar.getHeight());
			titleLayout.setVisibility(View.GONE);
			editLayout.setVisibility(View.VISIBLE);
			deleteLayout.setVisibility(View.VISIBLE);
		} else {
			scrollView.setPadding(0, 0, 0, 0);
			titleLayout.setVisibility(View.VISIBLE);
			editLayout.setVisibility(View.GONE);
			deleteLayout.setVisibility(View.GONE);
			clearSelection();
		}
		for (TitledFileView builder : folderBuilders) {
			builder.setAllChecked(on);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_view);
		// Without the "pathname" extra the activity only shows a toast, and none of the views
		// below are wired.
		basePath = this.getIntent().getStringExtra("pathname");
		if(basePath == null) {
			Toast.makeText(this, R.string.file_not_find, Toast.LENGTH_LONG).show();
			return;
		}
		
		mainLayout = (LinearLayout) findViewById(R.id.mainlayout_fv);
		titleBar = (LinearLayout) findViewById(R.id.titlebar_fv);
		titleLayout = (RelativeLayout) findViewById(R.id.titlelayout_fv);
		editLayout = (RelativeLayout) findViewById(R.id.editLayout_fv);
		deleteTitle = (TextView) findViewById(R.id.delete_title);
		deleteLayout = (RelativeLayout) findViewById(R.id.dellayout_fv);
		// Tapping the delete bar and tapping the delete button run the same confirm-and-delete
		// steps.
		deleteLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// the selected count is shown between full-width parentheses
				if(Integer.parseInt(deleteTitle.getText().toString().split("（")[1].split("）")[0]) == 0){
					Toast.makeText(getApplicationContext(), R.string.no_flie_selected, Toast.LENGTH_SHORT).show();
					return;
				}
					
					new AlertDialog.Builder(FileViewActivity.this)
					.setTitle(R.string.delete_dialog_title)
					.setMessage(R.string.delete_dialog_message)
					.setPositiveButton(R.string.positive, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Item paths are gathered before anything is deleted, then each is
							// removed from disk; a folder left empty is deleted as well.
							for (TitledFileView builder : selectedBuilders) {
								ArrayList<String> list = new ArrayList<>();
								for (Integer position : builder.selectedPositions) {
									list.add(builder.getItemName(position));
								}
								for (String string : list) {
									deleteRecursively(new File(string));
								}
								File dir = new File(basePath + builder.title);
								if (dir.isDirectory()) {
									if (dir.list().length == 0) {
										dir.delete();
									}
								}
							}
							// Sections are updated only after all disk deletions; a section whose
							// adapter drops to zero items is taken off the screen.
							for (TitledFileView builder : selectedBuilders) {
								builder.removeSelected();
								if(builder.adapter.getCount() > 0) {
									
								} else {
									mainLayout.removeView(builder.root);
								}
							}
							
							// clearSelection runs before setEditMode(false), so the selection set
							// is already empty when edit mode's own cleanup runs.
							clearSelection();
							setEditMode(false);
							titleLayout.setVisibility(View.VISIBLE);
							editLayout.setVisibility(View.GONE);
							deleteLayout.setVisibility(View.GONE);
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
		TextView title = (TextView) findViewById(R.id.title_text_fv);
		title.setText(getString(R.string.xml_filemanager));
		
		ArrayList<String> folders = new ArrayList<>();
		
		File baseDir = new File(basePath);
		// A missing base directory is created so the listing below has a directory to read.
		if(!baseDir.exists()) {
			baseDir.mkdirs();
		}
		File[] dirsArray = new File(basePath).listFiles();
		
		for(int i=0;i < dirsArray.length;i++) {
			File entry = dirsArray[i];
			// Plain files are skipped. Subfolders with no entries are deleted when the screen
			// opens, so they never show up as sections.
			if(!entry.isDirectory()) continue;
			// A subfolder with any entry becomes a candidate; if none of its entries are media
			// files, it still gets no items below.
			if(entry.list().length > 0) {
				folders.add(entry.getName());
			} else {
				deleteRecursively(entry);
			}
		}
		//sort files
		String[] tmp = folders.toArray(new String[folders.size()]);
		// Folder names are ordered with a Chinese-locale Collator rather than by raw char values,
		// then copied back into folders in that order.
		Arrays.sort(tmp, Collator.getInstance(Locale.CHINA));
		for(int i=0;i < tmp.length;i++) {
			folders.set(i, tmp[i]);
		}
		for(int i=0;i < folders.size();i++) {
			File mediaDir = new File(basePath + folders.get(i));
			File[] mediaFiles = mediaDir.listFiles();
			ArrayList<AdapterItem> itemsInFolder = new ArrayList<>();
			for(int j=0;j < mediaFiles.length;j++) {
				File item = mediaFiles[j];
				String fullName = item.getPath();
				// A path qualifies if it contains jpg, png or mp4 anywhere. The text after the
				// last dot then decides the type: /dir/clip.mp4 gives postfix .mp4 and isPic
				// false, while /dir/a.jpg gives isPic true.
				if(fullName.contains("jpg") || fullName.contains("png") || fullName.contains("mp4")) {
					String postfix = fullName.substring(fullName.lastIndexOf("."), fullName.length());
					boolean isPic = false;
					if(postfix.contains("jpg") || postfix.contains("png")) {
						isPic = true;
					} else if(postfix.contains("mp4")) {
						isPic = false;
					}
					itemsInFolder.add(new AdapterItem(fullName, isPic));
				}
			}
			// Folders without a single media file get no map entry, and the section loop below
			// skips them.
			if(itemsInFolder.size() > 0)
				folderItems.put(folders.get(i), itemsInFolder);
		}
		

		backButton = (Button) findViewById(R.id.back_fv);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Before leaving, the base directory is deleted if it holds nothing.
				File dir = new File(basePath);
				if (dir.isDirectory()) {
					if (dir.list().length == 0) {
						dir.delete();
					}
				}
				finish();
			}
		});
		
		editButton = (Button) findViewById(R.id.edit_fv);
		editButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setEditMode(true);
			}
		});
		
		cancelButton = (Button) findViewById(R.id.cancel_fv);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setEditMode(false);
			}
		});
		
		cancelText = (TextView) findViewById(R.id.cancel);
		cancelText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setEditMode(false);
			}
		});
		
		deleteButton = (Button) findViewById(R.id.delete_fv);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reads the count back from the title text: for "Delete（3）", splitting on "（"
				// leaves "3）", and splitting that on "）" leaves "3". A zero count only shows a
				// toast and opens no dialog.
				if(Integer.parseInt(deleteTitle.getText().toString().split("（")[1].split("）")[0]) == 0){
					Toast.makeText(getApplicationContext(), R.string.no_flie_selected, Toast.LENGTH_SHORT).show();
					return;
				}
					
					new AlertDialog.Builder(FileViewActivity.this)
					.setTitle(R.string.delete_dialog_title)
					.setMessage(R.string.delete_dialog_message)
					.setPositiveButton(R.string.positive, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							for (TitledFileView builder : selectedBuilders) {
								ArrayList<String> list = new ArrayList<>();
								for (Integer position : builder.selectedPositions) {
									list.add(builder.getItemName(position));
								}
								for (String string : list) {
									deleteRecursively(new File(string));
								}
								File dir = new File(basePath + builder.title);
								if (dir.isDirectory()) {
									if (dir.list().length == 0) {
										dir.delete();
									}
								}
							}
							for (TitledFileView builder : selectedBuilders) {
								builder.removeSelected();
								if(builder.adapter.getCount() > 0) {
									
								} else {
									mainLayout.removeView(builder.root);
								}
							}
							
							clearSelection();
							setEditMode(false);
							titleLayout.setVisibility(View.VISIBLE);
							editLayout.setVisibility(View.GONE);
							deleteLayout.setVisibility(View.GONE);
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
		
		// The button's tag records its next action: true selects everything, false clears
		// everything.
		selectAllButton = (Button) findViewById(R.id.select_all_fv);
		selectAllButton.setTag(true);
		selectAllButton.setOnClickListener(new View.OnClickListener() {
			// Reset on each click and rebuilt as the sum of selected positions across sections;
			// with sections of 4 and 2 items, a select-all press shows 6.
			private int deletecount;
			@Override
			public void onClick(View v) {
				deletecount = 0;
				if((Boolean)v.getTag() == true){
					for (TitledFileView builder : folderBuilders) {
						builder.selectAll();
						selectedBuilders.add(builder);
						v.setTag(false);
						selectAllButton.setBackgroundResource(R.drawable.allnotselectselector);
						deletecount = deletecount + builder.selectedPositions.size();
					}
				} else{
					// Clearing walks each section's item indices, drops each index from
					// selectedPositions, sets each item's state to 1 and refreshes the adapter;
					// the selection set is emptied too.
					for (TitledFileView builder : folderBuilders) {
						for(int i = 0; i < builder.adapter.getCount();i++){
							builder.selectedPositions.remove(i);
							builder.adapter.getItemAt(i).state = 1;
						}
						builder.adapter.notifyDataSetChanged();
						selectedBuilders.clear();
						v.setTag(true);
						selectAllButton.setBackgroundResource(R.drawable.allselectbuttonselector);
					}
				}
				deleteTitle.setText(FileViewActivity.this.getString(R.string.delete) + "（"+deletecount+"）");
			}
		});
		
		// The text label only ever selects everything, counts the same way as the button, and
		// gives the button its clear-all look.
		selectAllText = (TextView) findViewById(R.id.select_all);
		selectAllText.setOnClickListener(new View.OnClickListener() {
			private int deletecount;

			@Override
			public void onClick(View v) {
				deletecount = 0;
				for (TitledFileView builder : folderBuilders) {
					builder.selectAll();
					selectedBuilders.add(builder);
					v.setTag(false);
					selectAllButton.setBackgroundResource(R.drawable.allnotselectselector);
					deletecount = deletecount + builder.selectedPositions.size();
				}
				deleteTitle.setText(FileViewActivity.this.getString(R.string.delete) + "（"+deletecount+"）");
				
			}
		});
		
		// Sections always start in grid mode; the options menu switches them later through
		// setViewMode.
		viewMode = FILE_VIEW_MODE_GRID;
		
		for(String folderName : folders) {
			ArrayList<AdapterItem> folderList = folderItems.get(folderName);
			if(folderList != null) {
				int itemsCount = folderList.size();
				// One listener per section; each callback receives the section it fired in, so a
				// selection goes to the right TitledFileView.
				final TitledFileView builder = new TitledFileView(this,viewMode,folderName,itemsCount,new FileViewListener() {
					
					@Override
					public void onFileLongClick(TitledFileView which,int position) {
						// A long press enters edit mode if needed and then toggles the pressed
						// item, so the first long press selects that item.
						if(!editMode) setEditMode(true);
						if(!which.isItemChecked(position)) {
							which.checkItem(position);
							selectedBuilders.add(which);
						} else {
							which.uncheckItem(position);
						}
						// The shown count is the sum over selectedBuilders: with 2 picks in one
						// section and 1 in another, the title ends in （3）.
						int deletecount = 0;
						for (TitledFileView titledFileView : selectedBuilders) {
							deletecount = deletecount + titledFileView.selectedPositions.size();
						}
						deleteTitle.setText(FileViewActivity.this.getString(R.string.delete) + "（"+deletecount+"）");
					}
					
					@Override
					public void onFileClick(TitledFileView which,int position) {
						if(editMode) {
							if(!which.isItemChecked(position)) {
								which.checkItem(position);
								selectedBuilders.add(which);
							} else {
								which.uncheckItem(position);
							}
							FileLogger.logDebug("","selectedBuilders" + selectedBuilders.size());
							// isClear ends true only when every section has all its items
							// selected. In that case select-all switches to its clear action;
							// otherwise it goes back to selecting all.
							boolean isClear = true;
							for (TitledFileView tfv : folderBuilders) {
								if(tfv.adapter.getCount() != tfv.selectedPositions.size()){
									isClear = false;
									break;
								}
							}
							if(isClear){
								selectAllButton.setTag(false);
								selectAllButton.setBackgroundResource(R.drawable.allnotselectselector);
							} else {
								selectAllButton.setTag(true);
								selectAllButton.setBackgroundResource(R.drawable.allselectbuttonselector);
							}
							int deletecount = 0;
							for (TitledFileView titledFileView : selectedBuilders) {
								deletecount = deletecount + titledFileView.selectedPositions.size();
							}
							deleteTitle.setText(FileViewActivity.this.getString(R.string.delete) + "（"+deletecount+"）");
							return;
						}
						// Outside edit mode, a tap opens the file in another app.
						File file = new File(which.getItemName(position));
						Intent intent = new Intent();
						intent.setAction(android.content.Intent.ACTION_VIEW);
						Uri uri;
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
							intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							uri = FileProvider.getUriForFile(FileViewActivity.this, getApplicationContext().getPackageName()+".provider", file);
						} else {
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							uri = Uri.fromFile(file);
						}
						intent.setDataAndType(uri,which.getItem(position).selected ? "image/*" : "video/*");
						startActivity(intent);
					}
					
					@Override
					public void onTitleLongClick(TitledFileView which) {
						// A long press on a section title selects every item in that section.
						if(!editMode) setEditMode(true);
						which.selectAll();
						selectedBuilders.add(which);
						int deletecount = 0;
						for (TitledFileView titledFileView : selectedBuilders) {
							deletecount = deletecount + titledFileView.selectedPositions.size();
						}
						deleteTitle.setText(FileViewActivity.this.getString(R.string.delete) + "（"+deletecount+"）");
					}
				});
				if(viewMode == FILE_VIEW_MODE_GRID) {
					builder.setAdapter(new ImageGridAdapter(this,folderItems.get(folderName)));
				} else {
					builder.setAdapter(new ListItemAdapter(this,folderItems.get(folderName)));
				}
				folderBuilders.add(builder);
				
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
						LinearLayout.LayoutParams.WRAP_CONTENT);
				// Sections are stacked full width, with a 10-pixel gap below each.
				params.bottomMargin = 10;
				
				mainLayout.addView(builder.root,params);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.file_manager, menu);
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In edit mode, Back only leaves edit mode and consumes the key. Otherwise an empty base
		// directory is removed and the default handling runs.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(editMode) {
				setEditMode(false);
				return true;
			} else {
				File dir = new File(basePath);
				if (dir.isDirectory()) {
					if (dir.list().length == 0) {
						dir.delete();
					}
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch(id) {
		// This menu entry toggles every section between grid and list.
		case R.id.changgeviewmode:
			if(viewMode == FILE_VIEW_MODE_GRID) {
				setViewMode(FILE_VIEW_MODE_LIST);
			} else {
				setViewMode(FILE_VIEW_MODE_GRID);
			}
			break;
		case R.id.multidelete:
			setEditMode(true);
			break;
		}

		return super.onOptionsItemSelected(item);
	}

}
