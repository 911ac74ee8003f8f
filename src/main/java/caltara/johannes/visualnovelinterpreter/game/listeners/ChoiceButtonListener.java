/*
 * Handles one choice button during a game: a tap stores the button's number as the local variable
 * "selected" and then asks the game to remove its choices, while touches tint the button. Pressing
 * dims the background, and moving the finger outside the button restores the standard choice
 * colour. The touch handler returns false so the view's own handling still runs and the click is
 * delivered.
 */
package caltara.johannes.visualnovelinterpreter.game.listeners;

import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;

import caltara.johannes.visualnovelinterpreter.SystemMode;
import caltara.johannes.visualnovelinterpreter.VariableStore;
import caltara.johannes.visualnovelinterpreter.game.Game;

public class ChoiceButtonListener implements OnClickListener, OnTouchListener {
	private Game parent;
	
	private final int selected_Value;
	public ChoiceButtonListener(int selected,Game parent)
	{
		selected_Value = selected;
		this.parent = parent;
	}
	
	@Override
	public void onClick(View v) {
	    VariableStore.AddVariable(new String[]{"selected","=",Integer.toString(selected_Value)}, "local");
	    parent.RemoveChoices(true);
	}
	
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_DOWN)
		{
			int standardColor = SystemMode.CHOICE_COLOR;
			// Alpha 170 of 255 keeps the choice colour's red, green and blue but lets what lies
			// behind partly show through.
			int newColor = Color.argb(170, Color.red(standardColor), Color.green(standardColor),Color.blue(standardColor));
			
			v.setBackgroundColor(newColor);
		}
		else if(event.getAction() == MotionEvent.ACTION_MOVE)
		{
			Rect rect = new Rect(v.getLeft(), v.getTop(),v.getRight(),v.getBottom());
			
			// Event coordinates are relative to the view, so left and top are added to compare
			// them with the rect, which is in the parent's coordinates.
			if(!rect.contains(v.getLeft()+(int)event.getX(),v.getTop()+(int)event.getY()))
				v.setBackgroundColor(SystemMode.CHOICE_COLOR);
			
		}
		
		
		return false;
	}

}
