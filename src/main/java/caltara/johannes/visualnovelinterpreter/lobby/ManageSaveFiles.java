/*
 * Lists the files in the app's private files directory as checkable rows and deletes the checked
 * ones. Every file not ending in ".jpg" gets a row, mapped to its File in AllCheckSaveCheckBoxes,
 * and the ".jpg" sharing its name is deleted together with it. A "Select All" row above the list
 * checks or unchecks every row at once. DeleteSelectedSaves takes a View, the form of a click
 * handler, and closes the screen when done.
 */
package caltara.johannes.visualnovelinterpreter.lobby;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import java.io.File;
import java.util.HashMap;

import caltara.johannes.visualnovelinterpreter.HelperMethods;
import caltara.johannes.visualnovelinterpreter.R;
import caltara.johannes.visualnovelinterpreter.SystemMode;

public class ManageSaveFiles extends ActionBarActivity {
	
	private LinearLayout topParentLayout;
	private LinearLayout scrollParentLayout;
	private LinearLayout bottomParentLayout;
	/**
	 * Keys are the row views themselves; this map is the only link from a checked row back to its
	 * file.
	 */
	private HashMap<CheckedTextView,File> AllCheckSaveCheckBoxes = new HashMap<CheckedTextView,File>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manage_save_files);
		
		this.scrollParentLayout = (LinearLayout)findViewById(R.id.manage_save_files_scroll_parent);
		this.topParentLayout = (LinearLayout)findViewById(R.id.manage_save_files_top_parent);
		this.bottomParentLayout = (LinearLayout)findViewById(R.id.manage_save_files_bottom_parent);
		DisplayAllSaveFiles();
		
		
	}
	
	public void DeleteSelectedSaves(View v)
	{
		// every file which is checked shall be deleted
		for(CheckedTextView ctv: AllCheckSaveCheckBoxes.keySet())
		{
			if(ctv.isChecked())
			{
				// user wants this information to be deleted
				File info = AllCheckSaveCheckBoxes.get(ctv);
				// Example: "slot1.vne" pairs with "slot1.jpg"; replace changes every ".vne" in the
				// name.
				File image = new File(SystemMode.GAMECONEXT.getFilesDir()+"/"+info.getName().replace(".vne", ".jpg"));
				
				// Both deletes return false without throwing when the file is absent.
				info.delete();
				image.delete();
			}
		}
		// Cleared before finish so the map holds no rows of the closing screen.
		AllCheckSaveCheckBoxes.clear();
		finish();
	};
	
	
	private void DisplayAllSaveFiles() {
		File[] allFiles = SystemMode.GAMECONEXT.getFilesDir().listFiles();
		
		final CheckedTextView selectAllView = new CheckedTextView(getBaseContext());
		selectAllView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
		selectAllView.setText("Select All");
		selectAllView.setTextSize(25);
		selectAllView.setTextColor(Color.BLACK);
		selectAllView.setPadding(0, 30, 0, 10);
		
		selectAllView.setCheckMarkDrawable(R.drawable.abc_btn_check_material);
		selectAllView.setGravity(Gravity.CENTER_VERTICAL);
		selectAllView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Decided by the state before the toggle: a checked Select All unchecks every row,
				// otherwise every row is checked; its own mark then flips to match. Example:
				// unchecked, one tap checks all rows and then itself.
				for(CheckedTextView ctv: AllCheckSaveCheckBoxes.keySet())
				{
					if(selectAllView.isChecked())
						ctv.setChecked(false);
					else
						ctv.setChecked(true);
				}
				selectAllView.setChecked(selectAllView.isChecked() ? false: true);
			}
		});
		
		this.topParentLayout.addView(selectAllView);
		
		// A one-dp line of black at 120 of 255 alpha separates Select All from the list.
		View view = new View(getBaseContext());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,HelperMethods.ConvertDpToPx(1, ManageSaveFiles.this));
		params.setMargins(0, 0, 0, 5);
		view.setLayoutParams(params);
		view.setBackgroundColor(Color.argb(120, 0, 0, 0));
		this.topParentLayout.addView(view);
		
		for(File f: allFiles)
		{
			// Images get no row because each is removed together with its save file.
			if(!f.getName().endsWith(".jpg"))
			{
				System.out.println(f.getName());
				final CheckedTextView checkedTextView = new CheckedTextView(getBaseContext());
				checkedTextView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
				checkedTextView.setText(f.getName());
				checkedTextView.setTextColor(Color.BLACK);
				
				checkedTextView.setPadding(0, 20, 0, 20);
				
				checkedTextView.setTextSize(20);
				checkedTextView.setCheckMarkDrawable(R.drawable.abc_btn_check_material);
				checkedTextView.setGravity(Gravity.CENTER_VERTICAL);
				checkedTextView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// A CheckedTextView does not toggle itself on click, so each row flips its
						// own state.
						checkedTextView.setChecked(checkedTextView.isChecked() ? false: true);
					}
				});
				AllCheckSaveCheckBoxes.put(checkedTextView, f);
				this.scrollParentLayout.addView(checkedTextView);
			}
		}
		
	}

}
