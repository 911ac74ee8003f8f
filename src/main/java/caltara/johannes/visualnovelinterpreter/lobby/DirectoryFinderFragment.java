/*
 * Lets the user pick the folder that is searched for visual novels, either by typing a path or by
 * an automatic search of external storage, and keeps the choice in shared preferences under
 * NOVEL_SEARCH_PATH. The edit text starts from the saved path and reports invalid or empty input
 * as it changes. The automatic search runs on an AsyncTask that walks the storage tree depth first
 * and stops at the first hit. isSearchingForGames blocks a second search and blocks saving while
 * one runs; the hosting activity calls onBackPressed, which saves an existing path or cancels the
 * search.
 */
package caltara.johannes.visualnovelinterpreter.lobby;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import caltara.johannes.visualnovelinterpreter.HelperMethods;
import caltara.johannes.visualnovelinterpreter.R;

public class DirectoryFinderFragment extends Fragment {
	
	private ProgressBar loading_progress;
	private EditText chosenDirectoryEditText;
	private TextView error_textView;
	/**
	 * Set by the activity before the view exists; onCreateView shows it in the error line.
	 */
	public String initialMessage;
	private AsyncTask<File[], Void, String> gameFinder;
	private boolean isSearchingForGames;
	
	// files which MUST be in a folder in order to be recognised as a game
	private String[] requiredFiles = new String[]{"background.zip","foreground.zip","sound.zip","script.zip","info.txt"};
	public View.OnClickListener  changeDirectoryButtonListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// A tap during a running search is ignored, so gameFinder only ever refers to one task
			// at a time.
			if(!isSearchingForGames)
				AutoFindGameFolder();
			
		}
	};
	
	public View.OnClickListener selectDirectoryButtonListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Goes through the activity's back handling, which saves the typed path when it exists
			// and then finishes.
			getActivity().onBackPressed();
		}
	};
	
	
	public DirectoryFinderFragment()
	{
		
	}
	
	@Override
    public View onCreateView(
            LayoutInflater inflater, 
            ViewGroup container, 
            Bundle savedInstanceState) {

        View view = inflater.inflate(
                R.layout.directory_finder_fragment,
                container, 
                false);
        
        Button changeDirectoryButton = (Button)view.findViewById(R.id.changeDirectoryButton);
        error_textView = (TextView)view.findViewById(R.id.directory_error_textView);
        loading_progress = (ProgressBar)view.findViewById(R.id.auto_directory_loading);
	    chosenDirectoryEditText = (EditText)view.findViewById(R.id.current_directory_editText);
	    // An empty string when no path has been saved yet.
	    chosenDirectoryEditText.setText(getActivity().getSharedPreferences(
		getString(R.string.directory_preference_file), Context.MODE_PRIVATE).getString("NOVEL_SEARCH_PATH", ""));
	    chosenDirectoryEditText.clearFocus();
	    // Added after setText, so showing the saved path raises no message; only later edits do.
	    chosenDirectoryEditText.addTextChangedListener(chosenDirectoryEditTextWatcher);
	    
	    
	    changeDirectoryButton.setOnClickListener(changeDirectoryButtonListener);
	    view.findViewById(R.id.selectDirectoryButton).setOnClickListener(selectDirectoryButtonListener);
	    // Must come after error_textView is found, since SetMessage writes straight into it; a
	    // null message shows an empty line.
	    SetMessage(initialMessage);
	    return view;
    }

	public TextWatcher chosenDirectoryEditTextWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String errorMsg = "";
			// Only existence is checked; example: "/sdcrd" shows "/sdcrd is not a valid
			// directory!".
			if(!IsValidDirectory(s.toString()))
			{
				errorMsg = s + " is not a valid directory!";
			}
			
			// Checked last so it wins: an empty path names no existing file and would otherwise
			// read " is not a valid directory!". A failed automatic search writes "" into the
			// field and so ends here.
			if(s.toString().equals(""))
			{
				// no games found
				errorMsg = "Could not find any visual novels!";
			}
			
			error_textView.setText(errorMsg);
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
			
		}
	};

		
	public void onBackPressed() {
		// check if directory is valid, if valid save directory

		if(IsValidDirectory(chosenDirectoryEditText.getText().toString()) && !isSearchingForGames)
		{
			System.out.println("VALID FOLDER");
		    // this is a valid directory
		    SharedPreferences preferences = getActivity().getSharedPreferences(
				getString(R.string.directory_preference_file), Context.MODE_PRIVATE);
		    preferences.edit().putString("NOVEL_SEARCH_PATH", chosenDirectoryEditText.getText().toString()).commit();
		    
		}
		
		if(isSearchingForGames)
		{
			// cancel(true) also interrupts the worker; doInBackground checks isCancelled between
			// top-level entries, and onCancelled then hides the spinner and clears the flag in
			// place of onPostExecute.
			gameFinder.cancel(true);
		}
		
	}
	
	@SuppressWarnings("unchecked")
	private void AutoFindGameFolder()
	{
		isSearchingForGames = true;
		loading_progress.setVisibility(ProgressBar.VISIBLE);
		File[] testFolder = Environment.getExternalStorageDirectory().listFiles();
		// unmounted or unreadable storage cannot be listed, so there is nothing to search
		if(testFolder == null)
			testFolder = new File[0];
		// doInBackground runs off the UI thread and touches no views; the spinner, flag and edit
		// text are only changed in onCancelled and onPostExecute, which run on the UI thread.
		gameFinder = new AsyncTask<File[], Void, String>() {
			@Override
            protected String doInBackground(File[]... folders) {
                for(File f: folders[0])
                {
                	if(isCancelled()) {break;}
                	
                	System.out.println(f);
                	// The first hit wins, so with several games the one under the earliest listed
                	// top entry is chosen; listFiles gives no fixed order.
                	f = SearchFolder(f);
                	if(f != null)
                		return f.getPath();
                }
                // The empty string means nothing was found; onPostExecute writes it into the edit
                // text, where the watcher turns it into the no-games message.
                return "";
            }

            @Override
            protected void onCancelled() {
            	loading_progress.setVisibility(ProgressBar.INVISIBLE);
            	isSearchingForGames = false;
            }
            
            @Override
            protected void onPostExecute(String result) {
            	chosenDirectoryEditText.setText(result);
            	loading_progress.setVisibility(ProgressBar.INVISIBLE);
            	isSearchingForGames = false;
            	// A result is saved through onBackPressed before the activity is finished. A fragment
            	// detached meanwhile, e.g. by a rotation, has no activity to save through or finish.
            	if(!result.equals("") && isAdded())
            	{
            		// The flag was cleared just above, which is what lets this call save the found
            		// path.
            		onBackPressed();
            		// found games, go back to lobby activity
            		getActivity().finish();
            	}
            }
        };
        gameFinder.execute(testFolder); 
		
		
	}

	/**
	 * Returns the folder whose children include a game folder, the level the lobby lists,
	 * searching depth first; null when nothing is found or n cannot be listed. Example: with
	 * /sdcard/Novels/MyGame holding the required files, searching /sdcard finds no game among its
	 * children, recurses into Novels, gets Novels back and returns it.
	 */
	private File SearchFolder(File n)
	{
		File startingDirectory = n;
		File resultFolder = null;
		
		// check if game is in current directory
		File[] files = n.listFiles();
		if(files != null)
		{
			if(DirectoryContainsGame(files))
			{
				// we have found the game
				resultFolder = n;
			}
			else
			{
				// none found, search the sub folders
				for(File f: files )
				{
					if(f.isDirectory())
					{
						File found = SearchFolder(f);
						if(found != null)
						{
							// n carries the hit out of the loop; comparing it with
							// startingDirectory afterwards tells a found sub folder from no
							// result.
							n = found;
							break;
						}
					}
				}
				
				// a sub folder contained a game
				if(startingDirectory != n)
					resultFolder = n;
			}			
		}
		return resultFolder;
	}
	
	private boolean DirectoryContainsGame(File[] folder)
	{
		for(int i = 0; i < folder.length; i++)
		{
			boolean isMatch = true;
			for(String s: requiredFiles)
			{
				// The first required name that HelperMethods.FolderContains rejects disqualifies
				// this child; the next child is then tried.
				if(!HelperMethods.FolderContains(folder[i],s))
				{
					// folder does not contain this file
					// does not match everything required
					isMatch = false;
					break;
				}
			}
			// we have found a folder matching all requirements
			if(isMatch)
				return true;
		}
		return false;
	}
	
	private boolean IsValidDirectory(String s)
	{
		File f = new File(s);
		return f.exists();
	}

	public void SetMessage(String message) {
		// Writes straight into the view, so it may only be called once onCreateView has set
		// error_textView.
		error_textView.setText(message);
		
	}

}
