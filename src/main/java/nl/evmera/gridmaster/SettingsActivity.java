/*
 * Lets the user review and change the app's preferences, and add, edit, download, check or delete
 * external game engines. onCreate copies MainActivity's shared Settings into a draft, fills every
 * slider, check box, spinner and text field from that draft, and wires listeners that keep related
 * controls consistent or ask for confirmation. settingsDone reads all controls back into the
 * draft, passes the draft to the shared Settings and saves; back behaves like done, while cancel
 * leaves prefs untouched by the controls. Engine installation runs as a chain: the add dialog
 * offers a web listing or a local file, DownloadEngineTask writes the file into the app's files
 * dir, verifyAndInstall checks a signature or hash and asks before installing anything unverified,
 * and InstallEngineTask installs in the background and rebuilds the engine spinner. The engine
 * dialog fields are shared state: they are null while the dialog is closed, which turns status
 * updates into no-ops and stops a running download.
 */
package nl.evmera.gridmaster;


import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.board.EngineInstaller;
import app.board.FileUtils;
import app.board.FinishTimer;
import app.board.Game;
import app.board.Settings;
import app.board.Ruleset;
import app.board.SeekBarValueListener;
import app.board.EngineEntry;
import app.board.TimeControl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles displaying and changing settings such as font size.
 */
public class SettingsActivity extends Activity  implements AdapterView.OnItemSelectedListener {
	/** we map spinner index to scale factors */
	public final float[] sizeSteps = { 4,2,1.5f,1,0.75f,0.5f,0.25f }; 

	/**
	 * The Settings object owned by MainActivity; written through copy in settingsDone, reset in
	 * setDefaults, and directly in onCreate and selectEngineFromLocalFilesButtonPressed.
	 */
	public Settings prefs;
	/**
	 * Working copy that all controls and listeners edit; it is dropped on cancel and handed to
	 * prefs by settingsDone.
	 */
	public Settings draftPrefs;

	/**
	 * Slider helpers whose value field is read back in settingsDone; each is built in onCreate
	 * from its text view, seek bar, initial value and the bounds of its range.
	 */
	public SeekBarValueListener fontSizeSlider;
	public SeekBarValueListener buttonHeightSlider;
	public SeekBarValueListener replaySpeedSlider;
	public SeekBarValueListener brightnessSlider;
	public SeekBarValueListener contrastSlider;

	public CheckBox twoClickCheckBox;
	public CheckBox snapToGridCheckBox;
	public CheckBox invColorCheckBox;
	public CheckBox oneColorCheckBox;
	public CheckBox boldCheckBox;
	public CheckBox italicCheckBox;
	public CheckBox adjustBrightnessAndContrastCheckBox;
	public CheckBox fixedAspectRatioCheckBox;
	public CheckBox reverseCheckBox;
	public CheckBox capSpeedCheckBox;
	public CheckBox hideCoordinatesCheckBox;
	public CheckBox hideResignButtonCheckBox;
	public CheckBox buttonsAboveBarCheckBox;
	public CheckBox openFilesLockedCheckBox;
	public CheckBox highlightLinesCheckBox;
	public CheckBox highlightCoordinatesCheckBox;
	public CheckBox autoReplyCheckBox;
	public CheckBox autoContinueCheckBox;
	public CheckBox enableSearchCheckBox;
	public CheckBox showLastMoveCheckBox;
	public CheckBox showNextMoveCheckBox;
	public CheckBox purgeIllegalCheckBox;
	public CheckBox gtpIoCheckBox;
	public CheckBox gtpErCheckBox;
	public CheckBox debugTabCheckBox;
	public CheckBox adsCheckBox;
	public CheckBox sgfAxisCheckBox;
	public CheckBox tipsCheckBox;
	public CheckBox keepOnCheckBox;
	public CheckBox fullScreenCheckBox;
	public CheckBox clockBeepsCheckBox;
	public CheckBox replaySoundCheckBox;

	/**
	 * Spinners whose selected position is stored as the setting itself, except line and hoshi size
	 * (mapped through sizeSteps), aspect ratio (exponential mapping) and locale (mapped through
	 * the locale string array).
	 */
	public MySpinner treeSpinner;
	public MySpinner engineSpinner;
	public MySpinner soundSpinner;
	public MySpinner volumeSpinner;
	public MySpinner pitchSpinner;
	public MySpinner graphicsSpinner;
	public MySpinner originSpinner;
	public MySpinner dyStonesSpinner;
	public MySpinner localeSpinner;
	public MySpinner fontSpinner;
	public MySpinner lineSizeSpinner;
	public MySpinner hoshiSizeSpinner;
	public MySpinner aspectRatioSpinner;
	public MySpinner orientationSpinner;
	public MySpinner timeoutSpinner;

	/** for entering directories and file names which may be long */
	public EditText sgfDirField;
	/** for entering file name of file containing sgf definitions */
	public EditText sgfDefsField;

	/** pop-up showing info and spinner for engine download */
	public AlertDialog engineDialog = null;
	
	/**
	 * Content view of the add-engine dialog; set to null when the dialog is cancelled or
	 * dismissed, which DownloadEngineTask checks after every block to abort.
	 */
	public View dialogView = null;
	/**
	 * Target file in the app's files dir for the current download, set by downloadEngine and
	 * captured by DownloadEngineTask when it starts.
	 */
	public File downloadFile;
	
	/** file name without path of file to be downloaded */
	public String downloadFileName = null;
	/**
	 * Existing copy of a previously downloaded engine; while set, the local-file button installs
	 * it instead of opening the picker.
	 */
	public Uri localFileUri = null;
	/**
	 * URL remembered when the target file already exists; a press on the download button then
	 * downloads it again over that file.
	 */
	public Uri pendingDownloadUri = null;
	/**
	 * Unverified file waiting for the user's answer in verifyAndInstall; cleared when a verified
	 * file installs at once.
	 */
	public Uri pendingInstallUri = null;
	/**
	 * Progress bar of the engine dialog, non-null only after a download has started; setDialogText
	 * and appendDialogText hide it again.
	 */
	public ProgressBar downloadProgress = null;
	
	/**
	 * Builds the draft and fills every control from it. If MainActivity has no settings yet, the
	 * activity finishes before touching any control. A current game with a known time control or
	 * ruleset overrides both prefs and the draft, so these two values reach the shared settings
	 * even if the user later cancels.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.activity_settings);

		// instance is reached through the class, so this is the same Settings object the main
		// screen reads.
		prefs = MainActivity.instance.settings;

		if( prefs==null ) {
			finish();
			return;
		}
		draftPrefs = new Settings(prefs);

		Game g = MainActivity.instance.currentGame;
		// UNKNOWN and NONE are skipped, so a game without a real time system keeps the stored one.
		if( g!=null && g.tc!=null && g.tc!=TimeControl.UNKNOWN && g.tc!=TimeControl.NONE  ) {
			prefs.timeSystem = g.tc;
			draftPrefs.timeSystem = g.tc;
		}
		if( g!=null && g.rules!=null && g.rules!=Ruleset.UNKNOWN ) {  
			prefs.ruleSet = g.rules;
			draftPrefs.ruleSet = g.rules;
		}
		fontSizeSlider = new SeekBarValueListener( (TextView) findViewById(R.id.textViewFontSizeVal), (SeekBar) findViewById(R.id.seekBarFontSize), draftPrefs.fontSize, 1,48, 47);
		// Button height is stored as a factor and shown in percent, so 1.25 appears as 125;
		// settingsDone multiplies by 0.01 to restore it.
		buttonHeightSlider = new SeekBarValueListener( (TextView) findViewById(R.id.textViewButHeightVal), (SeekBar) findViewById(R.id.seekBarButHeight), Math.round(100*draftPrefs.buttonHeight), 90,300, 21);
		// The slider holds log2(64000/replayPause): 15.9658 is log2 of 64000 and 1.4427 is 1/ln 2.
		// A pause of 1000 gives 15.9658 - 9.9658 = 6, and settingsDone turns 6 back into 64000>>6
		// = 1000.
		replaySpeedSlider = new SeekBarValueListener( (TextView) findViewById(R.id.textViewReplaySpeedVal), (SeekBar) findViewById(R.id.seekBarReplaySpeed), 
				Math.round(15.9658f - Math.log(draftPrefs.replayPause)*1.4427f),	// exp scale for pause 
				0,12, 12);		

		// Brightness and contrast are whole numbers from 0 to 20; settingsDone rounds the slider
		// values back.
		brightnessSlider = new SeekBarValueListener( (TextView) findViewById(R.id.textViewBrightnessVal), (SeekBar) findViewById(R.id.seekBarBrightness), draftPrefs.brightness, 0,20, 20);
		contrastSlider = new SeekBarValueListener( (TextView) findViewById(R.id.textViewContrastVal), (SeekBar) findViewById(R.id.seekBarContrast), draftPrefs.contrast, 0,20, 20);

		boldCheckBox = ((CheckBox) findViewById(R.id.boldCheckBox));
		// fontType is a bit set where 1 is bold and 2 is italic, so 3 means both; settingsDone
		// rebuilds it the same way.
		boldCheckBox.setChecked((draftPrefs.fontType & 1)!=0);
		italicCheckBox = ((CheckBox) findViewById(R.id.italicCheckBox));
		italicCheckBox.setChecked((draftPrefs.fontType & 2)!=0);
		fontSpinner = ((MySpinner) findViewById(R.id.fontSpinner));
		fontSpinner.setSelection(draftPrefs.font);
		
		orientationSpinner = ((MySpinner) findViewById(R.id.orientationSpinner));
		// screenOrient packs the spinner position in its two low bits and the reverse flag as 4,
		// so 6 means position 2 reversed.
		orientationSpinner.setSelection(draftPrefs.screenOrient & 3);
		// A selection shows the restart notice; pressing OK there removes this listener, so the
		// notice appears once per visit.
		orientationSpinner.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {	
				showOrientationRestartNotice();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {	
				
			}
		});
		reverseCheckBox = ((CheckBox) findViewById(R.id.reverseCheckBox));
		reverseCheckBox.setChecked( (draftPrefs.screenOrient & 4) == 4 );

		graphicsSpinner = ((MySpinner) findViewById(R.id.graphicsSpinner));
		graphicsSpinner.setSelection( draftPrefs.graphicsStyle );

		treeSpinner = ((MySpinner) findViewById(R.id.treeSpinner));
		treeSpinner.setSelection( draftPrefs.treeStyle );

		lineSizeSpinner = ((MySpinner) findViewById(R.id.lineSizeSpinner));
		// Line and hoshi sizes are floats, but the spinner only offers the sizeSteps values, so
		// the nearest one is selected.
		selectNearestSpinnerValue( lineSizeSpinner, draftPrefs.lineSize );
		hoshiSizeSpinner = ((MySpinner) findViewById(R.id.hoshiSizeSpinner));
		selectNearestSpinnerValue( hoshiSizeSpinner, draftPrefs.hoshiSize );
		
		// aspect ratio = exp( (pos-4) * -0.03385 )
		aspectRatioSpinner = ((MySpinner) findViewById(R.id.aspectRatioSpinner));
		// Inverse of the mapping in settingsDone: position = ln|ratio| / -0.03385 + 4. A ratio of
		// 1 gives position 4, and exp(0.0677) ≈ 1.070 gives position 2. The absolute value is
		// taken because a negative ratio marks a fixed one.
		aspectRatioSpinner.setSelection( (int) Math.round(Math.log(Math.abs( draftPrefs.aspectRatio ))/-0.03385f + 4.) ); 
		fixedAspectRatioCheckBox = ((CheckBox) findViewById(R.id.fixedAspectRatioCheckBox));
		fixedAspectRatioCheckBox.setChecked( draftPrefs.aspectRatio<0. );

		// Computer player and axis origin are written into the draft by onItemSelected as soon as
		// they change, not in settingsDone.
		MySpinner cpSpinner = ((MySpinner) findViewById(R.id.cpSpinner));
		cpSpinner.setSelection( draftPrefs.computerPlayer);
		cpSpinner.setOnItemSelectedListener(this);

		dyStonesSpinner = ((MySpinner) findViewById(R.id.dySpinner));
		// dragOffset is rounded to a spinner position, and settingsDone stores the position back,
		// so a fractional offset becomes whole after saving.
		dyStonesSpinner.setSelection( Math.round(draftPrefs.dragOffset) );

		originSpinner =  ((MySpinner) findViewById(R.id.originSpinner));
		originSpinner.setSelection( Math.round(draftPrefs.axisOrigin) );
		originSpinner.setOnItemSelectedListener(this);

		soundSpinner =  ((MySpinner) findViewById(R.id.soundSpinner));
		soundSpinner.setSelection( draftPrefs.soundId);

		volumeSpinner = ((MySpinner) findViewById(R.id.volSpinner));
		volumeSpinner.setSelection( draftPrefs.soundVolume);

		pitchSpinner =  ((MySpinner) findViewById(R.id.pitchSpinner));
		pitchSpinner.setSelection( draftPrefs.soundPitch );

		clockBeepsCheckBox = ((CheckBox) findViewById(R.id.clockBeepsCheckBox));
		clockBeepsCheckBox.setChecked( draftPrefs.clockBeeps);
		
		replaySoundCheckBox = ((CheckBox) findViewById(R.id.replaySoundCheckBox));
		replaySoundCheckBox.setChecked( draftPrefs.replaySound);
				
		localeSpinner = (MySpinner) findViewById(R.id.localeSpinner);
		String currentLocaleString = draftPrefs.locale;
		String[] localeStrings = getResources().getStringArray(R.array.localeArray);
		// Position 0 stands for no explicit locale; the search starts at 1, so a null or unmatched
		// locale keeps position 0.
		int defaultPos = 0;
		if( currentLocaleString!=null ) {
			for( int i = 1; i<localeStrings.length; i++ ) {
				if( currentLocaleString.equals(localeStrings[i]) ) {
					defaultPos = i;
					break;
				}
			}
		}
		localeSpinner.setSelection(defaultPos);
		localeSpinner.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {	
				showLocaleRestartNotice();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {	
				
			}
		});

		// Creates engineSpinner and its items, which settingsDone and the engine edit and delete
		// buttons read.
		refreshEngineSpinner();
		
		timeoutSpinner = ((MySpinner) findViewById(R.id.timeoutSpinner));
		timeoutSpinner.setSelection( draftPrefs.timeoutOption );

		snapToGridCheckBox = ((CheckBox) findViewById(R.id.snapToGridCheckBox));
		snapToGridCheckBox.setChecked( draftPrefs.snapToGrid );

		adjustBrightnessAndContrastCheckBox = ((CheckBox) findViewById(R.id.adjustBrightnessAndContrastCheckBox));
		adjustBrightnessAndContrastCheckBox.setChecked( draftPrefs.adjustBrightnessAndContrast );

		// Rows shown only while brightness and contrast adjustment is on; the click listener below
		// captures this same array.
		final View[] rows = {
			findViewById(R.id.BrightnessTableRow),
			findViewById(R.id.ContrastTableRow),
			findViewById(R.id.LineSizeTableRow),
			findViewById(R.id.HoshiSizeTableRow),
			findViewById(R.id.AspectRatioTableRow),
		};
		// Only the visible case is set here; when the option is off the rows keep whatever
		// visibility the layout gives them.
		if( draftPrefs.adjustBrightnessAndContrast ) {
			for( View row : rows ) {
				row.setVisibility(View.VISIBLE);
			}
		}
		adjustBrightnessAndContrastCheckBox.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View view) {
			    boolean checked = ((CheckBox) view).isChecked();
				int visArg = checked ? View.VISIBLE : View.GONE;
				for( View row : rows ) {
					row.setVisibility(visArg);
				}
		    }
		});

		
		twoClickCheckBox = ((CheckBox) findViewById(R.id.twoClickCheckBox));
		twoClickCheckBox.setChecked( draftPrefs.twoClick );
		
		// Checking two-click placement sets the offset spinner to 0. Unchecking restores the
		// draft's offset, or 5 when that offset is also 0.
		twoClickCheckBox.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View view) {
		    	CheckBox cb = (CheckBox) view;
		    	if( cb.isChecked() ) {
		    		dyStonesSpinner.setSelection(0);
		    	} else {
		    		int val = Math.round(draftPrefs.dragOffset);
		    		if( val==0 ) {
		    			val = 5;
		    		}
					dyStonesSpinner.setSelection(val);
		    	}
		    }
		});
	
		highlightLinesCheckBox = ((CheckBox) findViewById(R.id.highlightLinesCheckBox));
		highlightLinesCheckBox.setChecked( draftPrefs.highlightLines );

		highlightCoordinatesCheckBox = ((CheckBox) findViewById(R.id.highlightCoordinatesCheckBox));
		highlightCoordinatesCheckBox.setChecked( draftPrefs.highlightCoordinates );

		invColorCheckBox = ((CheckBox) findViewById(R.id.invColorCheckBox));
		invColorCheckBox.setChecked( draftPrefs.invertColors );
		
		// Only checking asks for confirmation; answering no in showInvColorWarning unchecks the
		// box again.
		invColorCheckBox.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View view) {
		    	CheckBox cb = (CheckBox) view;
		    	if( cb.isChecked() ) {
		    		showInvColorWarning();
		    	}
		    }
		});

		oneColorCheckBox = ((CheckBox) findViewById(R.id.oneColorCheckBox));
		oneColorCheckBox.setChecked( draftPrefs.oneColor );
		
		oneColorCheckBox.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View view) {
		    	CheckBox cb = (CheckBox) view;
		    	if( cb.isChecked() ) {
		    		showOneColorWarning();
		    	}
		    }
		});
		
		sgfAxisCheckBox = ((CheckBox) findViewById(R.id.sgfAxisCheckBox));
		sgfAxisCheckBox.setChecked( draftPrefs.sgfAxis );
		
		// Checking the SGF axis option moves the axis origin spinner to position 1 and asks for
		// confirmation; unchecking moves it back to 0.
		sgfAxisCheckBox.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View view) {
		    	CheckBox cb = (CheckBox) view;
		    	if( cb.isChecked() ) {
		    		originSpinner.setSelection(1);
		    		showSgfCoordinatesWarning();
		    	} else {
		    		originSpinner.setSelection(0);
		    	}
		    }
		});

		debugTabCheckBox = ((CheckBox) findViewById(R.id.debugTabCheckBox));
		debugTabCheckBox.setChecked( draftPrefs.showDebugTab );

		gtpIoCheckBox = ((CheckBox) findViewById(R.id.gtpIoCheckBox));
		gtpIoCheckBox.setChecked( draftPrefs.gtpIo );
		
		gtpErCheckBox = ((CheckBox) findViewById(R.id.gtpErCheckBox));
		gtpErCheckBox.setChecked( draftPrefs.gtpEr );
		
		// Turning on the debug tab also checks both GTP logging boxes; turning it off leaves them
		// as they are.
		debugTabCheckBox.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View view) {
		    	CheckBox cb = (CheckBox) view;
		    	if( cb.isChecked() ) {
		    		gtpIoCheckBox.setChecked( true ); // set as default
		    		gtpErCheckBox.setChecked( true ); // set as default
		    	}
		    }
		});

		capSpeedCheckBox = ((CheckBox) findViewById(R.id.capSpeedCheckBox));
		capSpeedCheckBox.setChecked( draftPrefs.capSpeed );

		autoReplyCheckBox = ((CheckBox) findViewById(R.id.autoReplyCheckBox));
		autoReplyCheckBox.setChecked( draftPrefs.autoReply );

		autoContinueCheckBox = ((CheckBox) findViewById(R.id.autoContinueCheckBox));
		autoContinueCheckBox.setChecked( draftPrefs.autoContinue );

		enableSearchCheckBox = ((CheckBox) findViewById(R.id.enableSearchCheckBox));
		enableSearchCheckBox.setChecked( draftPrefs.search );

		showLastMoveCheckBox = ((CheckBox) findViewById(R.id.showLastMoveCheckBox));
		showLastMoveCheckBox.setChecked( draftPrefs.showLastMove );

		showNextMoveCheckBox = ((CheckBox) findViewById(R.id.showNextMoveCheckBox));
		showNextMoveCheckBox.setChecked( draftPrefs.showNextMove );

		purgeIllegalCheckBox = ((CheckBox) findViewById(R.id.purgeIllegalCheckBox));
		purgeIllegalCheckBox.setChecked( draftPrefs.purgeIllegal );

		sgfDirField =	(EditText)findViewById(R.id.sgfDir);
		sgfDirField.setText( draftPrefs.sgfDir );

		sgfDefsField = (EditText)findViewById(R.id.sgfDefs);
		sgfDefsField.setText( draftPrefs.sgfDefs );
		
		// A touch ending on the scroll area takes focus from whichever SGF text field holds it and
		// hides the soft keyboard. Returning false leaves the event to the scroll view, so
		// scrolling still works.
		findViewById( R.id.ScrlView ).setOnTouchListener(
				new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						v.performClick();
						if( event.getAction()==MotionEvent.ACTION_UP ) { 
							EditText et=null;
							if( sgfDirField.hasFocus() ) {
								et=sgfDirField;
							} else if( sgfDefsField.hasFocus() ) {
								et=sgfDefsField;
							}
							if( et!=null ) {
								et.clearFocus();
								InputMethodManager imm = (InputMethodManager)
										getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
							}
						}
						return false;
					}
				}
		);
		adsCheckBox = ((CheckBox) findViewById(R.id.adsCheckBox));
		adsCheckBox.setVisibility(View.VISIBLE);
		adsCheckBox.setChecked( draftPrefs.showAds );

		tipsCheckBox = ((CheckBox) findViewById(R.id.tipsCheckBox));
		tipsCheckBox.setChecked( draftPrefs.showTips );

		keepOnCheckBox = ((CheckBox) findViewById(R.id.keepOnCheckBox));
		keepOnCheckBox.setChecked( draftPrefs.keepScreenOn );

		fullScreenCheckBox = ((CheckBox) findViewById(R.id.fullScreenCheckBox));
		fullScreenCheckBox.setChecked( draftPrefs.fullScreen );
				
		hideCoordinatesCheckBox = ((CheckBox) findViewById(R.id.hideCoordinatesCheckBox));
		// The box holds the negation of hideCoordinates: checked means not hidden, and
		// settingsDone negates it back.
		hideCoordinatesCheckBox.setChecked( !draftPrefs.hideCoordinates );

		hideResignButtonCheckBox = ((CheckBox) findViewById(R.id.hideResignButtonCheckBox));
		hideResignButtonCheckBox.setChecked( draftPrefs.hideResignButton );

		buttonsAboveBarCheckBox = ((CheckBox) findViewById(R.id.buttonsAboveBarCheckBox));
		buttonsAboveBarCheckBox.setChecked( draftPrefs.buttonsAboveBar );

		// Every click, checking or unchecking, shows the restart message.
		buttonsAboveBarCheckBox.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View view) {
		    	showRestartMessage();
		    }
		});

		openFilesLockedCheckBox = ((CheckBox) findViewById(R.id.openFilesLockedCheckBox));
		openFilesLockedCheckBox.setChecked( draftPrefs.openFilesLocked );

	}


	/** determines nearest spinner value for float value and sets it */
	public final void selectNearestSpinnerValue( MySpinner spinner, float value ) {
		// Picks the sizeSteps index with the smallest absolute deviation. For 1.2 the deviations
		// are 2.8, 0.8, 0.3, 0.2 and then growing, so index 3 (value 1) wins. Only a strictly
		// smaller deviation replaces the best, so a tie keeps the earlier index: 3 lies 1 from
		// both 4 and 2 and selects index 0.
		int pos = 0;
		float minDev = Float.POSITIVE_INFINITY;
		for( int i=0; i<sizeSteps.length; i++ ) {
			float dev = Math.abs(value-sizeSteps[i]);
			if( dev<minDev ) {
				minDev = dev;
				pos = i;
			}
		}
		spinner.setSelection(pos);
	}

	/** 
	 * read updates from UI, save them and close.
	 */
	public void settingsDone(View view) {
		// Copies every control into the draft, hands the draft to prefs, saves and closes with
		// RESULT_OK. Called by the done button and by onBackPressed with a null view.
		draftPrefs.fontSize = fontSizeSlider.value;
		draftPrefs.buttonHeight = buttonHeightSlider.value*0.01f;
		// Inverse of the log2 mapping in onCreate: slider 0 gives 64000, 6 gives 1000, and 12
		// gives 64000>>12 = 15, the shift dropping the fraction of 15.625.
		draftPrefs.replayPause  = 64000>>Math.round(replaySpeedSlider.value);
		draftPrefs.fontType=(boldCheckBox.isChecked()?1:0) 		
				|(italicCheckBox.isChecked()?2:0); 
		draftPrefs.font = fontSpinner.getSelectedItemPosition();
	
		// Rebuilds the packed orientation: position in the low bits plus 4 when reversed.
		draftPrefs.screenOrient = (orientationSpinner.getSelectedItemPosition()) + 
				(reverseCheckBox.isChecked() ? 4 : 0);
		draftPrefs.graphicsStyle = graphicsSpinner.getSelectedItemPosition();
		draftPrefs.adjustBrightnessAndContrast = adjustBrightnessAndContrastCheckBox.isChecked();

		draftPrefs.brightness = Math.round(brightnessSlider.value);
		draftPrefs.contrast = Math.round(contrastSlider.value);

		// The offset is the spinner position itself, 0 after two-click placement has reset it.
		draftPrefs.dragOffset = dyStonesSpinner.getSelectedItemPosition();	

		draftPrefs.treeStyle = treeSpinner.getSelectedItemPosition();	

		draftPrefs.soundId = soundSpinner.getSelectedItemPosition();
		draftPrefs.soundVolume = volumeSpinner.getSelectedItemPosition();
		draftPrefs.soundPitch = pitchSpinner.getSelectedItemPosition();
		draftPrefs.clockBeeps = clockBeepsCheckBox.isChecked();
		draftPrefs.replaySound = replaySoundCheckBox.isChecked();

		draftPrefs.snapToGrid = snapToGridCheckBox.isChecked();

		draftPrefs.twoClick = twoClickCheckBox.isChecked();

		draftPrefs.highlightLines = highlightLinesCheckBox.isChecked();
		draftPrefs.highlightCoordinates = highlightCoordinatesCheckBox.isChecked();

		draftPrefs.invertColors = invColorCheckBox.isChecked();
		draftPrefs.oneColor = oneColorCheckBox.isChecked();

		draftPrefs.showDebugTab = debugTabCheckBox.isChecked();

		draftPrefs.showLastMove = showLastMoveCheckBox.isChecked();
		draftPrefs.showNextMove = showNextMoveCheckBox.isChecked();
		draftPrefs.purgeIllegal = purgeIllegalCheckBox.isChecked();

		draftPrefs.gtpIo = gtpIoCheckBox.isChecked();
		draftPrefs.gtpEr = gtpErCheckBox.isChecked();
		draftPrefs.timeoutOption = timeoutSpinner.getSelectedItemPosition();

		draftPrefs.capSpeed = capSpeedCheckBox.isChecked();
		draftPrefs.autoReply = autoReplyCheckBox.isChecked();

		draftPrefs.autoContinue = autoContinueCheckBox.isChecked();
		draftPrefs.search = enableSearchCheckBox.isChecked();
		// currentEngine is the position in engineSpinner, whose items refreshEngineSpinner builds
		// from draftPrefs.engines in list order.
		draftPrefs.currentEngine= engineSpinner.getSelectedItemPosition(); 

		draftPrefs.showAds = adsCheckBox.isChecked();
		draftPrefs.showTips = tipsCheckBox.isChecked();
		draftPrefs.keepScreenOn = keepOnCheckBox.isChecked();
		draftPrefs.fullScreen = fullScreenCheckBox.isChecked();
		
		draftPrefs.sgfAxis = sgfAxisCheckBox.isChecked();
		
		// Negated back, matching the inverted check box filled in onCreate.
		draftPrefs.hideCoordinates = !hideCoordinatesCheckBox.isChecked();
		draftPrefs.hideResignButton = hideResignButtonCheckBox.isChecked();
		draftPrefs.buttonsAboveBar = buttonsAboveBarCheckBox.isChecked();
		draftPrefs.openFilesLocked = openFilesLockedCheckBox.isChecked();
		draftPrefs.sgfDir = sgfDirField.getText().toString();
		draftPrefs.sgfDefs = sgfDefsField.getText().toString();
		
		// The position indexes sizeSteps directly, so the stored size is always one of its seven
		// values.
		draftPrefs.lineSize = sizeSteps[lineSizeSpinner.getSelectedItemPosition()];
		draftPrefs.hoshiSize = sizeSteps[hoshiSizeSpinner.getSelectedItemPosition()];
		
		// aspect ratio = exp( (pos-4) * -0.03385 )
		draftPrefs.aspectRatio = (float)Math.exp( (aspectRatioSpinner.getSelectedItemPosition()-4)*-0.03385f);
		if( fixedAspectRatioCheckBox.isChecked() )
			draftPrefs.aspectRatio = -draftPrefs.aspectRatio; // a negative value marks a fixed aspect ratio
		
		int pos = localeSpinner.getSelectedItemPosition();
		String[] localeStrings = getResources().getStringArray(R.array.localeArray);
		// Position 0, or a position outside the array, stores null for no explicit locale.
		draftPrefs.locale = (pos>0 && pos<localeStrings.length) ? localeStrings[pos] : null;

		// copy must run before save, since save is called on prefs and the draft's values have to
		// be there first.
		prefs.copy(draftPrefs, prefs);
		prefs.save();

		Intent returnIntent = new Intent();
		setResult(RESULT_OK,returnIntent);
		finish();
	}

	/**  reset to default values */
	public void setDefaults(View view) {
		// Works on prefs rather than the draft, so values changed in the controls are dropped;
		// then saves and closes with RESULT_OK.
		prefs.reset();
		prefs.save();

		Intent returnIntent = new Intent();
		setResult(RESULT_OK, returnIntent);
		finish();
	}


	/** called when settings dialog was cancelled by user */
	public void settingsCancelled(View view) {
		// The controls' values are dropped and RESULT_CANCELED returned; the direct writes to
		// prefs made in onCreate and by the local-file button remain in that object.
		Intent returnIntent = new Intent();
		setResult(RESULT_CANCELED,returnIntent);
		finish();
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
	}	
	
	
    @Override 
    public void onStart() {
        super.onStart();
    }
	
	@Override
	public void onStop() { 
		super.onStop();

	}

	/**
	 * Applies the app's locale to this activity on every resume, before the framework's resume
	 * runs.
	 */
	@Override
	public void onResume() {
		MainActivity.applyLocale(this);
		
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		MainActivity.applyLocale(this);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Handles only the computer player and axis origin spinners, both registered in onCreate.
	 * Computer player position 3 also unchecks auto reply; other positions leave it alone.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		int viewId = parent.getId();
		if (viewId == R.id.cpSpinner) {
			draftPrefs.computerPlayer = pos;
			if (pos == 3) {
				autoReplyCheckBox.setChecked(false);
			}
		} else if (viewId == R.id.originSpinner) {
			draftPrefs.axisOrigin = pos;
		}

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	// MARK File picking code 
	
    public void selectEngineFromLocalFilesButtonPressed(View v) {
    	// Shows the prompt in the engine dialog, which does nothing when the dialog is closed, and
    	// asks for storage read permission before picking.
    	setDialogText(getResources().getString(R.string.selectLocalFile));
		app.files.util.FileUtils.requestReadStoragePermission(this); 

    	// copy the timeout setting to prefs
	   	prefs.timeoutOption = timeoutSpinner.getSelectedItemPosition();

    	// After downloadEngine found an existing copy, that copy is installed and no picker opens.
    	if( localFileUri!=null ) {
    		verifyAndInstall(localFileUri);
    		return;
    	}

		// Request code 101 routes the picked file to verifyAndInstall in onActivityResult.
		app.files.util.FileUtils.pickFiles(this, 101, null, new String[0]);
    }
    
	public void pickPressed(View v) {
		// Request code 102 puts the chosen folder's path into the SGF directory field; the field's
		// current text is passed as the starting point.
		app.files.util.FileUtils.pickFolder(this, 102, sgfDirField.getText().toString());
	}

    /** Called with the result of the file or folder picker. */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		// Handles only the two request codes started here. For 101 a successful pick goes to
		// verifyAndInstall. For 102 the folder URI's path fills the field; if the picker is
		// cancelled while the field is still empty, the external storage directory path is filled
		// in instead.
		String debugLine;
		if (requestCode == 101) {
	        if (resultCode == Activity.RESULT_OK ) { 
	            Uri uri = resultData.getData();
	    		verifyAndInstall( uri );
	        }
		} else if (requestCode == 102) {
			if( resultCode==RESULT_OK ) {			
				Uri uri = resultData.getData();
				debugLine = "Path="+uri.getPath();
		        sgfDirField.setText(uri.getPath());
			} else {
				try { 
					if( resultCode==RESULT_CANCELED && sgfDirField.getText().toString().length()==0 ) { // if was cancelled and not set yet, set to a good guess
						sgfDirField.setText(Environment.getExternalStorageDirectory().getPath());
					}			
				} catch( Exception e ) {		
					debugLine = "Exception:"+e.getMessage();
				}
			}
	    }
	}
	
	/** md5 hashes of engine executables that are accepted without signature */
	public static final String[] knownEngineHashes = { 
		"4d8a9a4deb5992731c933185078e25f5",
		"4cf29e59b0f64f9e36eeb5fe2ccf0eca",
		"852b72a0f3b6720dcd5f223311cbb9cc",
		"b4cefb8879d7670c3f3e1fa75f2c85c4",
		
		"f41074ea09e73a18ee7e0c560eb1ddfd",
		"9c753edbc39941ba4d2abf1f8c3fd364",
		"be5062a88463e77e5286c8a8c5538f34",
		"5ebebe6cccaf99c884eaec2ee4bb7951",
		"a2cd1c2ff937523972f932b1e104f4dc",
		"e479bd72f54994ce03875735480a237d",
		
		"5b3125563fa6c915924f97bd1559da47",
		"5d58e9f3e790d2ba6bb69bf0ac89e459",
		"a06742f352fcd8f6c2b541a5d19bbb1e",
		
		"fcc2092688c855a23735d9f2970692c9",
		"614cb19249f829c4ef99f37d99b9e6d0",
		
	};
	
	/**
	 * Decides whether a file installs without asking. A path ending in .signed is checked with
	 * verifySignature; any other file's MD5 is compared, ignoring case, with knownEngineHashes. A
	 * verified file installs at once; otherwise the URI waits in pendingInstallUri and a dialog
	 * asks, yes starting the install and no closing the engine dialog. A URI that cannot be turned
	 * into a path is never verified and always reaches the question.
	 */
	public final void verifyAndInstall(Uri uri) {
		Boolean verified = false;
		String fullPath;
		File f;
		appendDialogText("Checking signature");
		fullPath = FileUtils.getPathFromUri( getApplicationContext(), uri );
		String debugLine = "path="+fullPath;
		if( fullPath!=null ) {
			f = new File(fullPath);
			// An IOException during the signature check leaves verified false, so the file goes to
			// the question.
			if( f.getAbsolutePath().endsWith(".signed") ) {
				try {
					verified = app.files.util.FileUtils.verifySignature(f);
				} catch (IOException e) {
					debugLine = "Caught exception "+e.getMessage();
					e.printStackTrace();
				}
			} else {
				// if there is no signature, check md5
				String md5 = FileUtils.md5(f);
				debugLine = "md5="+md5;
				if( md5!=null ) {  		 
					// verified is overwritten on each round, so the break on a match is what keeps
					// it true.
					for( String h : knownEngineHashes ) {
						verified = md5.equalsIgnoreCase(h);
						if( verified )
							break;
					}
				}
			}
		}
		if( verified ) {
			pendingInstallUri = null; // install right away
			InstallEngineTask iet = new InstallEngineTask();
			iet.activity = this;
			iet.engineUri = uri;
			iet.execute();
		}
		else {
			pendingInstallUri = uri;
			new AlertDialog.Builder(this)
		    .setTitle(R.string.CautionEngineUnknown)
		    .setMessage("Integrity of '" + uri.getLastPathSegment()+"' could not be verified. Executable may be from an untrusted source! \n\nDo you want to continue install?" )
		    // Specifying a listener allows you to take an action before dismissing the dialog.
		    // The dialog is automatically dismissed when a dialog button is clicked.
		    .setPositiveButton(android.R.string.yes, 
		    		new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) { 
		        	// The URI is read from the field when the button is pressed, not from this
		        	// method's argument.
		        	if( pendingInstallUri!=null ) {
		        		InstallEngineTask iet = new InstallEngineTask();
		        		iet.activity = SettingsActivity.this;
		        		iet.engineUri = pendingInstallUri;
		        		iet.execute();
		        	}
		        }
		     })  
		    .setNegativeButton(android.R.string.no, 
		    		new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) { 
	        		dismissEngineDialog();
		        }
		    })
		    .show();
		}
	} 
    
    /** Next in chain of command: add engine, download engine, install engine */
    public void addEngineButtonPressed(View v) {
	   	// Clears the state of any earlier download so the new dialog starts fresh: no
	   	// existing-copy offer, no pending redownload, no progress bar.
	   	downloadFileName = null;
		localFileUri = null;
		pendingDownloadUri = null;
		downloadProgress = null;
		
	    LayoutInflater inflater = LayoutInflater.from(this);
	    try { 
	    	
			// The add_engine layout holds the web view, the status text, the progress bar and the
			// file and download buttons that the later steps show and hide.
			dialogView = inflater.inflate(R.layout.add_engine, null);
			engineDialog = new AlertDialog.Builder(this)
			.setInverseBackgroundForced(true)
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					engineDialog = null;
					dialogView = null;
				}})
			.setView(dialogView)
		    .show();
		}
		catch( Exception e ) {
			String debugLine = "Exception:"+e.getMessage();

			// If the dialog cannot be built, the user is told and the local-file path is taken
			// instead; with no dialog, its status text calls do nothing.
			Toast.makeText(this, R.string.WebViewFailed, Toast.LENGTH_LONG).show();
			selectEngineFromLocalFilesButtonPressed(null);
		}
	}

    /** downloads the engine into the app's files dir, or offers an existing copy */
	public final void downloadEngine(Uri uri) {
		// The file is named after the URL's last path segment, inside getFilesDir. If it exists
		// and no redownload is pending, the user is offered the existing file through localFileUri
		// or a fresh download through pendingDownloadUri; the second call, made with
		// pendingDownloadUri set, skips this offer and overwrites the file.
		downloadFileName = uri.getLastPathSegment();
		Context c = getApplicationContext();
		String engineDir = c.getFilesDir().toString();
		downloadFile = new File(engineDir, downloadFileName);
		if( downloadFile.exists() && this.pendingDownloadUri==null ) {
			((TextView) dialogView.findViewById(R.id.textDownloadStatus)).setText("File already exists at:\n"+downloadFile.toString());
			// offer use existing file
			dialogView.findViewById(R.id.fileButton).setVisibility(View.VISIBLE);

			// offer download anyway
			dialogView.findViewById(R.id.downloadButton).setVisibility(View.VISIBLE);
			localFileUri = Uri.fromFile(downloadFile);
			pendingDownloadUri = uri;
		} 
		else { // go
			try {
				// Creates the empty target first and makes it writable if needed; an IOException
				// here is shown in the dialog and no download starts.
				downloadFile.createNewFile(); // create the empty target file
				if( !downloadFile.canWrite() ) {
					FileUtils.setPermissions(downloadFile, true, true, true);
				}
			} catch (IOException e) {
				setDialogText( getResources().getString(R.string.downloadFailed)+"\nIOException:"+e.getMessage() );
				return;
			}
			DownloadEngineTask det = new DownloadEngineTask();
			det.execute(uri);
		}
	}


    public void downloadFromInternetButtonPressed(View v) {
		// Does nothing once the dialog has been closed.
		if( dialogView==null )
			return;

		// The download button also serves as the redownload choice offered by downloadEngine.
		if( pendingDownloadUri!=null ) {
			downloadEngine(pendingDownloadUri);
			return;
		}
		
		String url = "https://downloads.goapp.example/engines/";
		// The listing directory follows os.arch: an arm name containing v7 maps to armv7l, one
		// containing v8 to aarch64, other arm names to arm, any x86 name including x86_64 to i686,
		// and anything else, such as aarch64 itself, is used unchanged. With no os.arch the base
		// listing loads.
		String tail = System.getProperty("os.arch");
		if( tail!=null ) {
			if( tail.contains("arm") ) {
				if( tail.contains("v7")) {
					tail = "armv7l";
				}
				else if( tail.contains("v8"))
					tail = "aarch64";
				else
					tail = "arm";
			} else if(tail.contains("x86")){
				tail = "i686";
			}
			url += tail+"/";
		}
		dialogView.findViewById(R.id.downloadButton).setVisibility(View.GONE);
		WebView webView = (WebView)dialogView.findViewById(R.id.webView);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			// engine files are downloaded, other links are opened in the browser
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				String debugLine = "url="+url;

				// Links on the engine host whose first path segment is engines are sorted:
				// listings ending in /, queries, txt or html files and paths with fewer than three
				// segments load inside the web view, while something like engines/aarch64/name
				// becomes a download. Every other link, engine-host links outside engines
				// included, goes to an external viewer.
				if( "downloads.goapp.example".equals(Uri.parse(url).getHost()) && url.contains("engines") ) {
					Uri uri = Uri.parse(url);
					List<String> segs = uri.getPathSegments();
					if( segs.size()<1 || !segs.get(0).equals("engines") )
						;
					else if( url.endsWith("/") || url.contains("?") || url.endsWith("txt") || url.endsWith("html") || segs.size()<3 )
						return false;
					else {
						
						// The dialog switches to download mode: progress bar and status visible,
						// web view and file button hidden.
						downloadProgress = ((ProgressBar)dialogView.findViewById(R.id.downloadProgressIndicator));
						downloadProgress.setVisibility(View.VISIBLE);
						dialogView.findViewById(R.id.textDownloadStatus).setVisibility(View.VISIBLE);
						dialogView.findViewById(R.id.webView).setVisibility(View.GONE);
						dialogView.findViewById(R.id.fileButton).setVisibility(View.GONE);
						dialogView.invalidate();

						downloadEngine(uri);

						return true;
					}
				}
				// A failure to start the external viewer is only logged; returning true keeps the
				// web view on its current page either way.
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				}
				catch( Exception e ) {
					MainActivity.logDebugLine( e.getMessage() );
				}

				return true;
			}
			
		});
		webView.loadUrl(url);
		webView.setVisibility(View.VISIBLE);	
	}
	
	/**
	 * Replaces the status text and hides the progress bar, web view and both buttons, leaving only
	 * the message; does nothing while the dialog is closed.
	 */
	public final void setDialogText(String text) {
		String debugLine;
		debugLine = "setDialogText("+text+")";

		if( engineDialog!=null && dialogView!=null ){
			TextView tv = (TextView) dialogView.findViewById(R.id.textDownloadStatus);
			if( downloadProgress!=null ) {
				downloadProgress.setVisibility(View.GONE);
			}
			tv.setText( text );
			dialogView.findViewById(R.id.textDownloadStatus).setVisibility(View.VISIBLE);
			dialogView.findViewById(R.id.webView).setVisibility(View.GONE);
			dialogView.findViewById(R.id.fileButton).setVisibility(View.GONE);
			dialogView.findViewById(R.id.downloadButton).setVisibility(View.GONE);
		}
	}

	
	/**
	 * Like setDialogText but adds the text on a new line, so the check and install steps build a
	 * running log that InstallEngineTask later writes to the debug log.
	 */
	public final void appendDialogText(String text) {
		String debugLine;
		debugLine = "setDialogText("+text+")";
		if( engineDialog!=null && dialogView!=null ){
			if( downloadProgress!=null )
				downloadProgress.setVisibility(View.GONE);
			TextView tv = (TextView) dialogView.findViewById(R.id.textDownloadStatus);
			tv.append( "\n" + text );
			dialogView.findViewById(R.id.textDownloadStatus).setVisibility(View.VISIBLE);
			dialogView.findViewById(R.id.webView).setVisibility(View.GONE);
			dialogView.findViewById(R.id.fileButton).setVisibility(View.GONE);
			dialogView.findViewById(R.id.downloadButton).setVisibility(View.GONE);
		}
	}

	   
	/**
	 * Closes the dialog and clears every reference to it, which also stops a running download
	 * after its next block.
	 */
	public final void dismissEngineDialog() {
		if( engineDialog!=null ) {
			engineDialog.dismiss();
			engineDialog = null;
			dialogView = null;
			downloadProgress = null;
		}  
	}
	

	/**
     * Downloads an engine file and reports the resource id of the result message.
     */
    @SuppressLint("StaticFieldLeak")
    public class DownloadEngineTask extends  AsyncTask<Uri, Integer, Long> {
    	/**
    	 * The file being written, taken from downloadFile when the task starts; onPostExecute
    	 * installs or deletes this same file.
    	 */
    	public File f;
    	/**
    	 * Detail shown under the result message in onPostExecute; null when no exception was
    	 * caught.
    	 */
    	public String errorMessage  = null;
		/**
		 * Streams the URL into f in 16 KiB blocks and returns a string resource id as a Long:
		 * downloadFailed on any caught exception, downloadSuccesTryingToInstall on success, or
		 * null when fewer bytes arrived than announced. The output stream is always closed and the
		 * connection always disconnected.
		 */
		@Override
		public Long doInBackground(Uri... params) {
            URL url=null;
            long progress = 0, contentLength=0;

            String urlStr = params[0].toString();
    		f = downloadFile;
        	errorMessage = null;

            FileOutputStream fileout=null;
            InputStream is=null;
            HttpURLConnection urlConnection=null;

            try {
             	byte[] data = new byte[16384];
                int count;
                try { 
                	fileout = new FileOutputStream(f);
                	url = new URL( urlStr );
                	urlConnection = (HttpURLConnection) url.openConnection();
                	urlConnection.connect();
                    int response = urlConnection.getResponseCode(); 
                    // Only a 200 response is accepted; anything else becomes an IOException and so
                    // a downloadFailed result.
                    if( response != 200) {
                        throw new IOException("Connection failed. HTTP response code "+response);
                    }
                    // HttpURLConnection follows redirects and getURL reports the final address, so
                    // a redirect to another host aborts here.
                    if( !url.getHost().equals(urlConnection.getURL().getHost()) ) {
                    	throw new IOException("Host mismatch, url may have been redirected");
                    }
                    
                    contentLength = urlConnection.getContentLength();
                    is = urlConnection.getInputStream();
                    while ((count = is.read(data)) > 0 ) { 
                    	fileout.write(data, 0, count);
                    	progress += count;
                    	// dialogView becomes null when the dialog is cancelled or dismissed, so
                    	// checking it after every block stops the download.
                    	if( dialogView==null )
                    		throw new IOException("download cancelled");
                		// Without a length the percentage follows 200/(1+e^(-0.000003·bytes)) -
                		// 100, which starts at 0 and only approaches 100: about 50 after 366000
                		// bytes and about 90 after 1000000. With a length it is the plain
                		// percentage.
                		if( contentLength<=0 ) {
                			publishProgress((int) (200./(1+Math.exp(progress*-0.000003))-100.));
                		} else {
                			publishProgress((int) (progress * 100 / contentLength));
                		}
                    }
                }
                catch(MalformedURLException me) {
                    errorMessage = "MalformedURLException: "+me.getMessage();
                    return  new Long(R.string.downloadFailed);
                }
                catch(SocketTimeoutException e) {
                    errorMessage = "SocketTimeoutException";
                    return  new Long(R.string.downloadFailed);
                }
                catch(IOException e) {
                    errorMessage = "IOException: "+e.getMessage();
                    return  new Long(R.string.downloadFailed);
                }
                finally {
                    if (urlConnection != null)
                        urlConnection.disconnect();
               }
            }
            finally {
            	if( fileout!=null ) {
            		try {
            			fileout.close();
            		} catch( IOException e ) {}
            	}
            }

            // getContentLength is -1 when the length is unknown, so such a download counts as
            // complete; a known length that was not reached returns null.
            if( progress<contentLength ) {
            	return null;
            }
            else {
                return  new Long( R.string.downloadSuccesTryingToInstall);
            }
		}
		
        /**
         * Runs on the UI thread; the update is skipped when the progress bar is gone.
         */
        @Override
        public void onProgressUpdate(Integer... progress) {
        	String debugLine = "progress[0]="+progress[0];
        	if( downloadProgress!=null )
        		downloadProgress.setProgress(progress[0]);
        }
        
        /**
         * On success the file is passed to verifyAndInstall as a file URI. Otherwise the failure
         * message, plus any exception detail, is shown and the partial file is deleted, so a later
         * attempt is not offered it as an existing copy.
         */
        @Override
	    public void onPostExecute(Long result) {
			String debugLine = "onPostExecute("+result+")";

			if( result!=null && f!=null && result==R.string.downloadSuccesTryingToInstall ) {
	    		setDialogText(getResources().getString(R.string.downloadSuccesTryingToInstall) );
	    		verifyAndInstall(Uri.fromFile(f));
	    	} else {
		        String message = null;
	        	if( result!=null )
	        		message = getResources().getString(result.intValue());
	        	else
	        		message = getResources().getString(R.string.downloadFailedInexplicable);
	        	if( errorMessage!=null )
	        		message += "\n"+errorMessage;
	    		setDialogText(message);
	        	if( f!=null && f.exists() )
	        		f.delete();
	    	}
	    }
    }
    
   
	/**
	 * Installs the engine behind engineUri; activity and engineUri must be set before execute.
	 * onPreExecute adjusts the draft on the UI thread before the background install reads it, and
	 * onPostExecute reports the outcome and rebuilds the engine spinner.
	 */
	public class InstallEngineTask extends  AsyncTask {
		public Activity activity;
		public Uri engineUri;
		
		@Override
		public Object doInBackground(Object[] params) {
			// The installer receives the draft rather than prefs, and the dialog view for its
			// status output; its Boolean result arrives in onPostExecute.
			return 	EngineInstaller.installAndStart(activity, draftPrefs, engineUri, null, dialogView);
		}
	
	    @Override
    	public void onPostExecute(Object o) {
	    	// The result is unboxed here, so the installer must return a non-null Boolean.
	    	Boolean success = (Boolean)o;
	    	String debugLine = "onPostExecute("+success+")";

	    	if( success ) {
	    		String message = getResources().getString(R.string.EngineInstalledSuccessfully);
	    		Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
	    		appendDialogText(message);
	    		// With the dialog still open, a FinishTimer for this activity is started with 3000
	    		// and 3000; without it the dialog references are cleared.
	    		if( SettingsActivity.this.engineDialog != null ) {
	    			new FinishTimer(SettingsActivity.this, 3000,3000).start();
	    		}
	    		else {
	    			dismissEngineDialog();
	    		}
	    	}
	    	else {
	    		String message = getResources().getString(R.string.installFailed);
	    		Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
	    		appendDialogText(message);
	    	}
	    	// copy the dialog's status text to the debug log
			if( SettingsActivity.this.engineDialog!=null && SettingsActivity.this.dialogView!=null ) {
				TextView textDownloadStatus = ( TextView	) SettingsActivity.this.dialogView.findViewById(R.id.textDownloadStatus);    			
				debugLine = "-----\n"+textDownloadStatus.getText().toString()+"\n-----\n";	
				MainActivity.logDebug( debugLine );

			}
			// The spinner is rebuilt after success and failure alike, so it always matches
			// draftPrefs.engines.
			refreshEngineSpinner();
		}

		@Override
		public void onPreExecute() {
			// Runs on the UI thread before the install; each change sets both the draft and its
			// control, so settingsDone reads the same values back instead of overwriting them.
			String message = getResources().getString(R.string.InstallingEngine)+", "+getResources().getString(R.string.thisMayTakeAwhile);
    		appendDialogText(message);		
    		// enable gtp logging
    		debugTabCheckBox.setChecked( draftPrefs.showDebugTab = true );
    		gtpIoCheckBox.setChecked( draftPrefs.gtpIo = true );
    		gtpErCheckBox.setChecked( draftPrefs.gtpEr = true );
    		
    		// A timeout option below 1 is raised to 1; higher options are kept.
    		if( draftPrefs.timeoutOption<1) {
    			timeoutSpinner.setSelection( draftPrefs.timeoutOption=1 ); // enable a timeout if disabled		    			
    		}
    		// get standard chinese rules
    		draftPrefs.ruleSet = Ruleset.CHINESE;
    		draftPrefs.komi = 7.5f;
    		// default to 4 periods if none are set
    		TimeControl tc = draftPrefs.timeSystem;
    		// Only when flags is at least 8 and slot 2 has neither periods nor seconds are 4
    		// periods of 1 stone set; tc is the draft's own object, so the change lands in the
    		// draft.
    		if( tc.flags>=8 && tc.periods[2]<=0. && tc.seconds[2]<=0. ) {
    			tc.periods[2] = 4.f;
    			tc.stones[2] = 1;
    		}
		}

		@Override
		public void onProgressUpdate(Object[] values) {
			
		}
    }

	/**
	 * Shown when inversion is checked; yes keeps it, no unchecks the box.
	 */
	public final void showInvColorWarning() {
		new AlertDialog.Builder(this)
		.setMessage(R.string.invColorWarning)
		.setPositiveButton(android.R.string.yes, null)
		.setNegativeButton(android.R.string.no, 
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) { 
				invColorCheckBox.setChecked(false);
			}})
		.show();
	}

	/**
	 * Same confirmation as showInvColorWarning, for the one-color box.
	 */
	public final void showOneColorWarning() {
		new AlertDialog.Builder(this)
		.setMessage(R.string.oneColorWarning)
		.setPositiveButton(android.R.string.yes, null)
		.setNegativeButton(android.R.string.no, 
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) { 
				oneColorCheckBox.setChecked(false);
			}})
		.show();
	}



	/**
	 * OK removes the locale spinner's listener, so later selections during this visit no longer
	 * show the notice.
	 */
	public final void showLocaleRestartNotice() {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) { 
				localeSpinner.setOnItemSelectedEvenIfUnchangedListener(null);
			}};
		new AlertDialog.Builder(this)
		.setMessage(R.string.RestartMayBeNeeded)
		.setPositiveButton(android.R.string.ok, listener)
		.show();
	}


	/**
	 * Same as the locale notice, for the orientation spinner.
	 */
	public final void showOrientationRestartNotice() {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) { 
				orientationSpinner.setOnItemSelectedEvenIfUnchangedListener(null);
			}};
		new AlertDialog.Builder(this)
		.setMessage(R.string.RestartMayBeNeeded)
		.setPositiveButton(android.R.string.ok, listener)
		.show();
	}

	/**
	 * Plain notice with no side effect, shown on each click of the buttons-above-bar box.
	 */
	public final void showRestartMessage() {
		new AlertDialog.Builder(this)
		.setMessage(R.string.RestartMayBeNeeded)
		.setPositiveButton(android.R.string.ok, null)
		.show();
	}

	/**
	 * No undoes the SGF axis choice by unchecking the box and moving origin back to position 0;
	 * yes keeps both.
	 */
	public final void showSgfCoordinatesWarning() {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) { 
				sgfAxisCheckBox.setChecked(false);
				originSpinner.setSelection(0);
			}};
		new AlertDialog.Builder(this)
		.setMessage(R.string.sgfCoordinatesWarning)
		.setPositiveButton(android.R.string.yes, null)
		.setNegativeButton(android.R.string.no, listener)
		.show();
	}
	
	/**
	 * Edits the selected engine entry in a dialog; nothing happens with an empty list or a
	 * currentEngine past its end. The entry edited is the one at the spinner's position. Level
	 * fields are filled only when maxLevel exceeds minLevel. On OK a new EngineEntry replaces the
	 * old one in the draft, keeping its profile, and reaches prefs only through settingsDone.
	 */
	public void editEngineButtonPressed(View view) {
		if( draftPrefs.engines.size()==0 || draftPrefs.currentEngine>=draftPrefs.engines.size() ) {
			return;
		}
		
		LayoutInflater layoutinflater= LayoutInflater.from(this);
		View view1 = layoutinflater.inflate(R.layout.engine_info_edit, null);
		final EditText nameField 					= (EditText)view1.findViewById(R.id.engineEditNameField);
		final EditText versionField 				= (EditText)view1.findViewById(R.id.engineEditVersionField);
		final EditText fullPathField		 		= (EditText)view1.findViewById(R.id.engineEditFullPathField);
		final EditText workDirField		 				= (EditText)view1.findViewById(R.id.engineEditWorkDirField);
		final EditText argumentsField 		= (EditText)view1.findViewById(R.id.engineEditArgumentsField);
		final EditText gtpInitField   				= (EditText)view1.findViewById(R.id.engineEditGtpInitField);
		gtpInitField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE); // allow multiple lines
		final EditText lvlField 					= (EditText)view1.findViewById(R.id.editLvlField);
		final EditText minLvlField 					= (EditText)view1.findViewById(R.id.editMinLvlField);
		final EditText maxLvlField 					= (EditText)view1.findViewById(R.id.editMaxLvlField);
		
		final int engineNr = engineSpinner.getSelectedItemPosition();
		final EngineEntry engine = draftPrefs.engines.get(engineNr);

		nameField.setText(engine.name, TextView.BufferType.EDITABLE);
		versionField.setText(engine.version, TextView.BufferType.EDITABLE);
		fullPathField.setText(engine.path, TextView.BufferType.EDITABLE);
		workDirField.setText(engine.workDir, TextView.BufferType.EDITABLE);
		argumentsField.setText(engine.arguments, TextView.BufferType.EDITABLE);
		gtpInitField.setText(engine.gtpInit, TextView.BufferType.EDITABLE);
		if( engine.maxLevel>engine.minLevel ) { // only if a range was specified
			lvlField.setText(String.valueOf(engine.level));
			minLvlField.setText(String.valueOf(engine.minLevel));
			maxLvlField.setText(String.valueOf(engine.maxLevel));
		}

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.EngineSettings)
        .setInverseBackgroundForced(true)
        .setView(view1)
	    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int id) { 
	        	String minStr = minLvlField.getText().toString();
				String maxStr = maxLvlField.getText().toString();
				String lvlStr = lvlField.getText().toString();

	    		// Empty min or max fall back to the engine's values, and an empty level to min;
	    		// the level is then clamped, so min 1, max 10 and level 15 give 10. When min
	    		// exceeds max the second clamp wins and the level ends at max.
	    		int min = minStr.length()>0 ? Integer.valueOf(minStr) : engine.minLevel;
	    		int max = maxStr.length()>0 ? Integer.valueOf(maxStr) : engine.maxLevel;
	    		int cur = lvlStr.length()>0 ? Integer.valueOf(lvlStr) : min;

    			if( cur<min )
    				cur = min;
    			if( cur>max )
    				cur = max;
	        	EngineEntry updatedEngine  = new EngineEntry(
	        			nameField.getText().toString()				,  
	        			versionField.getText().toString()				,   
	        			fullPathField.getText().toString()				, // path 
	        			workDirField.getText().toString()				, // workDir 
	        			argumentsField.getText().toString()		, // arguments 
	        			gtpInitField.getText().toString()		, 												// gtpInit  
	        			min	, 
	        			max	,
	        			cur	,
	        			engine.profile);
	        	draftPrefs.engines.set(engineNr, updatedEngine);

	        }
	    })
	    .setNegativeButton(android.R.string.cancel, null);
        builder.show();
	}
	
	/**
	 * Asks before removing the selected engine from the draft and, where allowed, deleting its
	 * files. The executable may be deleted only when its path lies under the parent of the files
	 * dir or under the native library dir and does not contain stvlite; the work dir only under
	 * the same roots and when it is neither the files dir itself nor the native library dir.
	 * Either permission is withdrawn when another entry uses the same path or work dir.
	 */
	public void delEngineButtonPressed(View view) {
		if( draftPrefs.engines.size()==0 )
			return;
		
        final int engineNr = engineSpinner.getSelectedItemPosition();
        final EngineEntry entry = draftPrefs.engines.get(engineNr);
        String fullPath = entry.path;
        String parentPath = entry.workDir; 
        String internalRootStr = this.getApplicationContext().getFilesDir().toString();
		String debugLine;
		String engineParentPath = getApplicationContext().getFilesDir().getParent();
		String nativeLibraryDir = getApplicationContext().getApplicationInfo().nativeLibraryDir;

		boolean df = fullPath!=null && fullPath.length()>0 && engineParentPath!=null 
				&& ( fullPath.contains( engineParentPath ) || fullPath.contains( nativeLibraryDir ) )
				&& !fullPath.contains("stvlite");
		boolean dd = parentPath!=null && parentPath.length()>0 && engineParentPath!=null
				&& ( parentPath.contains( engineParentPath ) || parentPath.contains( nativeLibraryDir ) )
				&& !parentPath.equals( internalRootStr ) && !parentPath.equals( nativeLibraryDir );
		
		if( df||dd ) {
	        // A flag once cleared stays cleared: any other entry with the same path or dir
	        // switches it off for good.
	        for( int i=0; i<draftPrefs.engines.size(); i++ ) {
	        	if( i==engineNr )
	        		continue;
	        	df = df && !fullPath.equals(draftPrefs.engines.get(i).path );
	        	dd = dd && !parentPath.equals(draftPrefs.engines.get(i).workDir );
	        }
		}
		debugLine = "fullPath="+fullPath+" df="+df;
		
		// Only files inside the app's dirs that no other engine entry uses are deleted.
		final boolean dfRef = df;
		final boolean ddRef = dd;
        new AlertDialog.Builder(this)
        .setMessage(getResources().getString(R.string.AreYouSureDelete)+entry.name+" ?")
           .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
             @Override
             public void onClick(DialogInterface dialog, int which) {
 				// deletePath is tried first; only if the file still exists is the quoted rm
 				// command run through su, and a failure there is only logged.
 				if( dfRef ) {
					FileUtils.deletePath(fullPath);
					File f = new File(fullPath);
					 if( f.exists() ) {
						// quoted so that the shell treats the path as a single argument
						String debugLine = "rm '"+fullPath.replace("'", "'\\''")+"'";
						try {
							Process process = Runtime.getRuntime().exec(new String[]{ "su", "-c", debugLine});
							process.waitFor();
						} catch (Exception e) {
							MainActivity.logDebug( e.getMessage() );
						}
					 }
				 }

				 // and optionally dir
				 if( ddRef ) {
					FileUtils.deletePath(parentPath);
				 }
				 
				 // now remove from list
				 draftPrefs.engines.remove(engineNr);
				 
				 // engine numbers may have shifted down
				 if( draftPrefs.currentEngine>=engineNr )
					 draftPrefs.currentEngine--;
				 // With current 2 and entry 1 deleted, current becomes 1; deleting entry 0 while
				 // current is 0 leaves -1, and refreshEngineSpinner then skips setSelection.
				 refreshEngineSpinner();
             }
           })
           .setNegativeButton(android.R.string.no, null)
           .show();
	}
	
	/**
	 * Rebuilds the engine spinner from draftPrefs.engines as name (version) items in list order,
	 * so positions equal list indexes. The selection is set only when currentEngine is a valid
	 * index; otherwise the spinner keeps its default.
	 */
	public final void refreshEngineSpinner() {
		engineSpinner = (MySpinner) findViewById(R.id.engineSpinner);
		List<String> engineNames = new ArrayList<String>();
		for( EngineEntry entry : draftPrefs.engines  ) {
			engineNames.add(entry.name+" ("+entry.version+")");
		}
		ArrayAdapter<String> mSpinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, engineNames);
		mSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		engineSpinner.setAdapter(mSpinnerAdapter);
		if( draftPrefs.currentEngine>=0 && draftPrefs.currentEngine<draftPrefs.engines.size() )
			engineSpinner.setSelection(draftPrefs.currentEngine);
	}

	/**
	 * Back saves instead of cancelling, taking the same path as the done button.
	 */
	@Override
	public void onBackPressed() {
		settingsDone(null);
	}

	
}
