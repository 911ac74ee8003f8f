/*
 * Hosts the directory finder fragment and hands it the MESSAGE extra from the intent that started
 * this screen. A back press first lets the fragment save the typed path or cancel a running
 * search, then closes the screen. The menu offers the help screen.
 */
package caltara.johannes.visualnovelinterpreter.lobby;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import caltara.johannes.visualnovelinterpreter.R;

public class DirectoryFinderActivity extends ActionBarActivity {
	private DirectoryFinderFragment fragment;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.directory_finder);
		
		// Get a FragmentManager
        FragmentManager fragmentManager = getFragmentManager();                
        // Start a FragmentTransaction
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Instantiate the fragment, unless a recreation such as a rotation has restored it
        fragment = (DirectoryFinderFragment)fragmentManager.findFragmentById(R.id.directoryFinderContainer);
        // findFragmentById returns the fragment that a recreation restored, so a new one is only
        // added on a fresh start; adding again would put two fragments into the container.
        if(fragment == null)
        {
        	fragment = new DirectoryFinderFragment();
        	// Add the fragment to the activity        
        	fragmentTransaction.add(R.id.directoryFinderContainer, fragment);
        }

        fragmentTransaction.commit();
	    // commit only schedules the transaction, so a newly added fragment creates its view
	    // afterwards and shows this message there.
	    fragment.initialMessage = getIntent().getStringExtra("MESSAGE");
	}
	@Override
	public void onBackPressed() {
		// The fragment must act before finish, because it saves the path through the
		// still-attached activity.
		fragment.onBackPressed();
		
		finish();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.menu_change_directory, menu);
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
				
		}
		return super.onOptionsItemSelected(item);
	}

}
