/*
 * Runs a full-screen piano of thirteen animated cat keys, plays a note for each key through a
 * SoundPool, and unlocks a record, playback and song-file feature after an in-app purchase.
 * onCreate shows a splash dialog for three seconds, wires the purchase and file-name buttons,
 * registers mTransactionHandler with BillingHelper and starts BillingService. Billing results
 * arrive as messages that switch the recorder on or off and store the flag in the activity's
 * private preferences. The static fields mContext, mPianoCatsView, mFileNameButton and
 * purchasedRecorder are shared with the nested dialog and view, so onCreate must have run before
 * either uses them. PianoCatsView builds its bitmaps and key layout when the surface width
 * changes, redraws about 30 times a second, maps touches to keys, records and replays timed notes,
 * and saves or loads them as binary files that FilenameDialog lists.
 */
package com.welrevio.pianocatsfree;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One click listener serves the file-name button and the purchase button; onClick tells them apart
 * by view id.
 */
public class PianoCatsFree extends Activity implements View.OnClickListener {

	private static final String TAG = "BillingService";
	/**
	 * Static so FilenameDialog, a static nested class, can call saveSong and loadSong through it;
	 * assigned in onCreate right after the layout is inflated.
	 */
	private static PianoCatsView mPianoCatsView;
	/**
	 * Static handle to the live activity, set in onCreate. setSurfaceSize reads resources through
	 * it, FilenameDialog lists and deletes files through it, and saveSong and loadSong open files
	 * through it, so all of these need onCreate to have run first.
	 */
	private static PianoCatsFree mContext; 
	private FilenameDialog mFileNameDialog;
	/**
	 * Its text is the current song name. FilenameDialog reads it as the default file name and
	 * rewrites it after a save, a load or the deletion of that file.
	 */
	private static Button mFileNameButton;
	/**
	 * Static so PianoCatsView can read it: doDraw shows the record and play icons only while it is
	 * true, and doTouchEvent ignores taps on those icons otherwise.
	 */
	private static boolean purchasedRecorder;
	private Button mPurchaseButton;

	Dialog mSplashDialog;
	
	/**
	 * Receives billing results from BillingHelper on the UI thread. Message 1 restores earlier
	 * transactions and reveals the purchase button, message 2 revokes the recorder, and any other
	 * code is read as a purchase update whose state is taken from BillingHelper.latestPurchase.
	 */
	public Handler mTransactionHandler = new Handler(){
		public void handleMessage(Message msg) {

			if ( msg.what == 1){

				// Restore earlier transactions
				BillingHelper.restoreTransactionInformation(BillingSecurity.generateNonce());

				// Show the purchase button
				mPurchaseButton.setVisibility(View.VISIBLE);
			} 

			// See if we've received a refund
			else if ( msg.what == 2 ) {
				refundedItem();
			} 

			// Otherwise check the state of the latest purchase
			else {

				// When the latest purchase is neither purchased nor refunded, nothing changes and
				// the recorder keeps its current state.
				if ( BillingHelper.latestPurchase.isPurchased() ){
					purchasedItem();
				} else if ( BillingHelper.latestPurchase.isRefunded() ){
					refundedItem();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The title feature must be requested before setContentView, so these window calls come
		// before the layout is set.
		super.onCreate(savedInstanceState);
		// turn off titlebar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// A 32-bit window format so the ARGB_8888 cat bitmaps keep their colour depth on screen.
		getWindow().setFormat(PixelFormat.RGBA_8888); 
		// make phone volume buttons modulate media (music) apps volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Inflating the layout constructs PianoCatsView through its (Context, AttributeSet)
		// constructor, which already loads the thirteen note sounds.
		setContentView(R.layout.piano_layout);

		// get pianocats graphic
		mPianoCatsView = (PianoCatsView) findViewById(R.id.pianoCatsView);	
	
		// setup and display splashscreen
		mSplashDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		// The splash uses its own full-screen dialog, so it covers the piano view until the
		// delayed runnable below dismisses it.
		mSplashDialog.setContentView(R.layout.splashscreen);
		// Not cancelable, so the back key cannot close the splash early; only the 3000 ms timer
		// does.
		mSplashDialog.setCancelable(false);
		mSplashDialog.show();

		// remove splashscreen after 3 secs.
		final Handler handler = new Handler();
		// The runnable nulls mSplashDialog after dismissing it, and also when dismiss throws, so
		// the dialog reference is always dropped once the timer fires.
		handler.postDelayed(new Runnable() {
		  @Override public void run() {
			  try {
		    if (mSplashDialog != null) { 
		        mSplashDialog.dismiss();
		        mSplashDialog = null;
		    }   
		} catch (Exception e) {
			mSplashDialog = null;
		}
		}
		}, 3000);
		
		// Set before the purchase and file-name buttons are wired, because their handlers and the
		// nested classes reach the activity through this static field.
		mContext = this;
		
		mPurchaseButton = (Button) findViewById(R.id.main_purchase_yes);
		// Purchase only applies to recorder feature
		mPurchaseButton.setOnClickListener(this);
		// The button stays hidden until billing sends message 1.
		mPurchaseButton.setVisibility(View.INVISIBLE);
		
		// Starts visible or hidden as the layout declares; turnOnRecorder and turnOffRecorder
		// change it later.
		mFileNameButton = (Button) findViewById(R.id.filename);
		mFileNameButton.setOnClickListener(this);
		
		// register with the BillingHelper for transaction completions
		BillingHelper.setCompletedHandler(mTransactionHandler);
		
		// start the billing service in the background
		startService(new Intent(mContext, BillingService.class));	
		
		
	}

	/**
	 * The file-name button opens a fresh FilenameDialog on each tap. The purchase button requests
	 * the recorder item when billing is supported and otherwise disables itself, so later taps do
	 * nothing.
	 */
	public void onClick(View origin) {

		switch (origin.getId()) {
		case R.id.filename:
			// Setting the content view on the dialog triggers its onContentChanged, which binds
			// the widgets and fills the file list, so setContentView must come before show.
			mFileNameDialog = new FilenameDialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			mFileNameDialog.setContentView(R.layout.file_layout);
			mFileNameDialog.setCancelable(true);
			mFileNameDialog.show();

			break;
		case R.id.main_purchase_yes:

			if ( BillingHelper.isBillingSupported() ){

				// This product id is the only item the activity requests; purchasedItem and
				// refundedItem are reached when mTransactionHandler gets the result.
				BillingHelper.requestPurchase(mContext, "com.welrevio.pianocatsfree.recorder");

			} else {
				Log.i(TAG, "Can't purchase on this device");
				mPurchaseButton.setEnabled(false);
			}
			break;
		default:
			Log.i(TAG, "default. ID: " + origin.getId());
		}
	}	
	/**
	 * commit writes the flag synchronously, so onStart sees it on the next start even if the
	 * process stops right after the purchase.
	 */
	private void purchasedItem(){
		
		// save state to preferences
		SharedPreferences settings = getPreferences(Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("purchasedRecorder", true);
		editor.commit();	
		turnOnRecorder();
	}

	/***************************************************************************
	 * TurnOnRecorder
	 *  does two things: 
	 * 		[1] turns off buy button
	 * 		[2] turns on recorder buttons
	 */
	
	private void turnOnRecorder () {
		// Updating the static flag first means the view's next draw and touch handling already
		// include the record and play controls.
		purchasedRecorder = true;
		mPurchaseButton.setVisibility(View.GONE);
		mFileNameButton.setVisibility(View.VISIBLE);
	}
	/**
	 * Mirrors purchasedItem: stores false, then hides the recorder controls and shows the purchase
	 * button again.
	 */
	private void refundedItem(){

		// revoke the recorder feature and save state to preferences
		SharedPreferences settings = getPreferences(Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("purchasedRecorder", false);
		editor.commit();	
		turnOffRecorder();
	}
	/**
	 * INVISIBLE rather than GONE, so the file-name button keeps its space in the layout while
	 * hidden.
	 */
	private void turnOffRecorder () {
		purchasedRecorder = false;
		mPurchaseButton.setVisibility(View.VISIBLE);
		mFileNameButton.setVisibility(View.INVISIBLE);
		
	}

	/**
	 * Reloads the purchase flag on every start. A missing key is written as false so later starts
	 * find it. Only the true case changes the UI; with false, the buttons keep the visibility they
	 * already have.
	 */
	@Override
	protected void onStart(){

		super.onStart();

		// Grab store and get the purchases
		purchasedRecorder = false;
		
		SharedPreferences settings = getPreferences(Activity.MODE_PRIVATE);
		if (settings.contains("purchasedRecorder"))
			purchasedRecorder = settings.getBoolean("purchasedRecorder", false);
		else {
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("purchasedRecorder", false);
			editor.commit();	
		}
		
		if (purchasedRecorder)
			turnOnRecorder();
	}	

    /**
     * doPause stops any recording, keeping the take as the stored tune, and stops playback before
     * the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
       super.onPause();
       mPianoCatsView.doPause();
    }

    @Override
    protected void onDestroy() {
       super.onDestroy();
       // Frees the view's loaded notes; a recreated activity's view loads its own.
       mPianoCatsView.soundPool.release();
    }

/**
 * Lets the user pick a file name and either save the current tune or load a stored one. It reaches
 * the activity only through the outer class's static fields, so it needs onCreate to have run.
 */
public static class FilenameDialog extends Dialog implements View.OnClickListener {
	Button mButtonOK;
	ListView mListView;
	EditText mEditTextFilename;
	ArrayAdapter<String> mAdapter;
	String[] mFileList;
	/**
	 * Name used for a load: it starts as the current song name and is replaced by a tapped row or
	 * by the list's selected item when OK is pressed.
	 */
	String mFilename;
	RadioGroup radioGroup;
	RadioButton radioLoadFile;
	RadioButton radioSaveFile;
	
	public FilenameDialog(Context context, int theme) {
		super(context, theme);
		
	}

	/**
	 * Called when the content view is set. It binds the widgets, defaults to save mode, seeds the
	 * name from the file-name button and lists every file in the app's private files directory.
	 */
	public void onContentChanged() {
		
		radioSaveFile = (RadioButton) findViewById(R.id.radioSaveFile);
		radioLoadFile = (RadioButton) findViewById(R.id.radioLoadFile);
		radioSaveFile.setChecked(true);	// default to radio SaveFile
		radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		mEditTextFilename = (EditText) findViewById(R.id.editFilename);
		mEditTextFilename.setText(mFileNameButton.getText());
		// Giving the name box focus switches to save mode, since typing a name means saving under
		// it.
		mEditTextFilename.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					radioGroup.check(R.id.radioSaveFile);
			}
			
		});
		
		// fill file name listview
		mFilename = mFileNameButton.getText().toString();
		
		// The single-choice row layout gives each file name a TextView row, which the item click
		// listener and the context-menu code cast targetView to.
		mAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_single_choice); 
		// With notify on, the remove after a delete refreshes the list straight away.
		mAdapter.setNotifyOnChange(true);
		mFileList = mContext.fileList();
		mListView = (ListView) findViewById(R.id.filename_spinner);

		mListView.setAdapter(mAdapter);
		// The activity registers the list for context menus, and the dialog then takes over as
		// listener, so a long press reaches this dialog's onCreateContextMenu.
		mContext.registerForContextMenu(mListView);
		mListView.setOnCreateContextMenuListener(this);
		// With no stored files there is nothing to load, so the load option and the list are
		// hidden and save mode is forced.
		if (mFileList.length == 0) {
			radioGroup.check(R.id.radioSaveFile);
			radioLoadFile.setVisibility(View.INVISIBLE);
			mListView.setVisibility(View.INVISIBLE);
		}
		else {
			
			for (int i=0; i < mFileList.length; i++)
				mAdapter.add(mFileList[i]);
			
		}
		
		
		// A tapped row's name goes into the edit box and switches to load mode. Moving focus to
		// the list lets a later tap on the edit box gain focus again and switch back to save.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				mFilename = ((TextView) v).getText().toString();
				mEditTextFilename.setText(mFilename);
				radioGroup.check(R.id.radioLoadFile);
				mListView.requestFocus();
			}
		});
		
		mButtonOK = (Button) findViewById(R.id.filename_button_ok);
		mButtonOK.setOnClickListener(this);
		Button mButtonCancel = (Button) findViewById(R.id.filename_button_cancel);
		mButtonCancel.setOnClickListener(this);

	}

	/**
	 * For a long press on the list, the header shows the file name and a single item with id 1 is
	 * added.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (v==mListView){
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			TextView tv = (TextView)info.targetView;
			menu.setHeaderTitle(tv.getText());
			menu.add(0, 1, 0, "Delete this song"); 
		}
	}
			
	/**
	 * Only the one delete item is ever added, so any selection is taken as a delete of the
	 * long-pressed row's file. It returns true to mark the selection handled.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		TextView tv = (TextView)info.targetView;
		String fileName = tv.getText().toString();
		boolean success = false;
		try {
			// deleteFile returns false when nothing was deleted; a thrown exception also leaves
			// success false, so the list stays as it was.
			success = PianoCatsFree.mContext.deleteFile(fileName);
		}
		catch (Exception e) {
			// deletion failed; leave the list unchanged
		}
		if (success) {
			mAdapter.remove(fileName);
			// Deleting the file currently named on the button resets the button to the default
			// name, so it never names a file that no longer exists.
			if (fileName.equals(mFileNameButton.getText().toString()))
				mFileNameButton.setText("Untitled Song");
			
		}
		return true;
	}
	
	/**
	 * OK saves or loads depending on the radio group; the dialog closes only on success, so a
	 * failed save or load leaves it open for another try.
	 */
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.filename_button_ok:
			// Radio selected
			RadioButton radioSaveFile = (RadioButton) findViewById(R.id.radioSaveFile);
			if (radioSaveFile.isChecked()) {
				// Save song
				boolean success = PianoCatsFree.mPianoCatsView.saveSong(mEditTextFilename.getText().toString());
				if (success) {
					mFileNameButton.setText(mEditTextFilename.getText().toString());
					FilenameDialog.this.dismiss();
				}
			}
			else { //Load song
				
				// When no row is selected, mFilename keeps the last tapped row or the name the
				// dialog opened with.
				int pos = mListView.getSelectedItemPosition();
				if (pos != AdapterView.INVALID_POSITION)
					mFilename = mAdapter.getItem(pos);
				boolean success = PianoCatsFree.mPianoCatsView.loadSong(mFilename);
				if (success) {
					mFileNameButton.setText(mFilename);
					FilenameDialog.this.dismiss();
				}
				
			}
			break;
		case R.id.filename_button_cancel:
			FilenameDialog.this.dismiss();
			break;
		}

	}
}

/**
 * Draws the cat keys on a SurfaceView and owns the sounds, touch mapping, recording and song
 * files. Layout and bitmaps are built in setSurfaceSize, drawing runs on a Handler timer started
 * by surfaceCreated, and touches go through doTouchEvent into playKey.
 */
public static class PianoCatsView extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Scale of the most recently decoded frame. After setSurfaceSize it holds the last frame's
	 * scale, which is reused for the play and record icons.
	 */
	private double mBitmapScale;
	public int mAdViewHeight;
	/**
	 * Width and height of the last scaled frame; setSurfaceSize uses mKeyWidth for key spacing and
	 * mKeyHeight for the vertical offset of the keys.
	 */
	private int mKeyWidth;
	private int mKeyHeight;
	/**
	 * Starting at 1 means any real surface width other than 1 differs, so the first setSurfaceSize
	 * call builds everything.
	 */
	private int mCanvasHeight = 1;
	private int mCanvasWidth = 1;	
	/**
	 * Set to 60 in setSurfaceSize; that many pixels are taken off the canvas height before keys
	 * are sized and placed vertically.
	 */
	private int adViewHeight;


	
	/* *** ANIMATION *** */
	private ArrayList<Bitmap> whiteCats1;
	private ArrayList<Bitmap> whiteCats2;
	private ArrayList<Bitmap> whiteCats3;
	private ArrayList<Bitmap> whiteCatsLickPaw;
	private ArrayList<Bitmap> whiteCatsFidgetBlink;
	private ArrayList<Bitmap> whiteCatsTiltHeadLeft;
	private ArrayList<Bitmap> blackCats1;
	private ArrayList<Bitmap> blackCats2;
	private ArrayList<Bitmap> blackCats3;
	private ArrayList<Bitmap> blackCatsFidgetBlink;
	private ArrayList<Bitmap> blackCatsTiltHeadRight;
	private ArrayList<Bitmap> blackCatsLookDownRight;
	private ArrayList<Bitmap> blackCatsLookDownLeft;
	/**
	 * Thirteen keys whose list index is also the note index passed to playSound and stored in
	 * recordings.
	 */
	private ArrayList<CatKey> catkeys;

	/**
	 * Gates the draw timer: when false, the next tick neither draws nor reschedules, ending the
	 * chain.
	 */
	boolean mRun = false;
	
    SurfaceHolder mSurfaceHolder;
  
  
    /**
     * Each frame array is decoded in order into the matching Bitmap list, so the array order is
     * the animation order.
     */
    private int[] whiteCats1Frames = new int[] {
            R.drawable.white_cat_1_0,
            R.drawable.white_cat_1_1,
            R.drawable.white_cat_1_2,
            R.drawable.white_cat_1_3,
            R.drawable.white_cat_1_4,
            R.drawable.white_cat_1_5,
            R.drawable.white_cat_1_6
          };
    private int[] whiteCats2Frames = new int[] {
            R.drawable.white_cat_2_1,
            R.drawable.white_cat_2_2,
            R.drawable.white_cat_2_3,
            R.drawable.white_cat_2_4,
            R.drawable.white_cat_2_5,
            R.drawable.white_cat_2_6

          };
    private int[] whiteCats3Frames = new int[] {
            R.drawable.white_cat_3_1,
            R.drawable.white_cat_3_2,
            R.drawable.white_cat_3_3,
            R.drawable.white_cat_3_4,
            R.drawable.white_cat_3_5,
            R.drawable.white_cat_3_6

          };
    private int[] whiteCatsLickPawFrames = new int[] {
            R.drawable.white_cat_lick_paw1,
            R.drawable.white_cat_lick_paw2,
            R.drawable.white_cat_lick_paw3,
            R.drawable.white_cat_lick_paw4,
            R.drawable.white_cat_lick_paw5,
            R.drawable.white_cat_lick_paw6
          };
    private int[] whiteCatsFidgetBlinkFrames = new int[] {
            R.drawable.white_cat_fidget_blink1,
            R.drawable.white_cat_fidget_blink2
           };
    private int[] whiteCatsTiltHeadLeftFrames = new int[] {
            R.drawable.white_cat_tilt_head_left_1,
            R.drawable.white_cat_tilt_head_left_2,
            R.drawable.white_cat_tilt_head_left_3,
            R.drawable.white_cat_tilt_head_left_4,
            R.drawable.white_cat_tilt_head_left_5,
            R.drawable.white_cat_tilt_head_left_6
          };
    private int[] blackCats1Frames = new int[] {
            R.drawable.black_cat_1_0,
            R.drawable.black_cat_1_1,
            R.drawable.black_cat_1_2,
            R.drawable.black_cat_1_3,
            R.drawable.black_cat_1_4,
            R.drawable.black_cat_1_5,
            R.drawable.black_cat_1_6
          };
    private int[] blackCats2Frames = new int[] {
            R.drawable.black_cat_2_1,
            R.drawable.black_cat_2_2,
            R.drawable.black_cat_2_3,
            R.drawable.black_cat_2_4,
            R.drawable.black_cat_2_5,
            R.drawable.black_cat_2_6
          };
    private int[] blackCats3Frames = new int[] {
            R.drawable.black_cat_3_1,
            R.drawable.black_cat_3_2,
            R.drawable.black_cat_3_3,
            R.drawable.black_cat_3_4,
            R.drawable.black_cat_3_5,
            R.drawable.black_cat_3_6
          };
    private int[] blackCatsFidgetBlinkFrames = new int[] {
            R.drawable.black_cat_fidget_blink_1,
            R.drawable.black_cat_fidget_blink_2
           };
    private int[] blackCatsTiltHeadRightFrames = new int[] {
            R.drawable.black_cat_tilt_head_right_1,
            R.drawable.black_cat_tilt_head_right_2,
            R.drawable.black_cat_tilt_head_right_3,
            R.drawable.black_cat_tilt_head_right_4,
            R.drawable.black_cat_tilt_head_right_5,
            R.drawable.black_cat_tilt_head_right_6
           };
           private int[] blackCatsLookDownRightFrames = new int[] {
            R.drawable.black_cat_look_down_right_1,
            R.drawable.black_cat_look_down_right_2,
            R.drawable.black_cat_look_down_right_3,
            R.drawable.black_cat_look_down_right_4,
            R.drawable.black_cat_look_down_right_5,
            R.drawable.black_cat_look_down_right_6
           };
           private int[] blackCatsLookDownLeftFrames = new int[] {
            R.drawable.black_cat_look_down_left_1,
            R.drawable.black_cat_look_down_left_2,
            R.drawable.black_cat_look_down_left_3,
            R.drawable.black_cat_look_down_left_4,
            R.drawable.black_cat_look_down_left_5,
            R.drawable.black_cat_look_down_left_6
           };
	/*** SOUNDS ***/
	private SoundPool soundPool;
	/**
	 * Maps key index 0 to 12 to the id SoundPool.load returned for that note.
	 */
	private HashMap<Integer, Integer> soundPoolMap;
	
	/*** RECORD/PLAY Features ***/
	private Bitmap bitmapRecordOff, bitmapRecordOn;
	private Bitmap bitmapPlayOff, bitmapPlayOn;
	/**
	 * Static so it survives while the same class is used, and doPause and the touch handler both
	 * read and clear it.
	 */
	private static boolean mFlagRecord;	// are we currently recording into storedTune
	static boolean mFlagPlay;			// are we currently playing storedTune
	/**
	 * Time of the previous recorded note, so each stored time is the gap since the prior note.
	 * Notes at 1000, 1300 and 1800 ms are stored as 0, 300 and 500.
	 */
	private long recordingStartTime;	// time of the previously recorded note
	/**
	 * Index in storedTune of the next note playBackNotes will play; reset to 0 when playback
	 * starts.
	 */
	int mPlaybackIndex;
	class StoredNote {
		public int storedIndex;
		public long storedTime;
		
	}
	private ArrayList<StoredNote> recordingInProgress = new ArrayList<StoredNote>();	// build the song as it is played
	/**
	 * Filled only when recording stops or a song loads; it is what playback plays and saveSong
	 * writes.
	 */
	ArrayList<StoredNote> storedTune = new ArrayList<StoredNote>();	// completed song
	
	/*** TOUCH ***/
	float previousX;
	public PianoCatsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		/*
		 * load sounds
		 */
		initSounds();

		// register our interest in hearing about changes to our surface
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		mSurfaceHolder = holder;
		setFocusable(true); // make sure we get key events
		// The splash image stays as background until surfaceCreated clears it and the timer starts
		// drawing.
		setBackgroundDrawable(getResources().getDrawable(R.drawable.pianocats_splashscreen));		
	}

	/**
	 * Up to four notes can sound at once. Sound i is loaded with priority 1 and stored under key
	 * i, so the array order fixes which note each key plays.
	 */
	private void initSounds() {
		
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
		soundPoolMap = new HashMap<Integer, Integer>();

		int[] sounds = new int[] {	R.raw.note_1, 
									R.raw.note_2, 
									R.raw.note_3, 
									R.raw.note_4, 
									R.raw.note_5, 
									R.raw.note_6, 
									R.raw.note_7, 
									R.raw.note_8, 
									R.raw.note_9, 
									R.raw.note_10, 
									R.raw.note_11, 
									R.raw.note_12, 
									R.raw.note_13
								};

		for (int i = 0; i < sounds.length; i++)
			soundPoolMap.put(i, soundPool.load(getContext(), sounds[i], 1));
	}

	/**
	 * Expects a key index from 0 to 12; any other value finds no entry in soundPoolMap and the
	 * unboxing throws.
	 */
	public void playSound(int sound) {
		// current music stream volume, used for both channels
		AudioManager mgr = (AudioManager) getContext()
				.getSystemService(Context.AUDIO_SERVICE);
		int streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);

		/**
		 * LoopCount -1 means loop forever, 0 means don't loop, also 1 means
		 * loop once
		 * 
		 * Rate is between 0.5 and 2.0, 1.0 means play at original speed, 0.5
		 * plays at 50%, 2.0 plays at 200% speed
		 * */
		soundPool.play(soundPoolMap.get(sound), streamVolume, streamVolume, 1, 0, 1.0f);
	}

	/**
	 * Window focus changes are ignored.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
	}

	public Bundle saveState(Bundle map) {
		synchronized (mSurfaceHolder) {
		}
		return map;
	}
	
    /**
     * Lets a caller stop or resume the draw timer; setting it true does not restart a timer chain
     * that has already ended.
     */
    public void setRunning(boolean b) {
        mRun = b;
    }

	/*
	 * Callback invoked when the Surface has been created and is ready to be
	 * used.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
        // Sizes the layout to the new surface, drops the splash background and starts a fresh draw
        // timer; each call starts its own timer chain.
        Rect frame = holder.getSurfaceFrame();
		setSurfaceSize(frame.width(), frame.height());
		setBackgroundDrawable(null);
        // start the drawing timer now that the surface exists
        mRun = true;
        startTimer();
	}

	/*
	 * Callback invoked when the Surface has been destroyed and must no longer
	 * be touched.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		// stop the drawing timer
		mRun = false;
	}


	/**
	 * Called on every size or format change, but setSurfaceSize rebuilds only when the width
	 * changed.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		setSurfaceSize(width, height);
	}
	
    /**
     * Rebuilds all bitmaps, keys and positions only when the width changes; a height change with
     * the same width keeps the old layout.
     */
    public void setSurfaceSize(int width, int height) {
        // synchronized to make sure these all change atomically
        synchronized (mSurfaceHolder) {
          if (width != mCanvasWidth) {

                mCanvasWidth = width;
                mCanvasHeight = height;
                adViewHeight = 60;
                Resources res = mContext.getResources();
                
                // The frame lists must be loaded before createCatKey, which stores references to
                // these lists in every key.
                whiteCats1 = new ArrayList<Bitmap>();
                loadAnimationFrames(whiteCats1Frames, whiteCats1, res); 
                whiteCats2 = new ArrayList<Bitmap>();
                loadAnimationFrames(whiteCats2Frames, whiteCats2, res); 
                whiteCats3 = new ArrayList<Bitmap>();
                loadAnimationFrames(whiteCats3Frames, whiteCats3, res); 
                whiteCatsLickPaw = new ArrayList<Bitmap>();
                loadAnimationFrames(whiteCatsLickPawFrames, whiteCatsLickPaw, res); 
                whiteCatsFidgetBlink = new ArrayList<Bitmap>();
                loadAnimationFrames(whiteCatsFidgetBlinkFrames, whiteCatsFidgetBlink, res); 
                whiteCatsTiltHeadLeft = new ArrayList<Bitmap>();
                loadAnimationFrames(whiteCatsTiltHeadLeftFrames, whiteCatsTiltHeadLeft, res); 
                blackCats1 = new ArrayList<Bitmap>();
                loadAnimationFrames(blackCats1Frames, blackCats1, res); 
                blackCats2 = new ArrayList<Bitmap>();
                loadAnimationFrames(blackCats2Frames, blackCats2, res); 
                blackCats3 = new ArrayList<Bitmap>();
                loadAnimationFrames(blackCats3Frames, blackCats3, res); 
                blackCatsFidgetBlink = new ArrayList<Bitmap>();
                loadAnimationFrames(blackCatsFidgetBlinkFrames, blackCatsFidgetBlink, res); 
                blackCatsTiltHeadRight = new ArrayList<Bitmap>();
                loadAnimationFrames(blackCatsTiltHeadRightFrames, blackCatsTiltHeadRight, res); 
                blackCatsLookDownRight = new ArrayList<Bitmap>();
                loadAnimationFrames(blackCatsLookDownRightFrames, blackCatsLookDownRight, res); 
                blackCatsLookDownLeft = new ArrayList<Bitmap>();
                loadAnimationFrames(blackCatsLookDownLeftFrames, blackCatsLookDownLeft, res); 

                // keys alternate white and black, starting with white in each group
                catkeys = new ArrayList<CatKey>();
                for (int i = 0; i < 5; i++) 
                  createCatKey(((i%2) != 0));

                for (int i = 0; i < 7; i++) 
                  createCatKey(((i%2) != 0));
                for (int i = 0; i < 1; i++) 
                  createCatKey(((i%2) != 0)); // one more white key
                
          	  	// The icons are decoded after the frames because they are scaled by mBitmapScale,
          	  	// which the last frame load sets.
          	  	BitmapFactory.Options opts = new BitmapFactory.Options();            
            	opts.inPreferredConfig = Bitmap.Config.ARGB_8888;            
            	bitmapPlayOn = BitmapFactory.decodeResource(res, R.drawable.play_on, opts);          	  
            	bitmapPlayOn = Bitmap.createScaledBitmap(bitmapPlayOn, (int)(bitmapPlayOn.getWidth()*mBitmapScale), (int)(bitmapPlayOn.getHeight()*mBitmapScale), true);
            	
          	  	opts = new BitmapFactory.Options();            
            	opts.inPreferredConfig = Bitmap.Config.ARGB_8888;            
            	bitmapPlayOff = BitmapFactory.decodeResource(res, R.drawable.play_off, opts);          	  
            	bitmapPlayOff = Bitmap.createScaledBitmap(bitmapPlayOff, (int)(bitmapPlayOff.getWidth()*mBitmapScale), (int)(bitmapPlayOff.getHeight()*mBitmapScale), true);
            	
            	opts = new BitmapFactory.Options();            
            	opts.inPreferredConfig = Bitmap.Config.ARGB_8888;            
            	bitmapRecordOn = BitmapFactory.decodeResource(res, R.drawable.record_on, opts);          	  
            	bitmapRecordOn = Bitmap.createScaledBitmap(bitmapRecordOn, (int)(bitmapRecordOn.getWidth()*mBitmapScale), (int)(bitmapRecordOn.getHeight()*mBitmapScale), true); 
            	
            	opts = new BitmapFactory.Options();            
            	opts.inPreferredConfig = Bitmap.Config.ARGB_8888;            
            	bitmapRecordOff = BitmapFactory.decodeResource(res, R.drawable.record_off, opts);          	  
            	bitmapRecordOff = Bitmap.createScaledBitmap(bitmapRecordOff, (int)(bitmapRecordOff.getWidth()*mBitmapScale), (int)(bitmapRecordOff.getHeight()*mBitmapScale), true);
            	            	
            	
                // move catkeys to correct position
                // go from right to left
                // *1.38 is fudge factor
                
                double xIndex = mCanvasWidth/2+mKeyWidth/1.38*7/2;
                
                
               
                // Walks right to left, moving half a spacing per key and one extra half step after
                // keys 12 and 5, where two white keys sit side by side. With spacing 100, whites
                // land at 750, 650, 550, 450, 350, 250, 150 and 50 and blacks at 600, 500, 400,
                // 200 and 100.
                for (int i = (catkeys.size()-1); i >= 0; i--) {
                   CatKey catkey = catkeys.get(i);
                   PointF keyPosition = new PointF();
                   // Black keys sit a quarter key height above the middle of the area above the
                   // reserved strip and white keys a quarter below, so the two rows overlap.
                   if (catkey.isBlackKey) {
                	  // fudge factor of 4
                	   keyPosition.y = ((mCanvasHeight - adViewHeight) / 2 - mKeyHeight/4);
                   }
                   else
                       keyPosition.y = ((mCanvasHeight - adViewHeight) / 2 + mKeyHeight/4);
                   keyPosition.x = (float)xIndex;
                   catkey.position = keyPosition;
       	           if ((i%12) == 5 || ((i%12) == 0 && i != 0))
       	        	   xIndex -= (mKeyWidth / 1.38) * 0.5;
       	          
       	           xIndex -= (mKeyWidth / 1.38) * 0.5;
                }
          }
        }
    }

    /**
     * Scales each frame to fit a box an eighth of the width times 1.38 wide and 0.66 of the usable
     * height tall, keeping the aspect ratio. On an 800x480 canvas a 200x300 frame gives ratios
     * 0.69 and 0.924, so the scale is 0.69 and the result is 138x207. Each frame overwrites
     * mBitmapScale, mKeyWidth and mKeyHeight.
     */
    private void loadAnimationFrames(int frameArray[], ArrayList<Bitmap> list, Resources res){
          
          for (int i=0; i < frameArray.length; i++) {        	  
        	  BitmapFactory.Options opts = new BitmapFactory.Options();            
        	  opts.inPreferredConfig = Bitmap.Config.ARGB_8888;            
        	  Bitmap temp = BitmapFactory.decodeResource(res, frameArray[i], opts);            
        	  // Calculate width/height of each keycat
              double wDestination = (mCanvasWidth / 8.0) * 1.38; // fudge factor because cat png's have spaces around the edges
              double hDestination = (mCanvasHeight - adViewHeight) * 0.66;  // fudge factor because cat png's have spaces on bottom
              double wRatio = wDestination / temp.getWidth();
              double hRatio = hDestination / temp.getHeight();      	  
              mBitmapScale = Math.min(wRatio, hRatio);
            
              mKeyHeight = (int)(temp.getHeight() * mBitmapScale);
              mKeyWidth = (int)(temp.getWidth() * mBitmapScale);
              temp = Bitmap.createScaledBitmap(temp, mKeyWidth, mKeyHeight, true);
              list.add(temp);
        }
  }  
	
	/**
	 * Every white key holds references to the same white lists and every black key to the same
	 * black lists: three actions each, plus three fidgets for white and four for black.
	 */
	private void createCatKey(boolean isBlack){
        CatKey temp = new CatKey();
        if (!isBlack) {
          temp.isBlackKey = false;

          temp.actions.add(whiteCats1);
          temp.actions.add(whiteCats2);
          temp.actions.add(whiteCats3);
          temp.fidgets.add(whiteCatsFidgetBlink);
          temp.fidgets.add(whiteCatsLickPaw);
          temp.fidgets.add(whiteCatsTiltHeadLeft);
        }

        else {

          temp.isBlackKey = true;
          
          temp.actions.add(blackCats1);
          temp.actions.add(blackCats2);
          temp.actions.add(blackCats3);
          temp.fidgets.add(blackCatsFidgetBlink);
          temp.fidgets.add(blackCatsTiltHeadRight);
          temp.fidgets.add(blackCatsLookDownRight);
          temp.fidgets.add(blackCatsLookDownLeft);
        }
        
        catkeys.add(temp);
      }
    
  /**
   * Starts the key's animation forward, plays its note and, while recording, appends the key with
   * its gap since the previous note.
   */
  protected void playKey(int catIndex) {

      CatKey tempCat = catkeys.get(catIndex);

      // start animating cat
      tempCat.directionBackward = false;
      tempCat.isAnimating = true;
      
      // play note
      playSound(catIndex);
      // store note if recording enabled
      if (mFlagRecord) 
      {     
    	  StoredNote storedNote = new StoredNote();
    	  storedNote.storedIndex = catIndex;
    	  // The first note of a take gets time 0 and starts the gap clock.
    	  if (recordingInProgress.size()==0) {
    		  recordingStartTime = System.currentTimeMillis();
    		  storedNote.storedTime = 0;
    	  }
    	  else {
    		  storedNote.storedTime = System.currentTimeMillis() - recordingStartTime;
    		  recordingStartTime = System.currentTimeMillis(); 
    	  }
		  recordingInProgress.add(storedNote);
    			  
      }
    }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
	return doTouchEvent(event);
  }
  
  /**
   * Last key index per pointer id, where 99 means no key; ten slots cover pointer ids 0 to 9.
   */
  private int previousIndex[]=new int[10];	
  /**
   * Down and pointer-down play the key under each finger, move plays a key when a finger slides
   * onto a new one, and up or pointer-up toggles play or record when a control icon is tapped. It
   * always returns true so the view keeps getting the rest of the gesture.
   */
  boolean doTouchEvent(MotionEvent event) {
	  
      int action = event.getAction();    
      int pointerCount = 0;    	  

      // ACTION_DOWN or ACTION_POINTER_DOWN
      // we want to always detect a touch on the key
      if (((action&MotionEvent.ACTION_MASK)==MotionEvent.ACTION_DOWN) 
		 || ((action & MotionEvent.ACTION_MASK)==MotionEvent.ACTION_POINTER_DOWN)) {
    	  //  dumps logcat touch event info
    	  dumpEvent(event);    	
    	  
		  int ix;		 
		  if ((action & MotionEvent.ACTION_MASK)==MotionEvent.ACTION_POINTER_DOWN)
			  ix = (action >> MotionEvent.ACTION_POINTER_ID_SHIFT);   
		  else
			  ix = 0;
		  // Marking this slot as no key lets a new touch replay the same key that was hit last.
		  previousIndex[ix] = 99;  
		  pointerCount = Reflect.getPointerCount(event);		  	  
		  // for each finger touched
		  for (int i = 0; i < pointerCount; i++) {
			  int pid = event.getPointerId(i);
			  // Pointer ids at or above the current pointer count are skipped. With two fingers
			  // down and finger 0 lifted, the remaining finger has id 1 and count 1, so it is
			  // ignored.
			  if (pid<0 || pid>=pointerCount)
				  continue;
			  PointF downPoint = new PointF();
			  downPoint.x = event.getX(pid);
			  downPoint.y = event.getY(pid);
			  int currentIndex = getKeyIndex(downPoint);
			  // if we pressed on a key
		      if (currentIndex < 99) {
		    	  // Replays only when this finger lands on a different key than it last recorded.
		    	  if (currentIndex != previousIndex[pid]) {
		    		  playKey(currentIndex);  
		    		  previousIndex[pid] = currentIndex;
		    	  }
		      }
		  }
      }
      // ACTION_MOVE
      if ((action&MotionEvent.ACTION_MASK)==MotionEvent.ACTION_MOVE) 
      {
    	  // test if this finger is currently touching a key
    	  pointerCount = Reflect.getPointerCount(event);		  	  
		  // for each finger touched
		  for (int i = 0; i < pointerCount; i++) {
			  int pid = event.getPointerId(i);
			  if (pid<0 || pid>=pointerCount)
				  continue;
			  PointF downPoint = new PointF();
			  downPoint.x = event.getX(pid);
			  downPoint.y = event.getY(pid);
			  //current cat index for this finger
			  int currentIndex = getKeyIndex(downPoint);
			  if (currentIndex < 99) {
		        	if (currentIndex != previousIndex[pid])
		        		playKey(currentIndex);
			  }
			  // Stored even when the finger is off every key (99), so sliding off a key and back
			  // onto it plays it again.
			  previousIndex[pid] = currentIndex;
		  }
      }
      // ACTION_UP
      if (((action&MotionEvent.ACTION_MASK)==MotionEvent.ACTION_UP) 
    		  || ((action & MotionEvent.ACTION_MASK)==MotionEvent.ACTION_POINTER_UP)) {
    	  
    	  // Control taps count only once the recorder is purchased, and only the first pointer's
    	  // position is tested.
    	  if (purchasedRecorder) {
	    	  PointF downPoint = new PointF();
	    	  downPoint.x = event.getX();
	    	  downPoint.y = event.getY();
	    	  	// toggle play button
	    	  	if (downPoint.x > mCanvasWidth - bitmapPlayOn.getWidth() && downPoint.y > mCanvasHeight - bitmapPlayOn.getHeight()) {
	    	  		if (mFlagPlay) {
	    	  			mFlagPlay = false;
	    	  		}
	    	  		else if (storedTune.size()>0) {
	    	  			mFlagPlay = true;
	    	  			mPlaybackIndex = 0;
	    	  			playBackNotes();
	    	  		}
	    	  	}
	    	  	// toggle record button
	    	  	else if (downPoint.x < bitmapRecordOn.getWidth() && downPoint.y > mCanvasHeight - bitmapRecordOn.getHeight()) {
		    	  if (mFlagRecord) {
		    		  mFlagRecord = false;
		    		  storedTune.clear();
		    		  storedTune.addAll(recordingInProgress);
		    		  recordingInProgress.clear();
		    		  
		    	  }
		    	  else {
		    		  mFlagRecord = true;
		    	  }
	    	  	}
    	  }
          	
      }        
      return true;
	}
  	  
  /** Show an event in the LogCat view, for debugging */
  private void dumpEvent(MotionEvent event) {
	// The action code indexes this name table; for pointer events the pointer index is taken from
	// the bits above ACTION_POINTER_ID_SHIFT.
	String names[] = { "DOWN" , "UP" , "MOVE" , "CANCEL" , "OUTSIDE" ,
	  "POINTER_DOWN" , "POINTER_UP" , "7?" , "8?" , "9?" };
	StringBuilder sb = new StringBuilder();
	int action = event.getAction();
	int actionCode = action & MotionEvent.ACTION_MASK;
	sb.append("event ACTION_" ).append(names[actionCode]);
	if (actionCode == MotionEvent.ACTION_POINTER_DOWN
	    || actionCode == MotionEvent.ACTION_POINTER_UP) {
	  sb.append("(pid " ).append(action >> MotionEvent.ACTION_POINTER_ID_SHIFT);
	  sb.append(")" );
	}
	sb.append("[" );
	for (int i = 0; i < event.getPointerCount(); i++) {
	  sb.append("#" ).append(i);
	  sb.append("(pid " ).append(event.getPointerId(i));
	  sb.append(")=" ).append((int) event.getX(i));
	  sb.append("," ).append((int) event.getY(i));
	  if (i + 1 < event.getPointerCount())
	    sb.append(";" );
	}
	sb.append("]" );
	Log.d("PianoCats" , sb.toString());
  }
  
  /**
   * Returns the index of the key whose box holds the point, or 99 for none. Each box is centred on
   * the key position, cw/2 wide and ch tall, using the first white frame's size for every key.
   * With position (250, 230), cw 138 and ch 207, x must lie in (215.5, 284.5) and y in (126.5,
   * 333.5).
   */
  private int getKeyIndex(PointF downPoint) {

	  int currentIndex = 99;
	  boolean nothingDown = true;
	  
      float ch = whiteCats1.get(0).getHeight();
      float cw = whiteCats1.get(0).getWidth();

      // White keys take precedence; black keys are only checked if no white key was hit
      for (int i = 0; i < catkeys.size(); i++) {
        CatKey catkey = catkeys.get(i);
        if (catkey.isBlackKey != true) {
          if (downPoint.x < (catkey.position.x + cw / 4)
              && (downPoint.x > (catkey.position.x - cw / 4))) {
            if (downPoint.y < (catkey.position.y + ch / 2)
                && (downPoint.y > (catkey.position.y - ch / 2))) {
            	currentIndex = i;
            	nothingDown = false;
            	break;
            }
          }
        }
      }

      // Black keys are tested only when no white key matched, because white keys are drawn on top
      // of them.
      if (nothingDown) {
        for (int i = 0; i < catkeys.size(); i++) {
          CatKey catkey = catkeys.get(i);
          if (catkey.isBlackKey) {
            if (downPoint.x < (catkey.position.x + cw / 4)
                && (downPoint.x > (catkey.position.x - cw / 4))) {
              if (downPoint.y < (catkey.position.y + ch / 2)
                  && (downPoint.y > (catkey.position.y - ch / 2))) {
              	currentIndex = i;
              	nothingDown = false;
              	break;
              }

            }
          }
        }
      }
    
    return currentIndex;
  }
  
  /**
   * Posts a redraw on the calling thread's Handler every 33 ms (1000/30 in integer math). Each
   * tick locks the canvas, draws under the holder lock and posts the next tick only while mRun is
   * true.
   */
  private void startTimer() {

      final Handler handler = new Handler();
      handler.postDelayed(new Runnable() {
          @Override
          public void run() {
              if (mRun) {
                  Canvas c = null;
                  try {
                      c = mSurfaceHolder.lockCanvas(null);
                      synchronized (mSurfaceHolder) {
                          doDraw(c);
                      }
                  } finally {
                      // do this in a finally so that if an exception is thrown
                      // during the above, we don't leave the Surface in an
                      // inconsistent state
                      if (c != null) {
                          mSurfaceHolder.unlockCanvasAndPost(c);
                      }
                  }
                  // Rescheduled only after the canvas is posted, so draws never overlap on this
                  // handler.
                  handler.postDelayed(this, 1000 / 30);
              }
          }
      }, 1000 / 30);
  }  
  
  /**
   * Plays storedTune from mPlaybackIndex on the calling thread's Handler, waiting each next note's
   * stored gap before playing it.
   */
  private void playBackNotes() {

      final Handler handler = new Handler();
      
	  // The first note plays immediately. Each later note is scheduled after its own stored gap,
	  // so playback keeps the recorded rhythm. Clearing mFlagPlay stops the chain at the next
	  // tick, and so does a stored tune that a new take or a loaded song has made too short.
	  handler.postDelayed(new Runnable() {
			  public void run() {
				  if (mFlagPlay && mPlaybackIndex<storedTune.size()) {
		    // play note
					  StoredNote currentNote = storedTune.get(mPlaybackIndex);
					  playKey(currentNote.storedIndex);
					  mPlaybackIndex++;
					  if (mPlaybackIndex<storedTune.size()) {
						  StoredNote nextNote = storedTune.get(mPlaybackIndex);
						  handler.postDelayed(this, nextNote.storedTime);
					  }
				          
					  else
						  mFlagPlay=false;
				  }
				  else
					  mFlagPlay=false;
			  	}
			  }, 0);
  }  
  /**
   * Writes, through a big-endian DataOutputStream, the app version code, the note count, then per
   * note an int key index and a long gap in milliseconds. Any exception makes it return false.
   */
  public boolean saveSong (String fileName) {
	  boolean success = false;
	  
	  try {
		  FileOutputStream fos = PianoCatsFree.mContext.openFileOutput (fileName, Context.MODE_PRIVATE);
		  DataOutputStream dataOut = new DataOutputStream(fos);
		  // The version code is written first so the file records which app build wrote it;
		  // loadSong reads and skips it.
		  int version = PianoCatsFree.mContext.getPackageManager().getPackageInfo(PianoCatsFree.mContext.getPackageName(), 0).versionCode;
		  dataOut.writeInt(version);
		  dataOut.writeInt(storedTune.size());
		  for (int i=0; i<storedTune.size(); i++) {
			  StoredNote note = storedTune.get(i);
			  dataOut.writeInt(note.storedIndex);
			  dataOut.writeLong(note.storedTime);
		  }
		  dataOut.close();
		  success = true;    
	  }
	  catch (Exception ioe) {
		  
	  }
	  return success;
  }
	  
  /**
   * Reads the format saveSong writes and returns true only when the whole file was read.
   */
  public boolean loadSong (String fileName) {
	  boolean success = false;
	  DataInputStream dataIn = null;
	  try {
		  FileInputStream fis = PianoCatsFree.mContext.openFileInput(fileName);
		  dataIn = new DataInputStream(fis);
		  dataIn.readInt(); // skip the stored version code
		  // The notes are read into a new list, and storedTune takes them only once the whole file
		  // has been read. If reading fails midway, storedTune is unchanged and the method returns
		  // false.
		  ArrayList<StoredNote> loadedTune = new ArrayList<StoredNote>();
		  // A count of zero or less skips the loop, so such a file loads as an empty tune and
		  // still returns true.
		  int max = dataIn.readInt();
		  for (int i=0; i<max; i++) {
			  StoredNote note = new StoredNote();
			  note.storedIndex=dataIn.readInt();
			  note.storedTime=dataIn.readLong();
			  loadedTune.add(note);
		  }
		  dataIn.close();
		  storedTune.clear();
		  storedTune.addAll(loadedTune);
		  success = true;    
	  }
	  catch (Exception ioe) {
		  // a failed read still closes the file
		  try {
			  if (dataIn != null)
				  dataIn.close();
		  }
		  catch (Exception e) {
		  }
	  }	  
	  return success;
  }
  
  /**
   * Clears to white, draws the record and play icons in their current state when purchased, then
   * the keys.
   */
  final void doDraw(Canvas canvas) {

  canvas.drawARGB(255, 255, 255, 255);
  // if purchased
  if (purchasedRecorder) {
	  // draw record
	  if (mFlagRecord)	  
		  canvas.drawBitmap(bitmapRecordOn, 0, mCanvasHeight - bitmapRecordOn.getHeight(), null);
	  else
		  canvas.drawBitmap(bitmapRecordOff, 0, mCanvasHeight - bitmapRecordOff.getHeight(), null);
	  // draw play
	  if (mFlagPlay)
		  canvas.drawBitmap(bitmapPlayOn, mCanvasWidth - bitmapPlayOn.getWidth(), mCanvasHeight - bitmapPlayOn.getHeight(), null);
	  else
		  canvas.drawBitmap(bitmapPlayOff, mCanvasWidth - bitmapPlayOff.getWidth(), mCanvasHeight - bitmapPlayOff.getHeight(), null);
	  }
  
  // draw black keys first, then white, so the white keys are drawn over the black (z-order)
  for (int i = 0; i < catkeys.size(); i++) {
    CatKey catkey = catkeys.get(i);
    	if (catkey.isBlackKey) 
    		catkey.draw(canvas);                             
  }
  
  for (int i = 0; i < catkeys.size(); i++) {
    CatKey catkey = catkeys.get(i);
    if (catkey.isBlackKey != true) {
      catkey.draw(canvas);
    } 
  }  
  
}

  /**
   * Stops recording the same way the record button does, so a take in progress becomes storedTune,
   * then stops playback, which ends the playback chain at its next tick.
   */
  public void doPause() {
	  if (mFlagRecord) {
		  mFlagRecord = false;
		  storedTune.clear();
		  storedTune.addAll(recordingInProgress);
		  recordingInProgress.clear();
	  }
	  if (mFlagPlay) {
		  mFlagPlay = false;
	  }
  }
}

}
