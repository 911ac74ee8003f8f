/*
 * Runs the visual novel screen: it holds the Android views for background, sprites, text box,
 * choice buttons and video, and ScriptInterpreter calls its methods as script commands are read.
 * The constructor wires the views, registers this object with ScriptInterpreter and SystemMode,
 * loads preferences and global variables, then reads main.scr and its first line. Taps on the
 * background advance the script, and a long press runs FastSkipper until the finger lifts.
 * SetBackground sets scaleRatio, which SetForeground needs to size sprites, so a background must
 * load before sprites can appear. Sprite views, choice buttons, pending text pieces and the text
 * history are kept in lists that Reset and the clear methods empty.
 */
package caltara.johannes.visualnovelinterpreter.game;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import caltara.johannes.visualnovelinterpreter.HelperMethods;
import caltara.johannes.visualnovelinterpreter.R;
import caltara.johannes.visualnovelinterpreter.SystemMode;
import caltara.johannes.visualnovelinterpreter.VariableStore;
import caltara.johannes.visualnovelinterpreter.game.interpreter.DecodeZip;
import caltara.johannes.visualnovelinterpreter.game.interpreter.ScriptInterpreter;
import caltara.johannes.visualnovelinterpreter.game.listeners.ChoiceButtonListener;

/**
 * One instance is stored in SystemMode.GAME and shared with ScriptInterpreter for the whole
 * session.
 */
public class Game {

	/**
	 * Filled by screenShot with a 320x240 capture of the drawn background area.
	 */
	public static Bitmap SCREENSHOT;

	private TextView text_View;
	private ImageView background_Image_View;
	private ImageView foreground_Image_View;
	private ScrollView choice_Buttons;
	private LinearLayout buttonLinearLayout;
	private VideoView videoView;
	
	/**
	 * Before each new background fades in, this view is given the previous bitmap so the old image
	 * stays visible underneath.
	 */
	private ImageView background_Image_View_Copy;
	private Bitmap previousBackgroundBitmap;

	private ImageView right_overlay;
	private ImageView left_overlay;
	
	/**
	 * Starts at 640x480 and is replaced by the size of each decoded background.
	 */
	private int[] backgroundResolution;
	/**
	 * trueBackgroundWidth divided by the background bitmap width; with 1440 and 960 it is 1.5, so
	 * a 200x400 sprite is drawn at 300x600.
	 */
	private float scaleRatio;
	private int trueBackgroundWidth;
	
	/**
	 * True while choices are shown and clickable; ToggleChoices flips it and RemoveChoices sets it
	 * back to true.
	 */
	public boolean choiceToggle;

	/**
	 * Text history; an "!" text command adds an empty entry, and GetTextHistory returns at most
	 * the last 750 entries.
	 */
	private ArrayList<String> textBuffer = new ArrayList<String>();
	/**
	 * Sprites currently on screen, which ClearForegrounds and SetBlankForegrounds act on.
	 */
	private ArrayList<ImageView> foregroundLayerList = new ArrayList<ImageView>();
	/**
	 * Sprite views still attached to mainLayout; AddForegroundLayer trims it to
	 * SystemMode.MAX_SPRITES_ON_SCREEN entries.
	 */
	private ArrayList<ImageView> foregroundHistory = new ArrayList<ImageView>();
	
	/**
	 * In single-line mode, holds the pieces of a long line not yet shown; SetMoreText takes them
	 * one by one.
	 */
	private Queue<String> currentTextBuffer = new LinkedList<String>();

	private ArrayList<Button> buttonList = new ArrayList<Button>();
	/**
	 * Name of the last background that loaded; setting the same name again only clears sprites.
	 */
	private String previousBGName = "";

	/**
	 * Wall-clock seconds at construction, used by GetTimePlayedInSeconds.
	 */
	private long startTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
	public GameActivity gameActivity;
	public int totalPlayTime;
	public RelativeLayout mainLayout;

	/**
	 * Video position in milliseconds saved by RecordVideoTime and restored in onResume.
	 */
	private int videoTime;

	public Game(TextView text_View, ImageView background_Image_View,
			ImageView background_Image_View_Copy,
			ScrollView choice_Buttons, LinearLayout buttonLinearLayout,
			ImageView foreground_Image_View, RelativeLayout mainLayout, VideoView videoView, GameActivity gameActivity) {

		this.text_View = text_View;
		this.background_Image_View = background_Image_View;
		this.background_Image_View_Copy = background_Image_View_Copy;
		this.foreground_Image_View = foreground_Image_View;
		this.choice_Buttons = choice_Buttons;
		this.buttonLinearLayout = buttonLinearLayout;
		this.mainLayout = mainLayout;
		this.gameActivity = gameActivity;
		this.videoView = videoView;

		backgroundResolution = new int[] { 640, 480 };
		// Computed before ScaleLayouts, which sizes the choice area and text box from it.
		trueBackgroundWidth = HelperMethods
				.CalculateTrueBackgroundWidth(background_Image_View);
		HelperMethods.ScaleLayouts(background_Image_View, choice_Buttons,
				text_View, trueBackgroundWidth, gameActivity);

		// The interpreter and SystemMode must point at this Game before any script line runs,
		// because commands call back into it.
		ScriptInterpreter.SetScriptDirectory(SystemMode.ROOTFOLDER + "/script/");
		ScriptInterpreter.SetGame(this);
		SystemMode.GAME = this;
		
		SystemMode.SetAllPreferences();
		SystemMode.SetColorPreferences();
		SetInputListeners();
		// Globals and play time are loaded before the script can read or rewrite them.
		VariableStore.LoadGlobalVariables(SystemMode.ROOTFOLDER);

		// A missing or broken main.scr is only printed; the Game stays built with an empty screen.
		try {
			ScriptInterpreter.ReadScript("main.scr");
			ScriptInterpreter.ReadNextLine();

		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Failed to load main.scr : " + e.getMessage());
		}

	}
	
	public void onResume(){
		// Only seeks to the saved position, and only while a video is flagged as playing.
		if(SystemMode.PLAYING_VIDEO){
			videoView.seekTo(videoTime);
		}
	}
	
	/**
	 * Width and ratio go to zero, so sprites cannot be sized until a new background loads.
	 * previousBGName becomes null, so the next SetBackground loads whatever name it gets. The text
	 * history is kept.
	 */
	public void Reset() {
		background_Image_View.setImageBitmap(null);
		background_Image_View_Copy.setImageBitmap(null);
		previousBackgroundBitmap = null;
		previousBGName = null;
		trueBackgroundWidth = 0;
		scaleRatio = 0;

		currentTextBuffer.clear();
		for (int i = 0; i < buttonList.size(); i++) {
			buttonLinearLayout.removeView(buttonList.get(i));
		}
		buttonList.clear();

		for (ImageView v : foregroundLayerList) {
			v.setImageBitmap(null);
		}
		foregroundLayerList.clear();

		for (ImageView v : foregroundHistory) {
			v.setImageBitmap(null);
		}
		foregroundHistory.clear();

	}

	public void SetInputListeners() {
		background_Image_View
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The guard stops a tap from starting a second read while the interpreter
						// is still reading.
						if (!ScriptInterpreter.isReadingScript) {
							ScriptInterpreter.ReadNextLine();
						}
					}
				});

		background_Image_View.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
            public boolean onLongClick(View v) {				
				// Returning true consumes the long press, so the click listener does not also
				// advance a line.
				new Thread(new FastSkipper()).start();
				return true;
			}
		});

		background_Image_View.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Lifting the finger ends long skipping; returning false leaves the click and
				// long-click handling to run as usual.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					FastSkipper.SetLongSkip(false);
				}
				return false;
			}
		});
	}

	/*
	 * Sets the background image from ImageView
	 */
	public boolean SetBackground(String[] params) {
		// Im boolean om vi lyckades sätta ett nytt bg
		boolean result = false;
		// Returns true only when a new image was decoded.
		background_Image_View_Copy.setImageBitmap(previousBackgroundBitmap);

		String bgImageName = params[0];

		// Same name as the current background: nothing is reloaded or faded, only sprites are
		// cleared, and the result stays false.
		if (bgImageName.equals(previousBGName)) {
			ClearForegrounds();
		} else {
			
			// A non-numeric second parameter keeps 16; params needs at least two entries, since
			// only NumberFormatException is caught.
			int delayTime = 16; // Default
			
			try{
				delayTime = Integer.parseInt(params[1])	;
			}catch(NumberFormatException e){
				System.out.println("Failed to parse integer in Game.SetBackground() | " + e.getMessage());
			}
				
			// Lookup order is the exact name in the zip, then on disk, then the part before the
			// first dot in lowercase and uppercase, zip before disk, with the extension unchanged:
			// "Room.PNG" tries "room.PNG" and then "ROOM.PNG". A name with no dot throws once the
			// fallback is needed.
			Bitmap newBackgroundBitmap = DecodeZip
					.GetImageFromZip(bgImageName,
							DecodeZip.Folder.BACKGROUND);

			if (newBackgroundBitmap == null) {
				newBackgroundBitmap = BitmapFactory
						.decodeFile(SystemMode.ROOTFOLDER
								+ "/background/" + bgImageName);
			}

			if (newBackgroundBitmap == null) {
				String[] splitFile = bgImageName.split("\\.");
				// Try different capitalization
				String name = splitFile[0];
				String extension = "." + splitFile[1];

				newBackgroundBitmap = DecodeZip
						.GetImageFromZip(
								name.toLowerCase() + extension,
								DecodeZip.Folder.BACKGROUND);
				if (newBackgroundBitmap == null) {
					newBackgroundBitmap = DecodeZip
							.GetImageFromZip(
									name.toUpperCase() + extension,
									DecodeZip.Folder.BACKGROUND);
				}
				if (newBackgroundBitmap == null) {
					newBackgroundBitmap = BitmapFactory
							.decodeFile(SystemMode.ROOTFOLDER
									+ "/background/"
									+ name.toLowerCase() + extension);
				}
				if (newBackgroundBitmap == null) {
					newBackgroundBitmap = BitmapFactory
							.decodeFile(SystemMode.ROOTFOLDER
									+ "/background/"
									+ name.toUpperCase() + extension);
				}
			}

			if (newBackgroundBitmap != null) {
				result = true;
				backgroundResolution = new int[] { newBackgroundBitmap.getWidth(),
						newBackgroundBitmap.getHeight() };
				// Sprites loaded after this are scaled by this ratio in SetForeground.
				scaleRatio = (float) trueBackgroundWidth / backgroundResolution[0];

				if (newBackgroundBitmap != null){
					// Fade transition
					ScriptInterpreter.bgIsFading = true;
					background_Image_View.setAlpha(0f);
					background_Image_View.setImageBitmap(newBackgroundBitmap);
					BackgroundFader bgFader = new BackgroundFader(background_Image_View, delayTime, this);
					bgFader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					
				}
				else
					Log.d("Error", "Unable to find background "+ bgImageName);

				// Stored only on success, so a failed name can be retried on the next call.
				previousBackgroundBitmap = newBackgroundBitmap;
				previousBGName = bgImageName;
			}
		}
		return result;
	}

	public void SetBlankBackground() {
		// Once Reset has set the width to zero, the current image is left as it is.
		if (trueBackgroundWidth == 0) {
			// Do nothing
		} else {
			background_Image_View.setImageBitmap(null);
		}

	}

	/**
	 * Looks only in the zip with the exact name, with no disk or case fallback; a null result
	 * empties the view. It acts only after some background has loaded.
	 */
	public void SetPreviousBackground(String[] params) {
		if (previousBackgroundBitmap != null) {
			Bitmap newBackgroundBitmap = DecodeZip
					.GetImageFromZip(params[0],
							DecodeZip.Folder.BACKGROUND);
			background_Image_View.setImageBitmap(newBackgroundBitmap);
		}
	}

	/**
	 * Each call adds a new ImageView to mainLayout, so sprites stack. A missing image or a zero
	 * scaleRatio throws inside the try; the exception is logged and no sprite is added.
	 */
	public void SetForeground(String path, String xCoord, String yCoord) {
		ImageView foregroundLayer = new ImageView(gameActivity.getApplicationContext());
		// CENTER leaves the bitmap unscaled inside the view; its position comes only from the
		// padding set in PostFGFix.
		foregroundLayer.setScaleType(ImageView.ScaleType.CENTER);

		try {
			Bitmap fgBitmap = DecodeZip.GetImageFromZip(path,
					DecodeZip.Folder.FOREGROUND);
			if (fgBitmap == null) {
				fgBitmap = BitmapFactory
						.decodeFile(SystemMode.ROOTFOLDER
								+ "/foreground/" + path);
			}
			if (fgBitmap == null) {
				String[] splitFile = path.split("\\.");
				// Try different capitalization
				String name = splitFile[0];
				String extension = "." + splitFile[1];
				fgBitmap = DecodeZip.GetImageFromZip(name.toLowerCase()
						+ extension, DecodeZip.Folder.FOREGROUND);

				if (fgBitmap == null) {
					fgBitmap = DecodeZip.GetImageFromZip(name.toUpperCase()
							+ extension, DecodeZip.Folder.FOREGROUND);
				}
				if (fgBitmap == null) {
					fgBitmap = BitmapFactory
							.decodeFile(SystemMode.ROOTFOLDER
									+ "/foreground/" + name.toLowerCase()
									+ extension);
				}
				if (fgBitmap == null) {
					fgBitmap = BitmapFactory
							.decodeFile(SystemMode.ROOTFOLDER
									+ "/foreground/" + name.toUpperCase()
									+ extension);
				}
			}
			// With scaleRatio 1.5, a 200x400 sprite becomes 300x600.
			int w = Math.round(fgBitmap.getWidth() * scaleRatio);
			int h = Math.round(fgBitmap.getHeight() * scaleRatio);

			foregroundLayer.setImageBitmap(Bitmap.createScaledBitmap(
					fgBitmap, w, h, false));
			
			mainLayout.addView(foregroundLayer);	
			// The text box is raised after each sprite so dialogue stays on top.
			text_View.bringToFront();


			// May drop the oldest sprite when the on-screen limit is passed.
			AddForegroundLayer(foregroundLayer);

			PostFGFix(xCoord, yCoord, foregroundLayer, w, h);

		} catch (Exception e) {
			Log.d("FG not found", path + " "+ e.getLocalizedMessage());
		}

		// Done even on failure, so the choice backdrop view stays above the sprites.
		foreground_Image_View.bringToFront();

	}

	/**
	 * Positions a wrap-content sprite by its left and top padding, measured inside the letterboxed
	 * background.
	 */
	private void PostFGFix(String xCoord, String yCoord,
			ImageView fgLayer, int fgWidth, int fgHeight) {
		
		// The black side bars are made once and reused; they cover the parts of sprites that fall
		// outside the background.
		if (right_overlay == null || left_overlay == null) {
			left_overlay = CreateBlackImageOverlay(false);
			right_overlay = CreateBlackImageOverlay(true);
			mainLayout.addView(left_overlay);
			mainLayout.addView(right_overlay);
		}
		// Starts at the left edge of the drawn background: a 1920-wide view with a true width of
		// 1440 gives 240.
		int left_margins = (background_Image_View.getWidth() - trueBackgroundWidth) / 2;
		int top_margins = 0;

		float yScaleFactor;
		// A numeric coordinate is multiplied by a fixed factor that depends on the tablet resource
		// flag; x and y use the same factor. On a phone "10" adds 56 after int truncation.
		if(gameActivity.getResources().getBoolean(R.bool.isTablet)){
			yScaleFactor = 7.7906976F;
		}else{
			yScaleFactor = 5.604651F;
		}
		float xScaleFactor = yScaleFactor;

		// "l" keeps the left edge. "c", "lc" and "cr" center the sprite at 50%, 25% and 75% of the
		// width, and "r" aligns its right edge. With 240 + 1440 and a 300-wide sprite, "c" gives
		// 240 + 720 - 150 = 810. Any other value must parse as an integer, or SetForeground
		// catches the exception.
		if (!xCoord.equals("l")) {
			if (xCoord.equals("c")) {
				// Middle of screen
				left_margins += (trueBackgroundWidth * 0.5f)
						- (fgWidth * 0.5f);
			} else if (xCoord.equals("r")) {
				// move to the right
				left_margins += trueBackgroundWidth - fgWidth;

			} else if (xCoord.equals("lc")) {
				// move to the left center
				left_margins += (trueBackgroundWidth * 0.25f)
						- (fgWidth * 0.5f);

			} else if (xCoord.equals("cr")) {
				// move to the right center
				left_margins += (trueBackgroundWidth * 0.75f)
						- (fgWidth * 0.5f);

			} else {
				left_margins += Integer.parseInt(xCoord) * xScaleFactor;
			}
		}
		// "t" keeps the top, "m" centers and "b" aligns the bottom, measured against the full view
		// height with no vertical offset.
		if (!yCoord.equals("t")) {
			if (yCoord.equals("m")) {
				top_margins += (background_Image_View.getHeight() * 0.5f)
						- (fgHeight * 0.5f);
			} else if (yCoord.equals("b")) {
				top_margins += background_Image_View.getHeight() - fgHeight;
			} else {
				top_margins += Integer.parseInt(yCoord) * yScaleFactor;
			}
		}

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		fgLayer.setPadding(left_margins, top_margins, 0, 0);	
		fgLayer.setLayoutParams(params);
		
		// Bring black bars up front 
		left_overlay.bringToFront();
		// The bars are raised after every sprite so a new sprite never draws over them.
		right_overlay.bringToFront();
	}

	public void PlayVideo(String path){
		try {
			
			// A file on disk under /video/ is preferred; otherwise the zip's video file is used
			// through a file URI. Errors are only printed, and this method does not set
			// PLAYING_VIDEO.
			File pathFile = new File(SystemMode.ROOTFOLDER + "/video/" + path);

			if(!pathFile.exists()){
				Uri uriFile = Uri.fromFile(DecodeZip.GetVideoFromZip(path));
				videoView.setVideoURI(uriFile);
				PrepareVideo();
			}		
			else{
				videoView.setVideoPath(pathFile.getPath());
				PrepareVideo();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Playback starts only once the player is prepared; on completion the view hides, the flag and
	 * saved position reset, and the script advances.
	 */
	private void PrepareVideo(){
		videoView.setVisibility(View.VISIBLE);
		videoView.requestFocus();		
		
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// play the video
				videoView.start();
				videoView.bringToFront();
			}
		});
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
		 
			@Override
			public void onCompletion(MediaPlayer mp) {
				videoView.setVisibility(View.GONE);
				SystemMode.PLAYING_VIDEO = false;
				videoTime = 0;
				ScriptInterpreter.AdvanceInScript();
			}
		});		
	}
	
	/**
	 * Unlike natural completion, stopping does not advance the script or clear videoTime.
	 */
	public void StopVideo(){
		videoView.stopPlayback();
		videoView.setVisibility(View.GONE);
		SystemMode.PLAYING_VIDEO = false;
	}
	
	/**
	 * Each bar is as wide as one letterbox margin, (view width - true width) / 2. For 1920 and
	 * 1440, that is 240 wide, and the right bar is shifted by a left margin of 1680.
	 */
	private ImageView CreateBlackImageOverlay(boolean right) {
		ImageView foregroundLayer = new ImageView(gameActivity.getApplicationContext());
		foregroundLayer.setBackgroundColor(Color.BLACK);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				(background_Image_View.getWidth() - trueBackgroundWidth) / 2,
				RelativeLayout.LayoutParams.MATCH_PARENT);

		if (right) {
			// Shift to the right
			params.setMargins(
					background_Image_View.getWidth()
							- (background_Image_View.getWidth() - trueBackgroundWidth) / 2, 0, 0, 0);
		}
		foregroundLayer.setLayoutParams(params);
		return foregroundLayer;
	}
	
	/**
	 * Only clears the bitmaps; the views stay in the lists and in the layout.
	 */
	public void SetBlankForegrounds() {
		for (ImageView view : foregroundLayerList) {
			view.setImageBitmap(null);
		}

	}

	/**
	 * textParams[0] is the flag: null or "@" displays textParams[1], "!" adds an empty history
	 * line, and "#" or "~" clear the box. Any other flag changes nothing except leaving
	 * WAITING_FOR_TOUCH set.
	 */
	public void SetText(String[] textParams) {
		
		// Set first so every flag waits for a touch unless a branch below clears it.
		SystemMode.WAITING_FOR_TOUCH = true;
		
		String type = textParams[0];
		String text = textParams[1];
		/*
		 * Check textflags
		 */
		if (type == null || type.equals("@")) {
			if (SystemMode.SINGLE_LINE) {
				// The line is cut into pieces that fit the view; the first one is shown now and
				// the rest wait for SetMoreText.
				currentTextBuffer = HelperMethods.CutStrings(textParams[1], text_View);
				Texter t = new Texter(currentTextBuffer.poll(), text_View, type );
				t.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				// In multi-line mode, Texter also gets the text already in the box.
				Texter t = new Texter(text, text_View, type, text_View.getText().toString());
				t.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			}

		} // is Append
		else if (type.equals("!")) {				
				textBuffer.add("");
				Texter.emptyLineCreated = true;
		} // is Reset
		else if (type.equals("#")) {
			text_View.setText("");
			SystemMode.WAITING_FOR_TOUCH = false;
		}else if (type.equals("~")) {
			text_View.setText("");
			SystemMode.WAITING_FOR_TOUCH = false;
		}

		// MORE_TEXT is only set to true here; SetMoreText clears it when the queue runs out.
		if (currentTextBuffer.size() > 0 && currentTextBuffer.peek() != null) {
			SystemMode.MORE_TEXT = true;
			System.out.println("---------------------------------------------------------------------------------------");
		}
	}
	
	public void SetMoreText(){
		// poll gives null on an empty queue, so this should only be called while MORE_TEXT is
		// true.
		String text = currentTextBuffer.poll();
		Texter t = new Texter(text, text_View, null);
		t.executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR);
		
		if(currentTextBuffer.peek()!= null)
			SystemMode.MORE_TEXT = true;
		else
			SystemMode.MORE_TEXT = false;
		
	}
	
	public void ClearText(){
		text_View.setText("");
	}

	/**
	 * Buttons are appended to any already in the list, so RemoveChoices must run before the next
	 * set. Each listener gets its 1-based position.
	 */
	public void DisplayChoices(String[] choices) {

		choice_Buttons.setVisibility(View.VISIBLE);
	
		SystemMode.WAITING_FOR_CHOICE = true;
		
		// Arriving at a choice ends skip-to-choice mode and removes the sprite views in the
		// history.
		if(SystemMode.SKIPPING_TO_NEXT_CHOICE){
			SystemMode.SKIPPING_TO_NEXT_CHOICE = false;
			ClearForeGroundHistory();
		}

		for (int i = 0; i < choices.length; i++) {
			Button b = new Button(gameActivity.getApplicationContext());
			b.setText(choices[i]);
			b.setPadding(0, 20, 0, 20);
			

			float backgroundWidth = trueBackgroundWidth;
			
			
			// Buttons take 50% of the background width on tablets and 65% otherwise: 1440 on a
			// phone gives 936.
			int width = Math.round(backgroundWidth * (gameActivity.getResources().getBoolean(R.bool.isTablet) ? 0.5f : 0.65f));
			
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					width,
					LinearLayout.LayoutParams.WRAP_CONTENT);

			b.setLayoutParams(params);
			b.setGravity(Gravity.CENTER);
			b.setTransformationMethod(null);
			b.setBackgroundColor(SystemMode.CHOICE_COLOR);
			
			ChoiceButtonListener listener = new ChoiceButtonListener(i + 1, this);
			b.setOnClickListener(listener);
			b.setOnTouchListener(listener);
			
			buttonList.add(b);
			buttonLinearLayout.addView(b);
		}

		foreground_Image_View.setVisibility(View.VISIBLE);
		foreground_Image_View.bringToFront();
		choice_Buttons.bringToFront();
		choiceToggle = true;

	}

	public void ToggleChoices() {
		// Hiding makes the backdrop invisible and the buttons transparent and unclickable, so the
		// scene can be viewed; the flipped flag is then applied to each button.
		if (choiceToggle) {
			// Turn off visibility
			foreground_Image_View.setVisibility(View.INVISIBLE);
			// Also make the buttons transparent

			buttonLinearLayout.setAlpha(0);
			buttonLinearLayout.setClickable(false);
		} else {
			// Turn on visibility
			foreground_Image_View.setVisibility(View.VISIBLE);
			// Also make the buttons opaque
			buttonLinearLayout.setAlpha(1);
			buttonLinearLayout.setClickable(true);
		}

		choiceToggle = !choiceToggle;

		for (Button b : buttonList) {
			b.setClickable(choiceToggle);
		}
	}
	
	/**
	 * Recolors after a preference change, then raises the choices so the backdrop does not cover
	 * them.
	 */
	public void UpdateButtonColor(){
		for(Button b : buttonList){
			b.setBackgroundColor(SystemMode.CHOICE_COLOR);
		}
		BringChoicesToFront();
	}

	public void BringChoicesToFront() {
		choice_Buttons.bringToFront();
	}	
	
	/**
	 * Empties the buttons, stops waiting for a choice and starts waiting for a touch; advance
	 * reads the next line at once.
	 */
	public void RemoveChoices(boolean advance) {
		choiceToggle = true;
		foreground_Image_View.setVisibility(View.INVISIBLE);

		for (int i = 0; i < buttonList.size(); i++) {
			buttonLinearLayout
					.removeView(buttonList.get(i));
		}

		buttonList.clear();
		choice_Buttons.setVisibility(View.GONE);
		SystemMode.WAITING_FOR_CHOICE = false;
		SystemMode.WAITING_FOR_TOUCH = true;
		// if we pressed a choice we should advance, if not, we should not advance
		if(advance)
			ScriptInterpreter.ReadNextLine();
	}

	public void ClearForegrounds() {
		for (int i = 0; i < foregroundLayerList.size(); i++) {
			// A ForegroundRemover is built for each current sprite; the history views are then
			// removed from the layout at once.
			new ForegroundRemover(foregroundLayerList.get(i), this);
		}
		foregroundLayerList.clear();
		ClearForeGroundHistory();
	}

	public void AddForegroundLayer(ImageView view) {
		foregroundLayerList.add(view);
		foregroundHistory.add(view);
		// When the limit is passed, the oldest entry of each list is blanked and dropped; with a
		// limit of 5, the sixth sprite evicts the first.
		if (foregroundHistory.size() > SystemMode.MAX_SPRITES_ON_SCREEN) {
			mainLayout
					.removeView(foregroundHistory.get(0));
			foregroundHistory.get(0).setImageBitmap(null);
			foregroundHistory.remove(0);
			foregroundLayerList.get(0).setImageBitmap(null);
			foregroundLayerList.remove(0);
		}
	}

	/**
	 * Detaches and blanks the history views but leaves foregroundLayerList as it is.
	 */
	public void ClearForeGroundHistory() {
		for (ImageView v : foregroundHistory) {
			mainLayout.removeView(v);
			v.setImageBitmap(null);
		}
		foregroundHistory.clear();
	}
	
	public void SetTextBoxColor() {
		text_View.setBackgroundColor(SystemMode.TEXTBOX_COLOR);
	}

	public void SetTextBoxSingleLine(boolean b) {
		text_View.setSingleLine(b);
		// Ellipsizing at the end is applied whether single-line is turned on or off.
		text_View.setEllipsize(TextUtils.TruncateAt.END);
	}
	
	public void SetTextBoxSize(int size){
		text_View.setTextSize(size);
	}

	public void SetTextColor(int c) {
		text_View.setTextColor(c);
	}

	public void screenShot() {
		// Draws the whole layout into an ARGB bitmap, crops the centered strip as wide as the
		// background, and scales it unfiltered to 320x240. For 1920 and 1440, the crop starts at x
		// 240. The layout must have a nonzero size.
		Bitmap bitmap = Bitmap
				.createBitmap(
						mainLayout.getWidth(),
						mainLayout.getHeight(),
						Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		mainLayout.draw(canvas);

		// Crop the bitmap and shrink to preferred size
		int x = (int) ((bitmap.getWidth() - trueBackgroundWidth) * 0.5f);
		Bitmap correctedBitmap = Bitmap.createBitmap(bitmap, x, 0, trueBackgroundWidth, bitmap.getHeight());
		Bitmap scaled = Bitmap.createScaledBitmap(correctedBitmap, 320, 240, false);
		// Cleanup
		bitmap.recycle();
		correctedBitmap.recycle();
		SCREENSHOT = scaled;
	}
	
	public ArrayList<String> GetTextHistory(){
		// We want max 750 elements to preserve some memory	
		if( textBuffer.size() > 750){
			// Get new sub-arraylist with the last 750 elements
			ArrayList<String> shortenBuffer = new ArrayList<String>(textBuffer.subList(textBuffer.size()-750, textBuffer.size()));
			return shortenBuffer;
		}else		
			return textBuffer;
	}
	
	public String GetTimePlayedInSeconds(){
		long end = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
		

		// Seconds since construction minus the activity's paused seconds, plus the earlier
		// totalPlayTime, with a trailing newline: start 1000, now 1600, paused 100 and earlier
		// 3000 give "3500\n".
		return Long.toString((end-startTime-gameActivity.totalPauseTime)+totalPlayTime)+"\n";
	}
	
	public void AddToTextBuffer(String s){
		textBuffer.add(s);
	}
	
	public void ClearTextBuffer(){
		textBuffer.clear();
	}

	
	public void RecordVideoTime(){
		// Saved so onResume can seek back to this position.
		videoTime = videoView.getCurrentPosition();
		System.out.println("VIDEO TIME "+videoTime);
	}
	

}
