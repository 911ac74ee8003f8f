package caltara.johannes.visualnovelinterpreter.lobby;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import caltara.johannes.visualnovelinterpreter.R;

/**
 * Shows the help text: what a game folder holds, where it goes, and the game's controls.
 */
public class HelpActivity extends ActionBarActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
	}
}
