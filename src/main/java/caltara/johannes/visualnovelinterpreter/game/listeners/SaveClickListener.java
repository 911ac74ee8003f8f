/*
 * Binds one save slot to a click: in save mode the click asks the SaveGame screen to save into
 * that slot, otherwise it loads from it; slot and mode are fixed at construction.
 */
package caltara.johannes.visualnovelinterpreter.game.listeners;

import android.view.View;
import android.view.View.OnClickListener;

import caltara.johannes.visualnovelinterpreter.game.SaveGame;

public class SaveClickListener implements OnClickListener {

	private int slot;
	private  SaveGame parent;
	private boolean saveMode;
	public SaveClickListener(int slot, SaveGame parent, boolean saveMode)
	{
		this.slot = slot;
		this.parent = parent;
		this.saveMode = saveMode;
	}
	
	@Override
	public void onClick(View v) {
		System.out.println("clicked slot " + slot);
		if(saveMode)
			parent.RequestSaveGame(this.slot);
		else
			parent.LoadGame(this.slot);
	}

}
