/*
 * One listener per game card in the lobby: a click shows a short toast with the game's title and
 * asks the lobby to start the game by its folder name, which it passes on to the game activity.
 */
package caltara.johannes.visualnovelinterpreter.lobby;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

public class GameSelectedListener implements OnClickListener {
	private String gameNameFolder;
	private String gameName;
	private Lobby lobby;
	public GameSelectedListener(String folderName, String gameName, Lobby l)
	{
		this.gameNameFolder = folderName;
		this.gameName = gameName;
		this.lobby = l;
		
	}
	
	
	@Override
	public void onClick(View arg0) {
		
		System.out.println("Starting game: " + gameNameFolder);
		Toast.makeText(lobby,"Loading - "+ gameName, Toast.LENGTH_SHORT).show();
		lobby.StartGame(gameNameFolder);
			
	}

}
