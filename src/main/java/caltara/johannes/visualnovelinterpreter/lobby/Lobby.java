package caltara.johannes.visualnovelinterpreter.lobby;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import caltara.johannes.visualnovelinterpreter.HelperMethods;
import caltara.johannes.visualnovelinterpreter.R;
import caltara.johannes.visualnovelinterpreter.SystemMode;
import caltara.johannes.visualnovelinterpreter.game.GameActivity;
import caltara.johannes.visualnovelinterpreter.preferences.SettingsActivity;

/**
 * Shows every game folder under the saved search path as a card with thumbnail, title and play
 * time. Tapping a card starts GameActivity.
 */
public class Lobby extends ActionBarActivity {
	
	// "file/folder", all files in this folder must contain this file/folder
	
	// files which MUST be in a folder in order to be recognised as a game
	private String[] requiredFiles = new String[]{"background.zip","foreground.zip","sound.zip","script.zip","info.txt"};
	private LinearLayout parentLayout;
	private String novel_search_path;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lobby);
		
        if(getResources().getBoolean(R.bool.isTablet))
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        // This application context is what GetTimePlayed and ManageSaveFiles use to reach the
        // app's files directory.
        SystemMode.GAMECONEXT = getApplicationContext();
        
	}
	
	@Override
	protected void onResume() {
		/*
		 * get saved search path
		 * if it changed or no games are shown yet, run FindGames()
		 */
		super.onResume();
		String curPath = GetNovelSearchPath();

        // On the first resume novel_search_path is still null, so equals is false. The short
        // circuit then skips parentLayout, which FindGames has not assigned yet.
        if (!curPath.equals(novel_search_path) || parentLayout.getChildCount() == 0)
        {
        	FindGames();
        }
	}
	
	public void StartGame(String folder)
	{
		Intent intent = new Intent(this, GameActivity.class);
		Bundle b = new Bundle();
        b.putString("GAME_NAME", folder); 
        intent.putExtras(b);
        startActivity(intent);
        // The lobby finishes once the game activity is started.
        finish();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		System.out.println("shutting down lobby");
		// attempt to get rid of some allocated memory
		for(int i = 0; i < parentLayout.getChildCount(); i++)
		{
			LinearLayout l = (LinearLayout)parentLayout.getChildAt(i);
			for(int j = 0; j < l.getChildCount();j++)
			{
				View v = l.getChildAt(j);
				if(v instanceof ImageView)
					((ImageView)v).setImageBitmap(null);
			}
		}
		System.gc();
	}
	private void FindGames()
	{
		// don't reference to parentLayout before Find Games !!!
		parentLayout = (LinearLayout)findViewById(R.id.gameViewParent);
		novel_search_path = GetNovelSearchPath();
		if(novel_search_path.equals(""))
		{
			// no given directory!
			ShowNoGivenDirectoryDialog();
		}
		else
		{
			File[] gameFolders = ValidateFolder(new File(novel_search_path).listFiles());
			// check if the folder still exists
			if(gameFolders.length == 0)
			{
				// we have a search path but there were no games!
				// maybe the folder has been deleted and a new one has to be found
				// or 
				// maybe the folder is empty
				// either way the cards of an earlier search path must go
				parentLayout.removeAllViews();
				ShowDirectory();
			}
			else
			{
				/*
				 * reset the parentlayout so all views below are added to a clear layout
				 */
				parentLayout.removeAllViews();
				for(File f: gameFolders)
				{
					// create windows with all the games located in the novel_search_path
					System.out.println("APPROVED FOLDER "+ f.getName());
					CreateGameView(f);
				}
			}
		}
		
	    
	}
	private void ShowNoGivenDirectoryDialog()
	{
		new AlertDialog.Builder(this).setTitle("No Directory")
	    .setCancelable(false)
	    .setMessage(R.string.first_time_launch_info).setPositiveButton("Choose Directory", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	// let the user choose a directory
	        	ShowDirectory();
	        }}).show();
	}
	
	private void ShowDirectory()
	{
		Intent curIntent = new Intent(this, DirectoryFinderActivity.class);
	    curIntent.putExtra("MESSAGE", "No visual novels found in given directory!");  
	    startActivity(curIntent);
	}
	

	
	private String GetNovelSearchPath(){
		SharedPreferences preferences = getSharedPreferences(
				getString(R.string.directory_preference_file), Context.MODE_PRIVATE);
		return(preferences.getString("NOVEL_SEARCH_PATH", ""));
	}
	
	private void CreateGameView(File folder)
	{
			// If no thumbnail is found, the decode gets the folder path itself. decodeFile then
			// returns null and the card has no image.
			String imageName = ""; // lowres
			for(File f: folder.listFiles())
			{
				// through all files in this folder
				String fileName = f.getName().replaceAll("\\.\\w+","") ; // remove any extensions e.g. thumbnail.png
				
				// A thumbnail-high file wins and stops the loop. A plain thumbnail is only a
				// fallback until one is found.
				if(fileName.equals("thumbnail"))
					imageName = f.getName();
				else if(fileName.equals("thumbnail-high"))
				{
					imageName = f.getName();
					break;
				}	
			}
			
			
			ImageView imageView = new ImageView(this);
		    // Cards are 256 by 192 dp, a 4:3 image area.
		    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(HelperMethods.ConvertDpToPx(256,Lobby.this),HelperMethods.ConvertDpToPx(192,Lobby.this));
		    params.setMargins(HelperMethods.ConvertDpToPx(10,Lobby.this), 0, HelperMethods.ConvertDpToPx(10,Lobby.this), 0);
		    imageView.setLayoutParams(params);
		    imageView.setScaleType(ScaleType.FIT_XY);
		    imageView.setImageBitmap(BitmapFactory.decodeFile(folder.getAbsolutePath()+"/"+imageName));
		    
		    String gameName = ExtractGameName(folder);
		    TextView textViewName = new TextView(this);
		    textViewName.setText(gameName);
		    textViewName.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		    textViewName.setTextSize(20f);
		    
		    TextView textViewTime = new TextView(this);
		    textViewTime.setText("Play Time: " + GetTimePlayed(folder));
		    textViewTime.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		    textViewTime.setTypeface(null,Typeface.ITALIC);
		    textViewTime.setTextSize(14f);
		    
		    LinearLayout ll = new LinearLayout(this);
		    
		    if(getResources().getBoolean(R.bool.isTablet))
		    	ll.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		    else
		    {
		    	LayoutParams llParams = new LayoutParams(
		    			LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		    			// These margins are raw pixels, not converted to dp like the card size.
		    			llParams.setMargins(0, 15, 0, 15);
		    	ll.setLayoutParams(llParams);
		    	ll.setGravity(Gravity.CENTER);
		    }
		    ll.setOrientation(LinearLayout.VERTICAL);
		    
		    ll.setClickable(true);
		    ll.setOnClickListener(new GameSelectedListener(folder.getName(),gameName,this));
		    
		    ll.addView(imageView);
		    ll.addView(textViewName);
		    ll.addView(textViewTime);
		    parentLayout.addView(ll);
		    // container layout where the top-layout (image) and bottom-layout (text) are held together
	    
	}
	/**
	 * Reads the first line of "<folder>.global.vne" in the app's files directory as total seconds.
	 * A missing, empty or non-numeric file leaves 0, shown as 00:00:00. Example: 3725 gives
	 * 01:02:05. Hours are not capped, so 360000 seconds gives "100:00:00".
	 */
	private String GetTimePlayed(File game)
	{
		int playedTime = 0;
		try {
			BufferedReader br = new BufferedReader(new FileReader(
					SystemMode.GAMECONEXT.getFilesDir()+"/"+game.getName()+".global.vne"));
			
			String line = br.readLine();
			br.close();
			playedTime = Integer.parseInt(line);
		} catch (IOException | NumberFormatException e) {
		}
		
		int hours = playedTime / 3600;
		playedTime -= (hours*3600);
		int minutes = playedTime / 60;
		playedTime -= (minutes*60);
		int seconds = playedTime;
		return ((hours < 10 ? "0" + hours : hours) + ":" + (minutes < 10 ? "0" + minutes: minutes) + ":"+(seconds < 10 ? "0" + seconds : seconds));
	}
	/**
	 * Returns the text after "title=" on the first line of info.txt that starts with it. Returns
	 * an empty string if there is no such line or no info.txt.
	 */
	private String ExtractGameName(File game)
	{
		/*
		 *  given .../{some_folder}.folder/
		 *  loop through all files in folder{some_folder}.folder and find info.txt
		 */
		String gameName = "";
		
		for(File f: game.listFiles())
		{
			if(!f.getName().equals("info.txt"))
				continue;
			
			try {
				BufferedReader br = new BufferedReader(new FileReader(f));
				String line;
				
				while((line = br.readLine()) != null){
					if(line.startsWith("title=")){
						gameName = line.replace("title=", "");
						break;
					}
				}
				br.close();
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}

		return gameName;
	}
	
	/**
	 * Keeps only entries that contain every required file. A null array, from a missing or
	 * unreadable directory, gives an empty result.
	 */
	private File[] ValidateFolder(File[] folder)
	{
		
		ArrayList<File> approvedFolders = new ArrayList<File>(0);
		
		// the search folder no longer exists or cannot be read
		if(folder == null)
			return new File[0];
		
		for(int i = 0; i < folder.length; i++)
		{
			boolean isMatch = true;
			for(String s: requiredFiles)
			{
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
				approvedFolders.add(folder[i]);
		}
		return approvedFolders.toArray(new File[approvedFolders.size()]);
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.menu_lobby, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch(id)
		{
			case R.id.help_actionButton:
				// go to help activity
				startActivity(new Intent(this,HelpActivity.class)); 
				break;
				
			case R.id.settings:
				// go to preferences activity
				startActivity(new Intent(this,SettingsActivity.class));
				break;
				
			case R.id.manage_save_files_actionButton:
				// go to manage_save_files activity
				startActivity(new Intent(this,ManageSaveFiles.class));
				break;
			case R.id.choose_directory_actionButton:
				Intent curIntent = new Intent(this, DirectoryFinderActivity.class);
				curIntent.putExtra("MESSAGE", "");  
			    startActivity(curIntent);
				break;
			case R.id.refresh_action:
				Toast.makeText(this, "Refreshing Lobby", Toast.LENGTH_SHORT).show();
				// FindGames runs synchronously, so the item is disabled only while it runs.
				item.setEnabled(false);
				FindGames();
				item.setEnabled(true);
				break;
	
		}
		// Every handled item still falls through to the superclass.
		return super.onOptionsItemSelected(item);
	}

}
