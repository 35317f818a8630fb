/*
 * Drives a Bluetooth massage chair from a single screen. onCreate binds each XButton to a chair
 * command id or to a popover of options, and it registers one XButtonDelegate that checks every
 * command and forwards it through BluetoothChatService. A BluetoothClient BLE search fills a
 * device list, and picking a row starts the connection. MyTimer posts TIMELY_TASK ticks to
 * mHandler, which copies the chair's reported state (recievedState) onto buttons, masks, hint and
 * time text, plays buzzer patterns and polls firmware programming; the service posts its
 * connection-state changes to the same handler. The connection flags, currentView/isShowing and
 * the programming flag are shared by these paths, and settings are kept through DatabaseHelper and
 * SharedPreferences.
 */
package prirefen.infinify;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Main screen that controls the massage chair over Bluetooth.
 */
public class MainActivity extends Activity {
	// Debugging
	private static final  String TAG = "MainActivity";
	/**
	 * When true, the lifecycle callbacks and the state-change branch of mHandler write log lines.
	 */
	private static final boolean D = true;

	
	/**
	 * Counter raised on every fourth timer tick and printed at the head of the debug text, so the
	 * readout shows whether refreshes are still running.
	 */
	private int idx = 0;
	/**
	 * Target of the automatic reconnect in mHandler. loadData replaces it with the stored address,
	 * and a pick from the device list replaces it again. connectionSaveCurrent writes it back to
	 * the database.
	 */
	private  String deviceAddress ="D4:20:6D:01:3E:B6";
	private String current_device=null;
	
    /**
     * Ids passed to showDialog and switched on in onCreateDialog; each one must stay distinct.
     */
    private static final int DIALOG_YES_NO_MESSAGE = 1;
    private static final int PROGRAM_YES_NO_MESSAGE = 2;
    private static final int DIALOG_PROGRESS = 3;
    private static final int DIALOG_PROGRAM_SUCCESS = 4;
    private static final int DIALOG_PROGRAM_FAILED = 5;
    
    /**
     * Placed in front of every connecting or connected status line. loadData reads it from the
     * database, and it is saved back when the service sends MESSAGE_DEVICE_NAME.
     */
    private String connectedDeviceName = "device";

    // Local Bluetooth adapter
    private BluetoothAdapter mBluetoothAdapter = null;
    // Member object for the chat services
    private BluetoothChatService mChatService = null;
    /**
     * True from the service's connecting state (2) until it reports connected (3) or idle (0/1).
     * Every connect path checks it, so a second connect is not started while one is pending.
     */
    private boolean blueToothConnecting = false;
    
    /**
     * Created with the activity, so onCreate can switch click and beep sounds on or off at once;
     * its SoundPool slots are filled later on a background thread.
     */
    private SoundManager soundManager = new SoundManager();
    
    private DatabaseHelper databaseHelper;
    
    /**********the parameters to save*************/
    int backgroundDrawableId = 0;
    /**
     * A value of 1 means on and 0 means off. These defaults hold until loadData finds a stored
     * row. onCreate then applies them to the sound manager, the keep-screen-on flag and the three
     * toggle buttons.
     */
    int clickSound = 1;
    int beepSound = 1;
    int voiceSound = 1;
    int alwaysOn = 1;
    /********************************************/
    
    private static final int userOperationInterval = 3;
   
    
    /**
     * Upper bound of the progress dialog. ProgramManager.getProgress values are passed in
     * unscaled, so they are read on a 0–100 scale.
     */
    private static final int MAX_PROGRESS = 100;

    
    
    boolean isStoped = false;
    
    /**
     * Connection flag kept in step with MESSAGE_STATE_CHANGE and onResume. The tick handler uses
     * it to pick the hint text and to decide how long the status line stays up.
     */
    private boolean isConnected = false;
    /**
     * Locks the show*Layout methods while a fade-in runs. It is set before showView starts the
     * fade and cleared by fadeInAnim's end listener.
     */
    private boolean isShowing = false;
    /**
     * Set by onResume when the service was idle. The tick handler clears it and reconnects to
     * deviceAddress once the timer has run more than 10 units.
     */
    private boolean reConnect = false;
    /**
     * Set by the volume keys and by cancelling the exit dialog. adjustSound clears it on the next
     * tick after it copies the music-stream volume.
     */
    private boolean soundAdjusted = false;
    /**
     * True while a firmware download runs. During that time the tick handler only polls progress
     * and skips the state mirror.
     */
    private boolean programming = false;
    
    /**
     * Built once by onCreateDialog(DIALOG_PROGRESS); the tick handler feeds it progress.
     */
    private ProgressDialog mProgressDialog;
    
    /**
     * Static lock around handleMessage, shared by every instance of this activity.
     */
    public static final Object mhandlerLocker = new Object();
    
 
 	/**
 	 * Created on the first tap of the music button and released in onDestroy.
 	 */
 	private MediaPlayer mMediaPlayer =null ;
 	
 	/**
 	 * Firmware image found by onCreate's search. hasFile is true only when one of the candidate
 	 * paths existed.
 	 */
 	File updateFile = null;
 	boolean hasFile = false;

 	private final boolean bCan3D = true;
	/**
	 * Preference keys that hold the chair's last reported new-program and 3D flags, stored in
	 * PREFER_XML_NAME.
	 */
	private static final String  PERFER_IS_NEW_PROC = "IsNewProc";
	private static final String  PERFER_3D_SETTING = "Enable3D";
 	   
	/**
	 * Decides whether the 3D buttons and their mask are shown. onCreate reads it from preferences,
	 * and it is replaced when the chair reports a different value.
	 */
	private boolean  bIs3DMassageChair = true;
	/**
	 * Selects the alternate image set (…101/…102) of the twelve auto-program buttons. onCreate
	 * reads it from preferences, and the tick handler changes it when the chair reports another
	 * value.
	 */
	private boolean  bIsNewProc = false;
	private static final String  PREFER_XML_NAME = "massage.prefer.xml";
 	private SharedPreferences pf;
 	private static final boolean mEnableMusic = false;
	
	 
 	/**
 	 * Name whose firmware file was found; it is shown in the chairSerialNumber text view.
 	 */
 	String chairSerialNumber;
 	
	/**
	 * BLE search client. scanDevices uses it to search, and it is also used to stop searches and
	 * to drop a previous connection.
	 */
	BluetoothClient mClient;
	
    /**
     * Devices found in the current search. tmpList filters repeats by device object, and
     * devicesMap maps each shown name to its address. Both are emptied whenever the list closes,
     * so the next search starts empty.
     */
    List<BluetoothDevice> tmpList; 
	Map<String, String> devicesMap; 
	/**
	 * Names shown in the device list. The adapter is created on the first open and cleared on
	 * every open or refresh.
	 */
	ArrayAdapter<String> mPairedDevicesArrayAdapter;
	
	/**
	 * Full-screen overlay that holds the device list. It is built on the first
	 * showDevicelistWindow call and after that is only shown or hidden.
	 */
	RelativeLayout deviceListPopupWindow;
 	
    
    /**
     * initTimer replaces it in onCreate and on each onResume; the old timer is told to stop
     * through isRunningFlg.
     */
    public MyTimer myTimer;
    
    /**
     * Display metrics whose density is rescaled from the screen height before the popovers and the
     * device list are built.
     */
    DisplayMetrics dMetrics;
    
    private static final boolean bEnableUpdate = false;
    
    /**
     * Static so XButton.delegate can hold it; it is set once in onCreate.
     */
    static XButtonDelegate xButtonDelegate;
    
    /**
     * Layout currently faded in. The show*Layout methods compare against it to skip showing the
     * same layout again, and the back key and the tick handler read it.
     */
    View currentView;
    View stoplayout;
    
    /**
     * Views whose fade is pending. The animation listeners clear them when the fade ends, and
     * showView refuses a new fade while currentfadeInAnimView is set.
     */
    View currentfadeInAnimView;
    View currentfadeOutAnimView;
   
	/**
	 * Slow fades used to blink the hint text under the power mask.
	 */
	AlphaAnimation textFadeInAnim;
	AlphaAnimation textFadeOutAnim;
	
	/**
	 * 300 ms fades switch between layouts; the 800 ms dismiss fade closes the device list.
	 */
	AlphaAnimation fadeInAnim;
	AlphaAnimation fadeOutAnim;
	AlphaAnimation dismissAnim;
    
    /**
     * Builds the screen in this order: permission check, firmware search, timer, database and
     * preference-driven visibility, background sound loading, saved settings, animations, the
     * shared popover overlay, the button delegate, and then each button's type, images and command
     * ids. The database helper must exist before loadData, and the popover overlay must exist
     * before the PopOverControllers that receive it. With no Bluetooth adapter the method returns
     * early after a toast.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	@Override
    public void onCreate(Bundle savedInstanceState) {
	   
        if(D) Log.e(TAG, "+ onCreate +");
        super.onCreate(savedInstanceState);
        dMetrics = getResources().getDisplayMetrics();
        // Density becomes DMETRICS_VALUE times the screen height, so density-scaled sizes follow
        // the height rather than the device's own density.
        dMetrics.density =(float) (PopOverController.DMETRICS_VALUE * dMetrics.heightPixels);
       
        // If either location permission is missing, this opens the permission dialog before the
        // layout is set.
        getLocationPermission();

        setContentView(R.layout.main);
        
		mClient = new BluetoothClient(this);
		devicesMap = new HashMap<String, String>();
	    tmpList = new ArrayList<BluetoothDevice>();

	    // Candidate firmware names, tried in this order; the first one with an existing file wins.
	    List<String> chairSerialNumbers = new ArrayList<String>();
	    chairSerialNumbers.add("RT8600");
	    chairSerialNumbers.add("RT8600S");
	    chairSerialNumbers.add("MassageChair");
	   
	    // look for a firmware image on the sdcard first, then on internal flash
	    for(String serialNumber : chairSerialNumbers){
		    // For each name the sdcard copy is tried before the flash copy. If no file exists
		    // anywhere, updateFile ends up pointing at the last flash path tried and hasFile stays
		    // false, which the program dialog reports as a missing file.
		    String sdcardPath = "/sdcard/" + serialNumber + ".bin";
		    String nandPath = "/mnt/flash/" + serialNumber + ".bin";
		    updateFile = new File(sdcardPath);
		    if(updateFile != null && updateFile.exists()) {
        		hasFile = true;
        		chairSerialNumber = serialNumber;
        		break;
        	}
		    updateFile = new File(nandPath);
		    if(updateFile != null && updateFile.exists()) {
        		hasFile = true;
        		chairSerialNumber = serialNumber;
        		break;
        	}
	    }
	    // The serial text is set only when a file was found.
	    if(hasFile) ((TextView) findViewById(R.id.chairSerialNumber)).setText(chairSerialNumber);
	    // Timer
	    initTimer();
	    
	    // Must come before loadData and the toggle listeners, which all read or write through it.
	    databaseHelper = new DatabaseHelper(this);
	    
	    // prefer
	    pf = getSharedPreferences(PREFER_XML_NAME ,  MainActivity.MODE_PRIVATE);
	    // Both flags default to false on first run, which hides the 3D controls until the chair
	    // reports otherwise.
	    bIsNewProc = pf.getBoolean(PERFER_IS_NEW_PROC, false);	    
	    bIs3DMassageChair = pf.getBoolean(PERFER_3D_SETTING, false);
	    if(bIs3DMassageChair ){
	    	findViewById(R.id.mode_3d_button).setVisibility(View.VISIBLE);
    		findViewById(R.id.strength_3d_button).setVisibility(View.VISIBLE);
    		findViewById(R.id.power_mask_view1).setVisibility(View.VISIBLE);
    	}else{
    		findViewById(R.id.mode_3d_button).setVisibility(View.GONE);
    		findViewById(R.id.strength_3d_button).setVisibility(View.GONE);
    		findViewById(R.id.power_mask_view1).setVisibility(View.GONE);
    	}
  
	    // Loads the four beep samples off the main thread. The SparseArray keys 3 to 6 are the ids
	    // the buzzer logic later passes to soundManager.playSound. Any load failure is swallowed,
	    // and that key stays unset.
	    new Thread(){
	    	public void run() {	    		
	    		
        		// Volume keys on this screen then change the music stream, which is the stream
        		// adjustSound reads.
        		MainActivity.this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        		
        		MainActivity _this = MainActivity.this;
        		
		        soundManager.init(_this);
		        
		        SparseArray<Integer> soundIdArray = soundManager.soundIdArray;
		        SoundPool mSoundPool = soundManager.mSoundPool;
		        try{
			        soundIdArray.put(3, mSoundPool.load(_this, R.raw.b1, 1));	
			        soundIdArray.put(4, mSoundPool.load(_this, R.raw.b2, 1));
			        soundIdArray.put(5, mSoundPool.load(_this, R.raw.b3, 1));
			        soundIdArray.put(6, mSoundPool.load(_this, R.raw.b4, 1));
		        }catch(Exception e){
		        	
		        }
	    	}
	    }.start();
	    
	    // Settings are read before they are applied to the sound manager and the window flags
	    // below, and before the toggle buttons take their first values.
	    loadData();
	    if(clickSound == 0) soundManager.setSoundEnable(false);
	    else soundManager.setSoundEnable(true);
	    
	    if(beepSound == 0)soundManager.setBeepEnable(false);
	    else soundManager.setBeepEnable(true);
	    
	    // FLAG_KEEP_SCREEN_ON keeps the display awake while this window is visible; an alwaysOn
	    // value of 0 clears it.
	    if(alwaysOn == 0){
	    	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    }else{
	    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    }

	    // 1800 ms in and 800 ms out; the tick handler uses these to blink the hint text.
	    textFadeInAnim = new AlphaAnimation(0.0f, 1.0f);
	    textFadeInAnim.setDuration(1800);
		
	    textFadeOutAnim = new AlphaAnimation(1.0f, 0.0f);
	    textFadeOutAnim.setDuration(800);
		
	    // Fade used by showView. When it ends, the view is made visible, currentfadeInAnimView is
	    // freed for the next showView, and isShowing is cleared so layout switches are accepted
	    // again.
	    fadeInAnim = new AlphaAnimation(0.0f, 1.0f);
	    fadeInAnim.setDuration(300);  
	    fadeInAnim.setAnimationListener(new Animation.AnimationListener() {
	    	   @Override  
	    	   public void onAnimationStart(Animation animation) {
	    		   
	    	   }  
	    	   
	    	   @Override  
	    	   public void onAnimationRepeat(Animation animation) {            
	    	   }  
	    	   
	    	   @Override  
	    	   public void onAnimationEnd(Animation animation) {  
	    		   currentfadeInAnimView.setVisibility(View.VISIBLE);
	    		   currentfadeInAnimView = null;
	    			 isShowing = false;
	    	   }  
	    	   });
	    
	    // When it ends, currentfadeOutAnimView is hidden and the field is cleared.
	    fadeOutAnim = new AlphaAnimation(1.0f, 0.0f);
	    fadeOutAnim.setDuration(300);  
	    fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
	    	   @Override  
	    	   public void onAnimationStart(Animation animation) {
	    		    
	    	   }  
	    	   
	    	   @Override  
	    	   public void onAnimationRepeat(Animation animation) {            
	    	   }  
	    	   
	    	   @Override  
	    	   public void onAnimationEnd(Animation animation) {  
	    		   currentfadeOutAnimView.setVisibility(View.INVISIBLE);
	    		   currentfadeOutAnimView = null;
	    		  
	    	   }  
	    	   });
	    
	    // Started when the service reports connected while the device list is open. When it ends,
	    // the found devices are forgotten and the list is hidden.
	    dismissAnim = new AlphaAnimation(1.0f, 0.0f);
	    dismissAnim.setDuration(800);  
	    dismissAnim.setAnimationListener(new Animation.AnimationListener() {
	    	   @Override  
	    	   public void onAnimationStart(Animation animation) {
	    		    
	    	   }  
	    	   
	    	   @Override  
	    	   public void onAnimationRepeat(Animation animation) {            
	    	   }  
	    	   
	    	   @Override  
	    	   public void onAnimationEnd(Animation animation) {  
	    		   tmpList.clear();
					devicesMap.clear();
	    		   deviceListPopupWindow.setVisibility(View.INVISIBLE);    		  
	    	   }  
	    });
	    
	    // The popover host is built once per instance. It is an invisible full-size layer in
	    // mask_view that holds the inflated pop_layout, and every PopOverController below shows
	    // and hides it.
	    if(popOutView == null){
			// Example: on a screen 1080 pixels high, density becomes 0.0021 × 1080 ≈ 2.27 while
			// pop_layout is inflated.
			dMetrics.density =(float) (0.0021 * dMetrics.heightPixels);
			
			LayoutInflater inflater =(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			
			popLayout = (ViewGroup)inflater.inflate(R.layout.pop_layout, null);
		
			popOutView = new RelativeLayout(this);					
			RelativeLayout.LayoutParams layoutPar = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			popOutView.setLayoutParams(layoutPar);
			
			((ViewGroup)findViewById(R.id.mask_view)).addView(popOutView);

			// The layer starts hidden; a PopOverController makes it visible when its button opens.
			popOutView.setVisibility( View.INVISIBLE);
			
			popOutView.addView(popLayout);
			// 为了防止点空白的地方关闭popOutView
			popOutView.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							// Returning true also keeps taps from reaching the buttons underneath
							// while a popover is up.
							return true;
						}
					});
		}
		
		Display display = getWindowManager().getDefaultDisplay();
		// Shared by every XButton. sendMessage checks and forwards command ids, popOverClick tells
		// a slide-out button whether its options may open, and playSound gives the tap click.
		xButtonDelegate = new XButtonDelegate(){
			public void sendMessage(XButton sender) {
				Log.d("d", "sendMessage " + sender.messageId); 
		  	    // checkConnect also opens the device list when there is no connection, so a tap
		  	    // either sends its command or asks the user for a chair.
		  	    if(!checkConnect()) return;
		  	    // Press-and-hold adjust buttons do not restart the quiet period, so the state
		  	    // mirror keeps running while a position is being adjusted.
		  	    if(sender.xButtonType != Const.XButtonTypeAdjust) myTimer.userOperationTimePast = 0; 
		  	    // only power, position and zero-gravity commands are allowed while the chair is off
		  	    if(sender.messageId != BluetoothTransfer.H10_KEY_POWER_SWITCH && 
		  	    		(sender.messageId !=BluetoothTransfer.H10_KEY_LEGPAD_UP_START && sender.messageId != BluetoothTransfer.H10_KEY_LEGPAD_UP_STOP
		  	    		&& sender.messageId != BluetoothTransfer.H10_KEY_LEGPAD_DOWN_START && sender.messageId != BluetoothTransfer.H10_KEY_LEGPAD_DOWN_STOP
		  	    		&& sender.messageId != BluetoothTransfer.H10_KEY_BACKPAD_UP_START && sender.messageId != BluetoothTransfer.H10_KEY_BACKPAD_UP_STOP
		  	    		&& sender.messageId != BluetoothTransfer.H10_KEY_BACKPAD_DOWN_START && sender.messageId != BluetoothTransfer.H10_KEY_BACKPAD_DOWN_STOP
		  	    		&& sender.messageId !=BluetoothTransfer.H10_KEY_WALK_UP_START && sender.messageId != BluetoothTransfer.H10_KEY_WALK_UP_STOP
		  	    		&& sender.messageId != BluetoothTransfer.H10_KEY_WALK_DOWN_START && sender.messageId != BluetoothTransfer.H10_KEY_WALK_DOWN_STOP
		  	    		&& sender.messageId != BluetoothTransfer.H10_KEY_ZERO_GRAVITY
		  	    		 && sender.messageId != BluetoothTransfer.H10_KEY_ZERO_GRAVITY0 && sender.messageId !=BluetoothTransfer.H10_KEY_ZERO_GRAVITY1
		  	    		 && sender.messageId != BluetoothTransfer.H10_KEY_ZERO_GRAVITY2 )
		  	       
		  	    		&& mChatService.recievedState.nChairRunState == 0 ){
		  	    	// Example: with the chair off (run state 0), tapping knead only shows the
		  	    	// power-on hint, while a leg-pad START id goes through.
		  	    	showStatus(getString(R.string.try_power_on));
		  	    	return;
		  	    }
		  	    
		  	    // Hands the id to the activity's sendMessage, which writes it to the service.
		  	    MainActivity.this.sendMessage(sender.messageId);
			}
			
		// Returns 1 to keep the options closed and 0 to let them open. checkConnect runs on every
		// call before the other tests, so a tap without a connection also opens the device list.
		public int popOverClick(XButton sender) {
				
				// Time options stay closed while the run state is 0 or 1, the same states in which
				// the tick handler resets that button to 0.
				boolean isSkillModeButton = (sender.getId() == R.id.s_time_setting_button) && mChatService.recievedState.nChairRunState <= 1;
				
				// Velocity options are blocked in manual sub modes 5 and 6, which are also the
				// modes in which the tick handler dims that button.
				boolean isVelocityButton = (sender.getId() == R.id.m_velocity_button)  &&
						(mChatService.recievedState.nMaunalSubMode == 5 || mChatService.recievedState.nMaunalSubMode == 6);
				// Extend, velocity and part options are blocked when the run state is 2, when back
				// sub mode is not 7 (the mode under which the technique buttons are mirrored), or
				// when sub mode is 0.
				boolean isExtendPartButton = (sender.getId() == R.id.m_extend_button || sender.getId() == R.id.m_velocity_button || 
						sender.getId() == R.id.m_part_button) &&
					(mChatService.recievedState.nChairRunState ==  2 || 
							mChatService.recievedState.nBackSubRunMode != 7 ||
							mChatService.recievedState.nMaunalSubMode == 0);		
				// Only the manual-layout airbag strength button checks airBagPart; the auto-layout
				// one opens whatever its value.
				boolean isAirPartButton = (mChatService.recievedState.airBagPart == 0) &&
					sender.getId() == R.id.m_airbag_strength_button ;	
				// Width options are blocked in sub modes 1, 3, 6 and 7.
				boolean isExtendButton = ((mChatService.recievedState.nMaunalSubMode == 1) ||
						(mChatService.recievedState.nMaunalSubMode == 3) ||
						(mChatService.recievedState.nMaunalSubMode == 6) ||
						(mChatService.recievedState.nMaunalSubMode == 7))  &&  sender.getId()== R.id.m_extend_button;
				
				// Leg stretch and shrink are blocked when the chair reports bHasNoLegExtend as 1.
				boolean isLegExtend = (mChatService.recievedState.bHasNoLegExtend == 1) &&
				(sender.getId() == R.id.m_leg_strech_button ||sender.getId() == R.id.m_leg_shrink_button);
				
				// Any single true condition is enough to block.
				if(!checkConnect() || isSkillModeButton  || isVelocityButton || isExtendPartButton || 
						isAirPartButton  || isExtendButton || isLegExtend) return 1;
				else return 0;
			}

			@Override
			public void playSound() {
				// Gives the tap click, which honours the click-sound setting.
				soundManager.playClick();
			}
			
			
		};
		
		// These four overlays consume every touch. The tick handler shows them while the chair
		// reports isRock and removes them otherwise, so whatever lies under them can be reached
		// only then.
		findViewById(R.id.manual_position_adjust).setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
				});
		
		findViewById(R.id.auto_position_adjust).setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
				});
		
		findViewById(R.id.main_position_adjust).setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
				});
		
		findViewById(R.id.menu_position_adjust).setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
				});
		
	    // Must be set before any button is touched, because XButton routes commands through this
	    // static field.
	    XButton.delegate = xButtonDelegate;
	    
	    ((TextView)findViewById(R.id.textView_about)).setText(Html.fromHtml(getResources().getString(R.string.about_info)));
		
	    // The auto and manual layouts need a connection and a running chair; without them the user
	    // gets the device list or the power-on hint.
	    XButton autoButton = (XButton)findViewById(R.id.auto_button);
	    autoButton.xButtonType = Const.XButtonTypeClickable;
	    autoButton.setXButtonOnClickListener(new XButtonOnClickListener(){
			@Override
			public void onClick(View sender) {
				if(!checkConnect()) return;
				if(mChatService.recievedState.nChairRunState == 0){
					showStatus(getString(R.string.try_power_on));
					return;
				}
				showAutoLayout();				
			}
	    	
	    });
	    
	    XButton manualButton = (XButton)findViewById(R.id.manual_button);
	    manualButton.xButtonType = Const.XButtonTypeClickable;
	    manualButton.setXButtonOnClickListener(new XButtonOnClickListener(){
			@Override
			public void onClick(View sender) {
				if(!checkConnect()) return;
				if(mChatService.recievedState.nChairRunState == 0){
					showStatus(getString(R.string.try_power_on));
					return;
				}
				showManualLayout();				
			}
	    	
	    });
	    
	    // The settings and about layouts open without a connection.
	    XButton settingButton = (XButton)findViewById(R.id.setting_button);
	    settingButton.xButtonType = Const.XButtonTypeClickable;
	    settingButton.setXButtonOnClickListener(new XButtonOnClickListener(){
			@Override
			public void onClick(View sender) {
				showSettingLayout();				
			}
	    	
	    });
	    
	    XButton aboutButton = (XButton)findViewById(R.id.about_button);
	    aboutButton.xButtonType = Const.XButtonTypeClickable;
	    aboutButton.setXButtonOnClickListener(new XButtonOnClickListener(){
			@Override
			public void onClick(View sender) {
				showAboutLayout();				
			}
	    	
	    });
	    
	
	    // The power masks swallow touches. The tick handler shows them while disconnected or while
	    // the run state is 0 or 1.
	    findViewById(R.id.power_mask_view).setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
		});
	    
	    findViewById(R.id.power_mask_view1).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
        });
	   
	    // All four back buttons return to the menu layout, as the hardware back key does.
	    XButton aBackButton = (XButton)findViewById(R.id.a_back_button);
	    aBackButton.xButtonType = Const.XButtonTypeClickable;
	    aBackButton.setXButtonOnClickListener(new XButtonOnClickListener(){			
			@Override
			public void onClick(View sender) {
				showMenuLayout();				
			}
	    	
	    });
	    
	    XButton mBackButton = (XButton)findViewById(R.id.m_back_button);
	    mBackButton.xButtonType = Const.XButtonTypeClickable;
	    mBackButton.setXButtonOnClickListener(new XButtonOnClickListener(){			
			@Override
			public void onClick(View sender) {
				showMenuLayout();				
			}
	    	
	    });
	    
	    XButton sBackButton = (XButton)findViewById(R.id.s_back_button);
	    sBackButton.xButtonType = Const.XButtonTypeClickable;
	    sBackButton.setXButtonOnClickListener(new XButtonOnClickListener(){			
			@Override
			public void onClick(View sender) {
				showMenuLayout();				
			}
	    	
	    });
	    
	    XButton abBackButton = (XButton)findViewById(R.id.ab_back_button);
	    abBackButton.xButtonType = Const.XButtonTypeClickable;
	    abBackButton.setXButtonOnClickListener(new XButtonOnClickListener(){			
			@Override
			public void onClick(View sender) {
				showMenuLayout();				
			}
	    	
	    });
	    
	    // Toggle pattern shared by click sound, prompt beep and keep-screen-on. The value flips
	    // between 0 and 1 through (value + 1) % 2 and takes effect at once. It is stored as "0" or
	    // "1": inserted when no row exists yet, updated otherwise.
	    XButton clickSoundButton = (XButton)findViewById(R.id.s_click_sound_button);
	    clickSoundButton.xButtonType = Const.XButtonTypeClickable;
	    clickSoundButton.setImageGroup(R.drawable.a4d001, R.drawable.a4d002);
	    clickSoundButton.setXButtonOnClickListener(new XButtonOnClickListener(){			
				@Override
				public void onClick(View sender) {
					XButton xb = (XButton)sender;
					xb.setValueForState((xb.value + 1) % 2);
					soundManager.setSoundEnable(xb.value == 1);
					String value = "0";
					if(xb.value ==1) value ="1";
					
					if(databaseHelper.getCount(Const.DB_CLICKSOUND)<=0) databaseHelper.insertSingle(Const.DB_CLICKSOUND, value);
					else databaseHelper.updateSingle(Const.DB_CLICKSOUND, value);
						
					
				}    	
	    });
	    // The first state comes from loadData, so it matches what the sound manager was set to
	    // above.
	    clickSoundButton.setValueForState(clickSound);
	    
	    XButton promptButton = (XButton)findViewById(R.id.s_prompt_button);
	    promptButton.xButtonType = Const.XButtonTypeClickable;
	    promptButton.setImageGroup(R.drawable.a4e001, R.drawable.a4e002);
	    promptButton.setXButtonOnClickListener(new XButtonOnClickListener(){			
	 			@Override
	 			public void onClick(View sender) {
	 				XButton xb = (XButton)sender;
	 				xb.setValueForState((xb.value + 1) % 2);
	 				// Beep enable controls the buzzer samples that the tick handler plays.
	 				soundManager.setBeepEnable(xb.value == 1);
	 				String value = "0";
	 				if(xb.value ==1) value ="1";
		 			    
					    if(databaseHelper.getCount(Const.DB_BEEPSOUND)<=0) databaseHelper.insertSingle(Const.DB_BEEPSOUND, value);
					    else databaseHelper.updateSingle(Const.DB_BEEPSOUND, value);
	 			}
	 				    	
	 	 });
	    promptButton.setValueForState(beepSound);

	    // Opens, or reopens, the device list and starts a fresh scan.
	    XButton bluetoothButton = (XButton)findViewById(R.id.s_bluetooth_button);
	    bluetoothButton.xButtonType = Const.XButtonTypeClickable;
	    bluetoothButton.setXButtonOnClickListener(new XButtonOnClickListener(){			
				@Override
				public void onClick(View sender) {
					 showDevicelistWindow();
				}				    	
	    });
	    
	    // The window flag changes in the same tap that stores the setting, so no restart is
	    // needed.
	    XButton alwaysOnButton = (XButton)findViewById(R.id.allways_on_button);
	    alwaysOnButton.xButtonType = Const.XButtonTypeClickable;
	    alwaysOnButton.setImageGroup(R.drawable.a5f001, R.drawable.a5f002);
	    alwaysOnButton.setXButtonOnClickListener(new XButtonOnClickListener(){			
				@Override
				public void onClick(View sender) {
					XButton xb = (XButton)sender;
					xb.setValueForState((xb.value + 1) % 2);
					String value = "0";
					if(xb.value == 1) {
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						value ="1";
					}else{
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);						
					}
					if(databaseHelper.getCount(Const.DB_ALLWAYS_ON)<=0) databaseHelper.insertSingle(Const.DB_ALLWAYS_ON, value);
					else databaseHelper.updateSingle(Const.DB_ALLWAYS_ON, value);
				}	
	    });
	    alwaysOnButton.setValueForState(alwaysOn);
	    
	    
	    // Plays a bundled track in a loop. The player is created on first use and paused, not
	    // released, when the toggle turns off.
	    XButton musicPlayButton = (XButton)findViewById(R.id.music_play_button);
	    musicPlayButton.xButtonType = Const.XButtonTypeClickable;
	    musicPlayButton.setImageGroup(R.drawable.a5f003, R.drawable.a5f004);
	    musicPlayButton.setXButtonOnClickListener(new XButtonOnClickListener(){			
				@Override
				public void onClick(View sender) {
					XButton xb = (XButton)sender;
					xb.setValueForState((xb.value + 1) % 2);
					
					if(xb.value == 1) {
						if(mMediaPlayer == null) {
							mMediaPlayer = MediaPlayer.create(MainActivity.this, R.raw.star);
							mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					    	mMediaPlayer.setLooping(true);
						}
						mMediaPlayer.start();
						
					}else {
						if(mMediaPlayer != null) mMediaPlayer.pause();
					}
				}
					
	    });
	    // The music toggle is hidden, so its listener runs only if the button is made visible.
	    musicPlayButton.setVisibility(View.INVISIBLE);
	    
	    XButton hAboutButton = (XButton)findViewById(R.id.h_about_button);
	    hAboutButton.xButtonType = Const.XButtonTypeClickable;
	    hAboutButton.setXButtonOnClickListener(new XButtonOnClickListener(){			
				@Override
				public void onClick(View sender) {
					// Names the stock browser component explicitly; the catch below drops it if
					// that activity is absent.
					Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("http://www.vendor.example")); 
					intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity"); 
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// Without that browser, the page opens in any other.
						intent.setComponent(null);
						startActivity(intent);
					}
				}				    	
	    });
	 
	 // Command buttons send their messageId through the delegate on tap, and the image pair gives
	 // the looks for state 0 and 1.
	 XButton powerButton = (XButton)findViewById(R.id.power_button);
	 powerButton.setImageGroup(R.drawable.a1a001, R.drawable.a1a002);
	 powerButton.xButtonType = Const.XButtonTypeCommand;
	 powerButton.messageId = BluetoothTransfer.H10_KEY_POWER_SWITCH;
	 
	 
	 // Main-menu auto programs AUTO_0 to AUTO_5 share ids with the auto layout's buttons. Each
	 // picks its …101/…102 images when bIsNewProc is set and …001/…002 otherwise. The tick handler
	 // swaps them if the chair later reports a different flag.
	 XButton recoverButton = (XButton)findViewById(R.id.recover_button);
	 if(bIsNewProc){
		 recoverButton.setImageGroup(R.drawable.a1f101, R.drawable.a1f102);
	 }else{
		 recoverButton.setImageGroup(R.drawable.a1f001, R.drawable.a1f002);
	 }
	
	 recoverButton.xButtonType = Const.XButtonTypeCommand;
	 recoverButton.messageId = BluetoothTransfer.H10_KEY_CHAIR_AUTO_0;
	 
	
	 XButton strechButton = (XButton)findViewById(R.id.strech_button);
	 if(bIsNewProc){
		 strechButton.setImageGroup(R.drawable.a1g101, R.drawable.a1g102);
	 }else{
		 strechButton.setImageGroup(R.drawable.a1g001, R.drawable.a1g002);
	 }
	
	 strechButton.xButtonType = Const.XButtonTypeCommand;
	 strechButton.messageId = BluetoothTransfer.H10_KEY_CHAIR_AUTO_1;
	 
	
	 XButton relaxButton = (XButton)findViewById(R.id.relax_button);
	 if(bIsNewProc){
		 relaxButton.setImageGroup(R.drawable.a1h101, R.drawable.a1h102);
	 }else{
		 relaxButton.setImageGroup(R.drawable.a1h001, R.drawable.a1h002);
	 }
	
	 relaxButton.xButtonType = Const.XButtonTypeCommand;
	 relaxButton.messageId = BluetoothTransfer.H10_KEY_CHAIR_AUTO_2;
	 
	
	 XButton painRecoverButton = (XButton)findViewById(R.id.pain_recover_button);
	 if(bIsNewProc){
		 painRecoverButton.setImageGroup(R.drawable.a1i101, R.drawable.a1i102);
	 }else{
		 painRecoverButton.setImageGroup(R.drawable.a1i001, R.drawable.a1i002);
	 }
	 
	
	 painRecoverButton.xButtonType = Const.XButtonTypeCommand;
	 painRecoverButton.messageId = BluetoothTransfer.H10_KEY_CHAIR_AUTO_3;
	 
	
	 XButton upperBodyAutoButton = (XButton)findViewById(R.id.upper_body_auto_button);
	if(bIsNewProc){
		 upperBodyAutoButton.setImageGroup(R.drawable.a1j101, R.drawable.a1j102);
	 }else{
		 upperBodyAutoButton.setImageGroup(R.drawable.a1j001, R.drawable.a1j002);
	 }
	 upperBodyAutoButton.xButtonType = Const.XButtonTypeCommand;
	 upperBodyAutoButton.messageId = BluetoothTransfer.H10_KEY_CHAIR_AUTO_4;
	 
	
	 XButton lowerBodyAutoButton = (XButton)findViewById(R.id.lower_body_auto_button);
	 if(bIsNewProc ){
		 lowerBodyAutoButton.setImageGroup(R.drawable.a1k101, R.drawable.a1k102);	
	 }else{
		 lowerBodyAutoButton.setImageGroup(R.drawable.a1k001, R.drawable.a1k002);
	 }
	
	 lowerBodyAutoButton.xButtonType = Const.XButtonTypeCommand;
	 lowerBodyAutoButton.messageId = BluetoothTransfer.H10_KEY_CHAIR_AUTO_5;
	 
	 // Adjust buttons carry a START and a STOP id. These ids, together with the zero-gravity ones,
	 // are the only commands the delegate lets through while the chair is off, and taps on them do
	 // not reset userOperationTimePast.
	 XButton shoulderUpButton = (XButton)findViewById(R.id.shoulder_up_button);
	 shoulderUpButton.xButtonType = Const.XButtonTypeAdjust;
	 shoulderUpButton.firstMessageId = BluetoothTransfer.H10_KEY_WALK_UP_START;
	 shoulderUpButton.secondMessageId = BluetoothTransfer.H10_KEY_WALK_UP_STOP;
	 
	 XButton shoulderDownButton = (XButton)findViewById(R.id.shoulder_down_button);
	 shoulderDownButton.xButtonType = Const.XButtonTypeAdjust;
	 shoulderDownButton.firstMessageId = BluetoothTransfer.H10_KEY_WALK_DOWN_START;
	 shoulderDownButton.secondMessageId = BluetoothTransfer.H10_KEY_WALK_DOWN_STOP;

	 XButton backUpButton = (XButton)findViewById(R.id.back_up_button);
	 backUpButton.xButtonType = Const.XButtonTypeAdjust;
	 backUpButton.firstMessageId = BluetoothTransfer.H10_KEY_BACKPAD_UP_START;
	 backUpButton.secondMessageId = BluetoothTransfer.H10_KEY_BACKPAD_UP_STOP;
	 
	 XButton backDownButton = (XButton)findViewById(R.id.back_down_button);
	 backDownButton.xButtonType = Const.XButtonTypeAdjust;
	 backDownButton.firstMessageId = BluetoothTransfer.H10_KEY_BACKPAD_DOWN_START;
	 backDownButton.secondMessageId = BluetoothTransfer.H10_KEY_BACKPAD_DOWN_STOP;
	 
	 XButton legUpButton = (XButton)findViewById(R.id.leg_up_button);
	 legUpButton.xButtonType = Const.XButtonTypeAdjust;
	 legUpButton.firstMessageId = BluetoothTransfer.H10_KEY_LEGPAD_UP_START;
	 legUpButton.secondMessageId = BluetoothTransfer.H10_KEY_LEGPAD_UP_STOP;
	 
	 XButton legDownButton = (XButton)findViewById(R.id.leg_down_button);
	 legDownButton.xButtonType = Const.XButtonTypeAdjust;
	 legDownButton.firstMessageId = BluetoothTransfer.H10_KEY_LEGPAD_DOWN_START;
	 legDownButton.secondMessageId = BluetoothTransfer.H10_KEY_LEGPAD_DOWN_STOP;
	
	 // Auto-layout copies of the six programs; the tick handler lights both sets together from
	 // nBackSubRunMode.
	 XButton aRecoverButton = (XButton)findViewById(R.id.a_recover_button);
	 if(bIsNewProc ){
		 aRecoverButton.setImageGroup(R.drawable.a2b101, R.drawable.a2b102);
	 }else{
		 aRecoverButton.setImageGroup(R.drawable.a2b001, R.drawable.a2b002);
	 }
	 
	 aRecoverButton.xButtonType = Const.XButtonTypeCommand;
	 aRecoverButton.messageId = BluetoothTransfer.H10_KEY_CHAIR_AUTO_0;
	 
	 XButton aStrechButton = (XButton)findViewById(R.id.a_strech_button);
	 if(bIsNewProc ){
		 aStrechButton.setImageGroup(R.drawable.a2c101, R.drawable.a2c102);
	 }else{
		 aStrechButton.setImageGroup(R.drawable.a2c001, R.drawable.a2c002);
	 }
	 aStrechButton.xButtonType = Const.XButtonTypeCommand;
	 aStrechButton.messageId = BluetoothTransfer.H10_KEY_CHAIR_AUTO_1;
	 

	 XButton aRelaxButton = (XButton)findViewById(R.id.a_relax_button);
	 if(bIsNewProc ){
		 aRelaxButton.setImageGroup(R.drawable.a2d101, R.drawable.a2d102);
	 }else{
		 aRelaxButton.setImageGroup(R.drawable.a2d001, R.drawable.a2d002);
	 }
	 aRelaxButton.xButtonType = Const.XButtonTypeCommand;
	 aRelaxButton.messageId = BluetoothTransfer.H10_KEY_CHAIR_AUTO_2;
	 
	 
	 XButton aPainRecoverButton = (XButton)findViewById(R.id.a_pain_recover_button);
	 if(bIsNewProc ){
		 aPainRecoverButton.setImageGroup(R.drawable.a2e101, R.drawable.a2e102);
	 }else{
		 aPainRecoverButton.setImageGroup(R.drawable.a2e001, R.drawable.a2e002);
	 }
	 aPainRecoverButton.xButtonType = Const.XButtonTypeCommand;
	 aPainRecoverButton.messageId = BluetoothTransfer.H10_KEY_CHAIR_AUTO_3;
	 
	 
	 XButton aUpperBodyAutoButton = (XButton)findViewById(R.id.a_upper_body_auto_button);
	 if(bIsNewProc){
		 aUpperBodyAutoButton.setImageGroup(R.drawable.a2f101, R.drawable.a2f102);
	 }else{
		 aUpperBodyAutoButton.setImageGroup(R.drawable.a2f001, R.drawable.a2f002);
	 }
	 aUpperBodyAutoButton.xButtonType = Const.XButtonTypeCommand;
	 aUpperBodyAutoButton.messageId = BluetoothTransfer.H10_KEY_CHAIR_AUTO_4;
	 
	 XButton aLowerBodyAutoButton = (XButton)findViewById(R.id.a_lower_body_auto_button);
	 if(bIsNewProc){
		 aLowerBodyAutoButton.setImageGroup(R.drawable.a2g101, R.drawable.a2g102);
	 }else{
		 aLowerBodyAutoButton.setImageGroup(R.drawable.a2g001, R.drawable.a2g002);
	 }
	 aLowerBodyAutoButton.xButtonType = Const.XButtonTypeCommand;
	 aLowerBodyAutoButton.messageId = BluetoothTransfer.H10_KEY_CHAIR_AUTO_5;
	 
	 // Airbag auto sends one command. Its state follows airbagAuto, which also turns the roller
	 // buttons into plain commands.
	 XButton aAirbagAutoButton = (XButton)findViewById(R.id.a_airbag_auto_button);
	 aAirbagAutoButton.setImageGroup(R.drawable.a2k001, R.drawable.a2k002);
	 aAirbagAutoButton.xButtonType = Const.XButtonTypeCommand;
	 aAirbagAutoButton.messageId = BluetoothTransfer.H10_KEY_AIRBAG_AUTO;	 

	 // Heat appears in both layouts, and the tick handler lights both from bKeyWaistHeat.
	 XButton aHeatButton = (XButton)findViewById(R.id.a_heat_button);
	 aHeatButton.setImageGroup(R.drawable.a2m001, R.drawable.a2m002);
	 aHeatButton.xButtonType = Const.XButtonTypeCommand;
	 aHeatButton.messageId = BluetoothTransfer.H10_KEY_HEAT;
	 
	 // Technique buttons. While back sub mode is 7, the tick handler lights exactly one of them
	 // from nMaunalSubMode: 1 m_knead, 2 m_knock, 3 m_knead_knock, 4 m_tap, 5 m_shiatu, 6 m_music.
	 XButton mKneadButton = (XButton)findViewById(R.id.m_knead_button);
	 mKneadButton.setImageGroup(R.drawable.a3b001, R.drawable.a3b002);
	 mKneadButton.xButtonType = Const.XButtonTypeCommand;
	 mKneadButton.messageId = BluetoothTransfer.H10_KEY_KNEAD;
	 
	 
	 XButton mTapButton = (XButton)findViewById(R.id.m_tap_button);
	 mTapButton.setImageGroup(R.drawable.a3c001, R.drawable.a3c002);
	 mTapButton.xButtonType = Const.XButtonTypeCommand;
	 mTapButton.messageId = BluetoothTransfer.H10_KEY_SOFT_KNOCK;
	 
	 
	 XButton mKnockButton = (XButton)findViewById(R.id.m_knock_button);
	 mKnockButton.setImageGroup(R.drawable.a3d001, R.drawable.a3d002);
	 mKnockButton.xButtonType = Const.XButtonTypeCommand;
	 mKnockButton.messageId = BluetoothTransfer.H10_KEY_KNOCK;
	 
	 
	 XButton mShiatuButton = (XButton)findViewById(R.id.m_shiatu_button);
	 mShiatuButton.setImageGroup(R.drawable.a3e001, R.drawable.a3e002);
	 mShiatuButton.xButtonType = Const.XButtonTypeCommand;
	 mShiatuButton.messageId = BluetoothTransfer.H10_KEY_PRESS;
	 
	 
	 XButton mKneadKnockButton = (XButton)findViewById(R.id.m_knead_knock_button);
	 mKneadKnockButton.setImageGroup(R.drawable.a3f001, R.drawable.a3f002);
	 mKneadKnockButton.xButtonType = Const.XButtonTypeCommand;
	 mKneadKnockButton.messageId = BluetoothTransfer.H10_KEY_WAVELET;
	 
	 
	 XButton mMusicButton = (XButton)findViewById(R.id.m_music_button);
	 mMusicButton.setImageGroup(R.drawable.a3g001, R.drawable.a3g002);
	 mMusicButton.xButtonType = Const.XButtonTypeCommand;
	 mMusicButton.messageId = BluetoothTransfer.H10_KEY_MUSIC;
	 
	 
	 XButton mHeatButton = (XButton)findViewById(R.id.m_heat_button);
	 mHeatButton.setImageGroup(R.drawable.a3n001, R.drawable.a3n002);
	 mHeatButton.xButtonType = Const.XButtonTypeCommand;
	 mHeatButton.messageId = BluetoothTransfer.H10_KEY_HEAT;
	
	 
	 // Leg stretch and shrink are press-and-hold pairs. They are dimmed and blocked when the chair
	 // reports bHasNoLegExtend.
	 XButton mLegStrechButton = (XButton)findViewById(R.id.m_leg_strech_button);	 
	 
	 mLegStrechButton.xButtonType = Const.XButtonTypeAdjust;
	 mLegStrechButton.firstMessageId = BluetoothTransfer.H10_KEY_LEGSTRETCH_START;
	 mLegStrechButton.secondMessageId = BluetoothTransfer.H10_KEY_LEGSTRETCH_STOP;
	
	 
	 XButton mLegShrinkButton = (XButton)findViewById(R.id.m_leg_shrink_button);	
	 mLegShrinkButton.xButtonType = Const.XButtonTypeAdjust;
	 mLegShrinkButton.firstMessageId = BluetoothTransfer.H10_KEY_LEGSHRINK_START;
	 mLegShrinkButton.secondMessageId = BluetoothTransfer.H10_KEY_LEGSHRINK_STOP;
	 
	 // Every popover is bounded to the full display width and this content height.
	 int h = (int) getResources().getDimension(R.dimen.contentHeight);
	 
	 // A tap sends ZERO_GRAVITY, and the popover offers the three preset ids. The six group images
	 // are two per preset, and the tick handler sets the state from zeroLocate.
	 XButton menuZeroButton = (XButton)findViewById(R.id.menu_zero_button);
	 menuZeroButton.xButtonType = Const.XButtonTypeCommand;
	 menuZeroButton.messageId = BluetoothTransfer.H10_KEY_ZERO_GRAVITY;
	 menuZeroButton.setBackgroundResource(R.drawable.a1n001);
	 menuZeroButton.setImageGroup(R.drawable.a1n001, R.drawable.a1n002);
	 menuZeroButton.popOverController  =  new PopOverController(this, 
			 (RelativeLayout)findViewById(R.id.screen_view),
			 menuZeroButton, 
			 new Rect(0, 0,  display.getWidth(), h), 
			 popOutView,
			 popLayout,
			 (ViewGroup)findViewById(R.id.main_view));
	 menuZeroButton.setButtonGroupImages(R.drawable.a1n003, R.drawable.a1n004, R.drawable.a1n005,
			 R.drawable.a1n006, R.drawable.a1n007, R.drawable.a1n008);
	 menuZeroButton.setMessageGroup(BluetoothTransfer.H10_KEY_ZERO_GRAVITY0, BluetoothTransfer.H10_KEY_ZERO_GRAVITY1, BluetoothTransfer.H10_KEY_ZERO_GRAVITY2);	
	 
	 // Slide-out button whose seven state images cover airBagStrength values 0 to 6; the tick
	 // handler writes that value straight into its state. The twelve group images give two looks
	 // for each of six options.
	 XButton aAirbagStrengthButton = (XButton)findViewById(R.id.a_airbag_strength_button);
	 aAirbagStrengthButton.xButtonType = Const.XButtonTypeSlideOut;
	 aAirbagStrengthButton.setBackgroundResource(R.drawable.a2j001);
	 
	 aAirbagStrengthButton.setImageGroup(R.drawable.a2j001, 
			 R.drawable.a2j021, R.drawable.a2j022, R.drawable.a2j023, R.drawable.a2j024, R.drawable.a2j025, R.drawable.a2j026
			 );
	 aAirbagStrengthButton.popOverController  =  new PopOverController(this, 
			 (RelativeLayout)findViewById(R.id.screen_view),
			 aAirbagStrengthButton, 
			 new Rect(0, 0,  display.getWidth(), h), 
			 popOutView,
			 popLayout,
			 (ViewGroup)findViewById(R.id.main_view));
	 	 				
	 aAirbagStrengthButton.setButtonGroupImages(R.drawable.a2j005, R.drawable.a2j006,
			 R.drawable.a2j007, R.drawable.a2j008, R.drawable.a2j009, R.drawable.a2j010, 
			 R.drawable.a2j011, R.drawable.a2j012,R.drawable.a2j013, R.drawable.a2j014, 
			 R.drawable.a2j015, R.drawable.a2j016);
	 aAirbagStrengthButton.setMessageGroup(BluetoothTransfer.H10_KEY_AIRBAG_STRENGTH_0, BluetoothTransfer.H10_KEY_AIRBAG_STRENGTH_1,  BluetoothTransfer.H10_KEY_AIRBAG_STRENGTH_2, BluetoothTransfer.H10_KEY_AIRBAG_STRENGTH_3 ,
			 BluetoothTransfer.H10_KEY_AIRBAG_STRENGTH_4, BluetoothTransfer.H10_KEY_AIRBAG_STRENGTH_5, BluetoothTransfer.H10_KEY_AIRBAG_STRENGTH_5);
	 
	 // The roller starts with messageId ROLLER_0. The tick handler switches it to ROLLER_2 while
	 // the roller is disabled and back to ROLLER_0 when it is enabled, and makes it a plain
	 // command while airbag auto is on.
	 XButton aRollerButton = (XButton)findViewById(R.id.a_roller_button);
	 aRollerButton.xButtonType = Const.XButtonTypeSlideOut;
	 aRollerButton.setBackgroundResource(R.drawable.a2l001);
	 aRollerButton.setImageGroup(R.drawable.a2l001, R.drawable.a2l021, 
			 R.drawable.a2l022, R.drawable.a2l023
			 );
	 
	 aRollerButton.popOverController  =  new PopOverController(this, 
			 (RelativeLayout)findViewById(R.id.screen_view),
			 aRollerButton, 
			 new Rect(0, 0,  display.getWidth(), h), 
			 popOutView,
			 popLayout,
			 (ViewGroup)findViewById(R.id.main_view));
	 	 				
	 aRollerButton.setButtonGroupImages(R.drawable.a2l005, R.drawable.a2l006,
			 R.drawable.a2l007, R.drawable.a2l008, R.drawable.a2l009, R.drawable.a2l010, 
			 R.drawable.a2l011, R.drawable.a2l012);
	 aRollerButton.setMessageGroup(BluetoothTransfer.H10_KEY_ROLLER_0, BluetoothTransfer.H10_KEY_ROLLER_1, BluetoothTransfer.H10_KEY_ROLLER_2, BluetoothTransfer.H10_KEY_ROLLER_3);
	 aRollerButton.messageId = BluetoothTransfer.H10_KEY_ROLLER_0;
	 
	 // Same zero-gravity setup as the menu button, with the auto layout's base images.
	 XButton aZeroButton = (XButton)findViewById(R.id.a_zero_button);
	 aZeroButton.xButtonType = Const.XButtonTypeCommand;
	 aZeroButton.messageId = BluetoothTransfer.H10_KEY_ZERO_GRAVITY;
	 aZeroButton.setBackgroundResource(R.drawable.a2n001);
	 aZeroButton.setImageGroup(R.drawable.a2n001, R.drawable.a2n002);
	 aZeroButton.popOverController  =  new PopOverController(this, 
			 (RelativeLayout)findViewById(R.id.screen_view),
			 aZeroButton, 
			 new Rect(0, 0,  display.getWidth(), h), 
			 popOutView,
			 popLayout,
			 (ViewGroup)findViewById(R.id.main_view));
	 aZeroButton.setButtonGroupImages(R.drawable.a1n003, R.drawable.a1n004, R.drawable.a1n005,
			 R.drawable.a1n006, R.drawable.a1n007, R.drawable.a1n008);
	 aZeroButton.setMessageGroup(BluetoothTransfer.H10_KEY_ZERO_GRAVITY0, BluetoothTransfer.H10_KEY_ZERO_GRAVITY1, BluetoothTransfer.H10_KEY_ZERO_GRAVITY2);
	 
	 // Three 3D skill modes; the tick handler shows n3DSkillMode − 1, so mode 1 selects the first
	 // option.
	 XButton mode3dButton = (XButton)findViewById(R.id.mode_3d_button);
	 mode3dButton.xButtonType = Const.XButtonTypeSlideOut;
	 mode3dButton.setBackgroundResource(R.drawable.a5h0001);
	 mode3dButton.setImageGroup(R.drawable.a5j0001, R.drawable.a5k0001, R.drawable.a5l0001
			 );	 
	 
	 mode3dButton.popOverController  =  new PopOverController(this, 
			 (RelativeLayout)findViewById(R.id.screen_view),
			 mode3dButton, 
			 new Rect(0, 0,  display.getWidth(), h), 
			 popOutView,
			 popLayout,
			 (ViewGroup)findViewById(R.id.main_view));
	 	 				
	 mode3dButton.setButtonGroupImages(R.drawable.a5j0001, R.drawable.a5j0002,
			 R.drawable.a5k0001, R.drawable.a5k0002, R.drawable.a5l0001, R.drawable.a5l0002);
	 mode3dButton.setMessageGroup(BluetoothTransfer.H10_KEY_3DMODE_1, BluetoothTransfer.H10_KEY_3DMODE_2, BluetoothTransfer.H10_KEY_3DMODE_3);
	 
	 // Five 3D strengths, shown as n3DModeStrength − 1.
	 XButton strength3dButton = (XButton)findViewById(R.id.strength_3d_button);
	 mode3dButton.xButtonType = Const.XButtonTypeSlideOut;
	 strength3dButton.setBackgroundResource(R.drawable.a6a0001);
	 strength3dButton.xButtonType = Const.XButtonTypeSlideOut;
	 strength3dButton.setImageGroup(R.drawable.a6a0001, 
			 R.drawable.a6b0001, R.drawable.a6c0001, R.drawable.a6d0001, R.drawable.a6e0001
			 );
	 
	 strength3dButton.popOverController  =  new PopOverController(this, 
			 (RelativeLayout)findViewById(R.id.screen_view),
			 strength3dButton, 
			 new Rect(0, 0,  display.getWidth(), h), 
			 popOutView,
			 popLayout,
			 (ViewGroup)findViewById(R.id.main_view));
	 	 				
	 strength3dButton.setButtonGroupImages(R.drawable.a6a0001, R.drawable.a6a0002,
			 R.drawable.a6b0001, R.drawable.a6b0002, R.drawable.a6c0001, R.drawable.a6c0002, 
			 R.drawable.a6d0001, R.drawable.a6d0002,R.drawable.a6e0001, R.drawable.a6e0002
			 );	 
	 
	 strength3dButton.setMessageGroup(BluetoothTransfer.H10_KEY_3DSPEED_1, BluetoothTransfer.H10_KEY_3DSPEED_2, BluetoothTransfer.H10_KEY_3DSPEED_3, BluetoothTransfer.H10_KEY_3DSPEED_4, BluetoothTransfer.H10_KEY_3DSPEED_5);
	 
	 // Options run WIDTH_3, WIDTH_2, WIDTH_1, so the tick handler shows 3 − nKeyKneadWidth: width
	 // 3 gives index 0 (WIDTH_3) and width 1 gives index 2 (WIDTH_1).
	 XButton mExtendButton = (XButton)findViewById(R.id.m_extend_button);
	 mExtendButton.xButtonType = Const.XButtonTypeSlideOut;
	 mExtendButton.setBackgroundResource(R.drawable.a3i021);
	 mExtendButton.setImageGroup(R.drawable.a3i021, R.drawable.a3i022, 
			 R.drawable.a3i023
			 );
	 
	 mExtendButton.popOverController  =  new PopOverController(this, 
			 (RelativeLayout)findViewById(R.id.screen_view),
			 mExtendButton, 
			 new Rect(0, 0,  display.getWidth(), h), 
			 popOutView,
			 popLayout,
			 (ViewGroup)findViewById(R.id.main_view));
	 	 				
	 mExtendButton.setButtonGroupImages(R.drawable.a3i005, R.drawable.a3i006,
			 R.drawable.a3i007, R.drawable.a3i008, R.drawable.a3i009, R.drawable.a3i010
			 );
	 mExtendButton.setMessageGroup(BluetoothTransfer.H10_KEY_WIDTH_3, BluetoothTransfer.H10_KEY_WIDTH_2, BluetoothTransfer.H10_KEY_WIDTH_1);
	 
	 // Full, partial and point locate, shown as nKeyBackLocate − 1.
	 XButton mPartButton = (XButton)findViewById(R.id.m_part_button);
	 mPartButton.xButtonType = Const.XButtonTypeSlideOut;
	 mPartButton.setBackgroundResource(R.drawable.a3j021);
	 
	 mPartButton.setImageGroup(R.drawable.a3j021, R.drawable.a3j022, 
			 R.drawable.a3j023
			 );
	 
	 mPartButton.popOverController  =  new PopOverController(this, 
			 (RelativeLayout)findViewById(R.id.screen_view),
			 mPartButton, 
			 new Rect(0, 0,  display.getWidth(), h), 
			 popOutView,
			 popLayout,
			 (ViewGroup)findViewById(R.id.main_view));
	
	 mPartButton.setButtonGroupImages(R.drawable.a3j005, R.drawable.a3j006,
			 R.drawable.a3j007, R.drawable.a3j008, R.drawable.a3j009, R.drawable.a3j010
			 );
	 mPartButton.setMessageGroup(BluetoothTransfer.H10_KEY_LOCATE_FULL, BluetoothTransfer.H10_KEY_LOCATE_PARTIAL, BluetoothTransfer.H10_KEY_LOCATE_POINT);
	 
	 // Six speeds, shown as nCurKneadKnockSpeed − 1; speed 1 lights the first option.
	 XButton mVelocityButton = (XButton)findViewById(R.id.m_velocity_button);
	 mVelocityButton.xButtonType = Const.XButtonTypeSlideOut;
	 mVelocityButton.setBackgroundResource(R.drawable.a3k021);
	 mVelocityButton.setImageGroup(R.drawable.a3k021, R.drawable.a3k022, 
			 R.drawable.a3k023, R.drawable.a3k024, R.drawable.a3k025,
			 R.drawable.a3k026
			 );	 
	 mVelocityButton.popOverController  =  new PopOverController(this, 
			 (RelativeLayout)findViewById(R.id.screen_view),
			 mVelocityButton, 
			 new Rect(0, 0,  display.getWidth(), h), 
			 popOutView,
			 popLayout,
			 (ViewGroup)findViewById(R.id.main_view));
	 	 				
	 mVelocityButton.setButtonGroupImages(R.drawable.a3k005, R.drawable.a3k006,
			 R.drawable.a3k007, R.drawable.a3k008, R.drawable.a3k009, R.drawable.a3k010, 
			 R.drawable.a3k011, R.drawable.a3k012,R.drawable.a3k013, R.drawable.a3k014, 
			 R.drawable.a3k015, R.drawable.a3k016);
	 mVelocityButton.setMessageGroup(BluetoothTransfer.H10_KEY_SPEED_1, BluetoothTransfer.H10_KEY_SPEED_2, BluetoothTransfer.H10_KEY_SPEED_3, BluetoothTransfer.H10_KEY_SPEED_4, BluetoothTransfer.H10_KEY_SPEED_5, BluetoothTransfer.H10_KEY_SPEED_6);
	 
		 // Manual-layout roller, handled like the auto-layout one.
		 XButton mRollerButton = (XButton)findViewById(R.id.m_roller_button);
		 mRollerButton.xButtonType = Const.XButtonTypeSlideOut;
		 mRollerButton.setBackgroundResource(R.drawable.a3l001);
		 mRollerButton.setImageGroup(R.drawable.a3l001, R.drawable.a3l0021, 
				 R.drawable.a3l0022, R.drawable.a3l0023
				 );
		 
		 mRollerButton.popOverController  =  new PopOverController(this, 
				 (RelativeLayout)findViewById(R.id.screen_view),
				 mRollerButton, 
				 new Rect(0, 0,  display.getWidth(), h), 
				 popOutView,
				 popLayout,
				 (ViewGroup)findViewById(R.id.main_view));
		 	 				
		 mRollerButton.setButtonGroupImages(R.drawable.a3l005, R.drawable.a3l006,
				 R.drawable.a3l007, R.drawable.a3l008, R.drawable.a3l009, R.drawable.a3l010, 
				 R.drawable.a3l011, R.drawable.a3l012);
		 mRollerButton.setMessageGroup(BluetoothTransfer.H10_KEY_ROLLER_0, BluetoothTransfer.H10_KEY_ROLLER_1, BluetoothTransfer.H10_KEY_ROLLER_2, BluetoothTransfer.H10_KEY_ROLLER_3);
		 mRollerButton.messageId = BluetoothTransfer.H10_KEY_ROLLER_0;
	 
	 // Manual airbag strength mirrors the auto one; popOverClick also keeps it closed while
	 // airBagPart is 0.
	 XButton mAirbagStrengthButton = (XButton)findViewById(R.id.m_airbag_strength_button);
	
	 mAirbagStrengthButton.xButtonType = Const.XButtonTypeSlideOut;
	 mAirbagStrengthButton.setBackgroundResource(R.drawable.a3m001);
	 mAirbagStrengthButton.setImageGroup(R.drawable.a3m001, R.drawable.a3m021, 
			 R.drawable.a3m022, R.drawable.a3m023, R.drawable.a3m024,  R.drawable.a3m025, R.drawable.a3m026
			 );
	 mAirbagStrengthButton.popOverController  =  new PopOverController(this, 
			 (RelativeLayout)findViewById(R.id.screen_view),
			 mAirbagStrengthButton, 
			 new Rect(0, 0,  display.getWidth(), h), 
			 popOutView,
			 popLayout,
			 (ViewGroup)findViewById(R.id.main_view));
	 	 				
	 mAirbagStrengthButton.setButtonGroupImages(R.drawable.a2j005, R.drawable.a2j006,
			 R.drawable.a2j007, R.drawable.a2j008, R.drawable.a2j009, R.drawable.a2j010, 
			 R.drawable.a2j011, R.drawable.a2j012,R.drawable.a2j013, R.drawable.a2j014, 
			 R.drawable.a2j015, R.drawable.a2j016);
	
	 mAirbagStrengthButton.setMessageGroup(BluetoothTransfer.H10_KEY_AIRBAG_STRENGTH_0, BluetoothTransfer.H10_KEY_AIRBAG_STRENGTH_1,  BluetoothTransfer.H10_KEY_AIRBAG_STRENGTH_2, BluetoothTransfer.H10_KEY_AIRBAG_STRENGTH_3 ,
			 BluetoothTransfer.H10_KEY_AIRBAG_STRENGTH_4, BluetoothTransfer.H10_KEY_AIRBAG_STRENGTH_5, BluetoothTransfer.H10_KEY_AIRBAG_STRENGTH_5
	 
	 );
	
	 // Five airbag targets: arm, waist, back, leg and auto. The tick handler lights the button
	 // when any part or auto is active, and it sets each option's state from the chair's part
	 // flags.
	 XButton mAirpartButton = (XButton)findViewById(R.id.m_airpart_button);
	 mAirpartButton.xButtonType = Const.XButtonTypeSlideOut;
	 mAirpartButton.setBackgroundResource(R.drawable.a3p001);
	 
	 mAirpartButton.setImageGroup(R.drawable.a3p001, R.drawable.a3p002);	
	 mAirpartButton.popOverController  =  new PopOverController(this, 
			 (RelativeLayout)findViewById(R.id.screen_view),
			 mAirpartButton, 
			 new Rect(0, 0,  display.getWidth(), h), 
			 popOutView,
			 popLayout,
			 (ViewGroup)findViewById(R.id.main_view));
	 	 			
	 mAirpartButton.setButtonGroupImages(R.drawable.a3p011, R.drawable.a3p012,
	 		R.drawable.a3p009, R.drawable.a3p010, R.drawable.a3p013, R.drawable.a3p014, 
	 		R.drawable.a3p015, R.drawable.a3p016,R.drawable.a3p017, R.drawable.a3p018
			 );
		
	 mAirpartButton.setMessageGroup(BluetoothTransfer.H10_KEY_AIRBAG_LOCATE_PART_ARM, BluetoothTransfer.H10_KEY_AIRBAG_LOCATE_PART_WAIST, BluetoothTransfer.H10_KEY_AIRBAG_LOCATE_PART_BACK, BluetoothTransfer.H10_KEY_AIRBAG_LOCATE_PART_LEG, BluetoothTransfer.H10_KEY_AIRBAG_AUTO);
		
	 // Zero-gravity control of the manual layout, set up like the other two.
	 XButton manualZeroButton = (XButton)findViewById(R.id.manual_zero_button);
	 manualZeroButton.xButtonType = Const.XButtonTypeCommand;
	 manualZeroButton.messageId = BluetoothTransfer.H10_KEY_ZERO_GRAVITY;
	 manualZeroButton.setBackgroundResource(R.drawable.a3r001);
	 manualZeroButton.setImageGroup(R.drawable.a3r001, R.drawable.a3r002);
	 manualZeroButton.popOverController  =  new PopOverController(this, 
			 (RelativeLayout)findViewById(R.id.screen_view),
			 manualZeroButton, 
			 new Rect(0, 0,  display.getWidth(), h), 
			 popOutView,
			 popLayout,
			 (ViewGroup)findViewById(R.id.main_view));
	 manualZeroButton.setButtonGroupImages(R.drawable.a1n003, R.drawable.a1n004, R.drawable.a1n005,
			 R.drawable.a1n006, R.drawable.a1n007, R.drawable.a1n008);
	 manualZeroButton.setMessageGroup(BluetoothTransfer.H10_KEY_ZERO_GRAVITY0, BluetoothTransfer.H10_KEY_ZERO_GRAVITY1, BluetoothTransfer.H10_KEY_ZERO_GRAVITY2);
	 
	
	
	 // Time options of 10, 20 and 30 minutes. The tick handler shows state 1 while the chair runs
	 // and 0 at run state 0 or 1.
	 XButton sTimeSettingButton = (XButton)findViewById(R.id.s_time_setting_button);
	 sTimeSettingButton.xButtonType = Const.XButtonTypeSlideOut;
	 sTimeSettingButton.setBackgroundResource(R.drawable.a4f003);
	 sTimeSettingButton.setImageGroup(R.drawable.a4f003, R.drawable.a4f004 );
	 sTimeSettingButton.popOverController  =  new PopOverController(this, 
			 (RelativeLayout)findViewById(R.id.screen_view),
			 sTimeSettingButton, 
			 new Rect(0, 0,  display.getWidth(), h), 
			 popOutView,
			 popLayout,
			 (ViewGroup)findViewById(R.id.main_view));
	 	 				
	 sTimeSettingButton.setButtonGroupImages(R.drawable.a4f005, R.drawable.a4f006,
			 R.drawable.a4f007, R.drawable.a4f008, R.drawable.a4f009, R.drawable.a4f010
			 );
	 sTimeSettingButton.setMessageGroup(BluetoothTransfer.H10_KEY_WORK_TIME_10MIN, BluetoothTransfer.H10_KEY_WORK_TIME_20MIN, BluetoothTransfer.H10_KEY_WORK_TIME_30MIN);
	 
	 XButton programButton = (XButton)findViewById(R.id.program_button);
	 programButton.xButtonType = Const.XButtonTypeClickable;
	 // ProgramManager posts through this activity's handler, so the handler must be set before
	 // programming starts. The tap itself only asks for confirmation.
	 ProgramManager.getInstance().mHandler = mHandler;
	 programButton.setXButtonOnClickListener(new XButtonOnClickListener(){			
 			@Override
 			public void onClick(View sender) {
 				showDialog(PROGRAM_YES_NO_MESSAGE);
 			}
 				    	
 	 	}); 
	 	 
	 // Without an adapter, the toast is shown and setup stops here with mBluetoothAdapter left
	 // null. checkConnect then no longer opens the device list, and onStart skips the enable
	 // request.
	 mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	    if (mBluetoothAdapter == null) {
	    	Toast.makeText(this, getString(R.string.not_available), Toast.LENGTH_SHORT).show();
	        return;
	    }
	    
    	// The shoulder overlay swallows touches; the tick handler hides it only while a shoulder
    	// adjustment applies.
    	findViewById(R.id.shoulder_adjust_view).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
    	});
	    
    }
    
    
    
    /**
     * Handles three cases. When the adapter exists but is off, it asks the user to enable it. When
     * a service exists and is idle (state 0 or 1), it stops the service. When there is no service
     * yet, setupChat creates one. A connected service is left alone.
     */
    @Override
    public void onStart() {
        super.onStart();
        if(D) Log.e(TAG, "onStart ");
              
        // If BT is not on, request that it be enabled.
        // setupChat() will then be called during onActivityResult
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        } else if (mChatService != null) {
        	// state 0: none, 1: listen
        	if (mChatService.getState() == 0
        			|| mChatService.getState() == 1) {
                mChatService.stop();
            }
        }else{
            setupChat();
        }       
    }

    
    /**
     * Public entry point that returns to the menu layout.
     */
    public void back(){
    	showMenuLayout();
    }
    
  
    /**
     * Volume keys only set soundAdjusted and return false, so the system still changes the volume,
     * and the menu key is swallowed. Back from any sub-layout closes a popover and returns to the
     * menu. Back on the menu closes the popover and the device list and asks whether to exit,
     * except when the press only closed an open 3D mode or strength popover.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {    	
    	 
    	if((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)){
    		soundAdjusted = true;
    		return false;
    	}
    	else if(keyCode == KeyEvent.KEYCODE_MENU) {
    		return true;
    	}
    	else if(keyCode != KeyEvent.KEYCODE_BACK) {
    		// Other keys than back keep their usual handling.
    		return super.onKeyDown(keyCode, event);
    	}
    	else if(currentView != null && currentView != findViewById(R.id.menu_layout)){
    		if(PopOverController.currentPop!=null) PopOverController.currentPop.dismissPopOverView(false);
    		playClickSound();
    		back();
    		return true;
    	}
    	else{
    		 // Example: with the 3D strength popover open on the menu, back dismisses it and
    		 // shouldShowExit becomes false, so no exit dialog appears.
    		 boolean shouldShowExit = true;
    		if(PopOverController.currentPop!=null){ 
    			int id = PopOverController.currentPop.senderButton.getId();
    			shouldShowExit = !(PopOverController.currentPop.isShowing && 
						(id == R.id.mode_3d_button ||
						id == R.id.strength_3d_button)
				);
    			PopOverController.currentPop.dismissPopOverView(false);
    			
    		}
    		if(deviceListPopupWindow != null){
    			if(tmpList != null && devicesMap != null) { tmpList.clear(); devicesMap.clear(); }
    			deviceListPopupWindow.setVisibility(View.INVISIBLE);
    		}
    		if(shouldShowExit) showDialog(DIALOG_YES_NO_MESSAGE);
    		return true;
    	}
    }
    
    /**
     * Runs on every tick. After a volume key it copies the current music-stream volume into the
     * sound manager once, then clears the flag.
     */
    private void adjustSound(){
    	if(soundAdjusted){
    		 soundAdjusted = false;
    		 AudioManager audioMgr = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
    		 int sound = audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
    		 
    		 soundManager.setVolume(sound);
    	}
    }
    
    /**
     * A switch is refused while a fade-in runs and skipped if the menu is already current. The new
     * layout fades in while the others are hidden at once.
     */
    private void showMenuLayout(){
    	if(isShowing) return;
    	View temp = findViewById(R.id.menu_layout);
    	if(currentView == temp) return;
    	currentView = temp;
      	 	isShowing = true;
      	 	
      	showView(currentView);
      	findViewById(R.id.auto_layout).setVisibility(View.INVISIBLE);
      	findViewById(R.id.manual_layout).setVisibility(View.INVISIBLE);
      	findViewById(R.id.setting_layout).setVisibility(View.INVISIBLE);
      	findViewById(R.id.about_layout).setVisibility(View.INVISIBLE);    	 
    }
    
    /**
     * Same sequence as the menu switch, for the auto layout.
     */
    private void showAutoLayout(){
    	if(isShowing) return;
    	View temp = findViewById(R.id.auto_layout);
    	if(currentView == temp) return;
    	currentView = temp; 
    	isShowing = true;
    	showView(currentView);
    	
    	findViewById(R.id.menu_layout).setVisibility(View.INVISIBLE);
    	// This second showView call finds currentfadeInAnimView already set and returns, so only
    	// one fade runs.
    	showView(findViewById(R.id.auto_layout));
    	findViewById(R.id.manual_layout).setVisibility(View.INVISIBLE);
    	findViewById(R.id.setting_layout).setVisibility(View.INVISIBLE);
    	findViewById(R.id.about_layout).setVisibility(View.INVISIBLE);
    	
    }
    
    /**
     * Same sequence for the manual layout.
     */
    private void showManualLayout(){
    	if(isShowing) return;
    	View temp = findViewById(R.id.manual_layout);
    	if(currentView == temp) return;
    	currentView = temp;
    	isShowing = true;
    	showView(currentView);
    	findViewById(R.id.menu_layout).setVisibility(View.INVISIBLE);
    	findViewById(R.id.auto_layout).setVisibility(View.INVISIBLE);
    	showView(findViewById(R.id.manual_layout));
    	findViewById(R.id.setting_layout).setVisibility(View.INVISIBLE);
    	findViewById(R.id.about_layout).setVisibility(View.INVISIBLE);    	 
    }
    
    /**
     * Same sequence for the settings layout.
     */
    private void showSettingLayout(){
    	if(isShowing) return;
    	View temp = findViewById(R.id.setting_layout);
    	if(currentView == temp) return;
    	currentView = findViewById(R.id.setting_layout);
    	isShowing = true;
    	showView(currentView);
    	findViewById(R.id.menu_layout).setVisibility(View.INVISIBLE);
    	findViewById(R.id.auto_layout).setVisibility(View.INVISIBLE);
    	findViewById(R.id.manual_layout).setVisibility(View.INVISIBLE);
    	showView(findViewById(R.id.setting_layout));
    	findViewById(R.id.about_layout).setVisibility(View.INVISIBLE);
    }
    
    /**
     * Same sequence for the about layout.
     */
    private void showAboutLayout(){
    	if(isShowing) return;
    	View temp = findViewById(R.id.about_layout);
    	if(currentView == temp) return;
    	currentView = findViewById(R.id.about_layout);
    	
    	isShowing = true;
    	showView(currentView);
    	findViewById(R.id.menu_layout).setVisibility(View.INVISIBLE);
    	findViewById(R.id.auto_layout).setVisibility(View.INVISIBLE);
    	findViewById(R.id.manual_layout).setVisibility(View.INVISIBLE);
    	findViewById(R.id.setting_layout).setVisibility(View.INVISIBLE);
    	showView(findViewById(R.id.about_layout));    	
    }
    
    /**
     * Only one fade-in runs at a time; a request made while one is running is dropped, and that
     * view keeps its current visibility.
     */
    private void showView(View view){
    	if(currentfadeInAnimView != null) return;
    	 currentfadeInAnimView = view;
    	 view.startAnimation(fadeInAnim);
    }
    
    /**
     * Handles only the Bluetooth enable request. Consent creates the service and refusal closes
     * the activity; exceptions on this path are swallowed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(D) Log.d(TAG, "onActivityResult " + resultCode);
        switch (requestCode) {
        case REQUEST_ENABLE_BT:
            // When the request to enable Bluetooth returns
        	try{
	            if (resultCode == Activity.RESULT_OK) {
	                // Bluetooth is now enabled, so set up a chat session
	                setupChat();
	            } else {
	                // User did not enable Bluetooth or an error occurred
	                Log.d(TAG, "BT not enabled");
	                finish();
	            }
        	}catch(Exception e){
        		
        	}
        }
    }

    /**
     * Stops the connection and any firmware download before releasing the sound pool and the music
     * player.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(D) Log.e(TAG, "--- ON DESTROY ---");
        if(mChatService!=null)
        {
        	mChatService.stop();//停止连接
        	ProgramManager.getInstance().cancelProgram();
        }       
        isConnected = false;
        if(soundManager != null) soundManager.release();
        
        if(mMediaPlayer!=null) {
        	mMediaPlayer.release();
        	mMediaPlayer = null;
        }
      
    }
    
    /**
     * The new service reports state changes, the device name and toast requests to mHandler.
     */
    private void setupChat() {
        Log.d(TAG, "setupChat()");

        // Initialize the BluetoothChatService to perform bluetooth connections
        mChatService = new BluetoothChatService(this, mHandler);
    }
    /**
     * Host for every popover; onCreate builds it.
     */
    private static ViewGroup popLayout;
    private RelativeLayout popOutView;
   
    /**
     * Each call rescales density, clears the list and starts a new BLE scan; the window is built
     * once and later only made visible. Example with a 1920×1080 display and windowBoundSize of 20
     * px: w is 960 and h is 540, giving a 920×500 list, a 920×108 title, 320×135 buttons and a
     * 960×783 container.
     */
    private void showDevicelistWindow(){
    	dMetrics.density =(float) (PopOverController.DMETRICS_VALUE * dMetrics.heightPixels);
    	
    	if(mPairedDevicesArrayAdapter == null)  mPairedDevicesArrayAdapter = new ArrayAdapter<String>(MainActivity.this, R.layout.device_name);
        
    	mPairedDevicesArrayAdapter.clear();
    
    	// The adapter is read again, so one that appeared since onCreate is used.
    	mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    	if (mBluetoothAdapter != null) {
    		      	
            scanDevices(mPairedDevicesArrayAdapter);
        }
    	
    	// The existing window is reused, and the scan started above refills its adapter.
    	if(deviceListPopupWindow != null){
    		deviceListPopupWindow.setVisibility(View.VISIBLE);
    		return;
    	}
    	
       ListView lv = new ListView(this);
	   
       Display display = getWindowManager().getDefaultDisplay();
       
       int w = display.getWidth()/2;
       int h = display.getHeight()/2;
       
       int r = (int) getResources().getDimension(R.dimen.windowBoundSize);
       
       RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
               		w - 2 * r,
               		h - 2 * r
               );                     
       lv.setLayoutParams(lp);
        // 使用上面定义的ArrayAdapter为pop控件提供数据
       lv.setAdapter(mPairedDevicesArrayAdapter);
       lv.setOnItemClickListener(mDeviceClickListener);
       
       // A transparent cache hint and background let the box's background show through the list.
       lv.setCacheColorHint(0);
       lv.setBackgroundColor(0);
       
       TextView title = new TextView(this);
	   title.setLayoutParams(new ViewGroup.LayoutParams(
			   w - 2 * r,h/5));
	   title.setGravity(Gravity.CENTER);
	   title.setText(getString(R.string.paired_devices));
	   title.setTextSize(18);
	   title.setTextColor(getResources().getColor(R.color.black));
	   title.setBackgroundResource(R.drawable.white);
	   
       LinearLayout box = new LinearLayout(this);
	   box.setLayoutParams(new ViewGroup.LayoutParams(
			   ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

	   box.setOrientation(LinearLayout.VERTICAL);
	   box.setGravity(Gravity.CENTER);
	   mPairedDevicesArrayAdapter.notifyDataSetChanged();
	   box.setBackgroundResource(R.drawable.light_blue);
	   
	   Button rebtn = new Button(this);
	   rebtn.setText(getString(R.string.alert_dialog_refresh));
	
	   rebtn.setLayoutParams(new ViewGroup.LayoutParams(
			   w/3, h/4));
	   
	   // tmpList must be emptied before the rescan, because onDeviceFounded skips devices already
	   // in it; otherwise devices from the last scan would not be listed again.
	   rebtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				 mPairedDevicesArrayAdapter.clear();
				 if(mClient != null) mClient.stopSearch();
				 if(tmpList.size()>0) tmpList.clear();
				 if(devicesMap.size()>0) devicesMap.clear();
				 if(mClient != null) scanDevices(mPairedDevicesArrayAdapter);

			}
		   
	   });
	   
	   Button cancelbtn = new Button(this);
	   cancelbtn.setText(getString(R.string.alert_dialog_cancel));
	
	   cancelbtn.setLayoutParams(new ViewGroup.LayoutParams(
			   w/3, h/4));
	   
	   // Closing forgets the found devices, so the next open lists only new results.
	   cancelbtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				playClickSound();
				tmpList.clear();
				devicesMap.clear();
				deviceListPopupWindow.setVisibility(View.INVISIBLE);  			
			}
		   
	   });
	   
	  LinearLayout buttons = new LinearLayout(this);
	  box.setLayoutParams(new ViewGroup.LayoutParams(
			   ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	  
	  buttons.setOrientation(LinearLayout.HORIZONTAL);
	  buttons.setGravity(Gravity.CENTER_HORIZONTAL);
	  
	   buttons.addView(cancelbtn);
	   buttons.addView(rebtn);
	   box.addView(title);
       box.addView(lv);
       box.addView(buttons);
      

       RelativeLayout lpop = new RelativeLayout(this);   
       
       // The container is 29/20 of half the screen height; for example 540 becomes 783 px.
       lpop.setLayoutParams(new RelativeLayout.LayoutParams(w, h * 29/20));
       
       lpop.setBackgroundColor(Color.WHITE);
       lpop.setGravity(Gravity.CENTER);
       lpop.addView(box);
       
       RelativeLayout layout = new RelativeLayout(this);
       layout.setGravity(Gravity.CENTER);
       // Dimmed full-screen background behind the dialog box.
       layout.setBackgroundResource(R.drawable.deep_mask);
       layout.addView(lpop);
      
       layout.setLayoutParams(new LinearLayout.LayoutParams(
               ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
       // 创建一个pop控件
       deviceListPopupWindow = new RelativeLayout(this);                
       
       
       RelativeLayout.LayoutParams layoutPar = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
       // The overlay is placed in mask_view, the same parent as the popover layer.
       deviceListPopupWindow.setLayoutParams(layoutPar);
		
       ((ViewGroup)findViewById(R.id.mask_view)).addView(deviceListPopupWindow);
       
       deviceListPopupWindow.setVisibility( View.VISIBLE);
       deviceListPopupWindow.setGravity(Gravity.CENTER);
	   // 讲上面的弹窗与新建的窗口绑定
       deviceListPopupWindow.addView(layout);
       // Swallowing touches makes the list modal.
       deviceListPopupWindow.setOnTouchListener(new View.OnTouchListener() {
	    	    		
	    	    		@Override
	    	    		public boolean onTouch(View v, MotionEvent event) {
	    	    			
	    	    			return true;
	    	    		}
	       });

    }
    
    /**
     * Passes a 3000 ms interval and a count of 4 to the library's BLE search. Each found device is
     * added once to tmpList, devicesMap and the adapter.
     */
    private void scanDevices(final ArrayAdapter<String> adapter){
    
	   int timeOut = 4;
		int intervalTime = 3000;   
		SearchRequest request = new SearchRequest.Builder()
			    .searchBluetoothLeDevice(intervalTime, timeOut).build();
	  	mClient.search(request, new SearchResponse() {
	    			@Override
	    			public void onSearchStarted() {
	    			}
	    
	    			@Override
	    			public void onDeviceFounded(SearchResult device) {
	    			    
	    			    System.out.println("搜索的设备"+device.getName());
	    				BluetoothDevice tempDevice = device.device;
	    				
	    				// Nameless devices are skipped because rows and devicesMap are keyed by
	    				// name. A second device with a name already listed gets its own row but
	    				// replaces that name's address in devicesMap, so both rows lead to the
	    				// later address.
	    				if (!tmpList.contains(tempDevice) && tempDevice.getName() != null) {
	    					tmpList.add(tempDevice);
	    					devicesMap.put(tempDevice.getName(), tempDevice.getAddress());
	    					adapter.add(tempDevice.getName());
	    				}
	    			}
	    
	    			@Override
	    			public void onSearchStopped() {
	    			}
	    
	    			@Override
	    			public void onSearchCanceled() {
	    			}
	    		});
    }
    
    /**
     * The row text is the lookup key into devicesMap. When already connected to that address, only
     * a status is shown. A different address disconnects the old link, resets the service to state
     * 0 and connects to the new one. Without a connection, it connects when an address was found
     * and no connect is pending.
     */
    private AdapterView.OnItemClickListener mDeviceClickListener
        = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            // Cancel discovery because it's costly and we're about to connect
        	
        	mClient.stopSearch();

            // Look up the device address by the clicked device name
            String address = null;
            String deviceName = ((TextView)v).getText().toString();
            connectedDeviceName = deviceName;
            
            if(devicesMap != null && devicesMap.size()>0){            	
            	address = devicesMap.get(deviceName);
            	// deviceAddress follows the pick, and the timed reconnect and
            	// connectionSaveCurrent use it.
            	deviceAddress = current_device = address;
            }

            // The list is cleared and hidden before connecting; the status line then shows the
            // progress.
            tmpList.clear();
        	devicesMap.clear();
        	deviceListPopupWindow.setVisibility(View.INVISIBLE);    		
			
            if (isConnected) {
            	if(address.equals(BluetoothTransfer.connectedAddr)) showStatus("请勿重复连接");
            	else{
            		mClient.disconnect(BluetoothTransfer.connectedAddr);
    				// State 0 marks the service idle before the new connect starts.
    				mChatService.setState(0);
    				isConnected = false;
					showStatus(connectedDeviceName + " " + getString(R.string.status_connecting));
					if(!blueToothConnecting) bluetoothConnect(address);
            	}				
            }else{
            	showStatus(connectedDeviceName + " " + getString(R.string.status_connecting));
            	if(!blueToothConnecting  && address != null) bluetoothConnect(address);
            }
            
           
        }
    };
    
    /**
     * Resets the timer's counter, so the tick handler hides the status line after 10 units when
     * connected and after 25 otherwise.
     */
    private void showStatus(String status){
    	myTimer.popTextShowPast = 0;
	    findViewById(R.id.connect_view).setVisibility(View.VISIBLE);    	
	    ((TextView)findViewById(R.id.connect_text)).setText(status);
    }
   
    
    /**
     * Only service state 3 allows sending. In any other state the device list opens, provided an
     * adapter exists.
     */
    private boolean checkConnect(){
    	
    	// state 3: connected
    	boolean canSendMessage = (
    			 mChatService.getState() == 3
    			);
    	if(!canSendMessage) {
    		if(mBluetoothAdapter!=null) showDevicelistWindow();
    	}
    	
    	return canSendMessage;
    }
    
    /**
     * Write failures are swallowed, so a lost link shows up only through the service's state
     * messages.
     */
    private void sendMessage(int message) {
    	try{
    		mChatService.write(message);
    	}catch(Exception e){
    		
    	}
    }
    
    public void playClickSound(){
    	soundManager.playClick();
    }

    /**
     * An idle service (state 0 or 1) is stopped and marked for reconnect, which the tick handler
     * carries out once the new timer has run more than 10 units. A connected service (state 3)
     * sets isConnected. The handler is attached again, and the old timer's isRunningFlg is cleared
     * before initTimer starts a fresh one; on the first resume this replaces the timer started in
     * onCreate.
     */
    @Override
    public synchronized void onResume() {
        super.onResume();
        if(D) Log.e(TAG, "+ ON RESUME +");
        
        if(mChatService != null ) {
            // state 0: none, 1: listen, 3: connected
            if (mChatService.getState() == 0
            		|| mChatService.getState() == 1) {
            	 mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            	 if(mBluetoothAdapter!=null)   	reConnect = true;
                mChatService.stop();
            }else if(mChatService.getState() ==  3){
                isConnected = true;
            }
            mChatService.mHandler = mHandler;
        }
        if(myTimer!= null) myTimer.isRunningFlg = false;
        currentLan = Locale.getDefault().getLanguage();
        initTimer();
    }
    private String currentLan;
    
    
    /**
     * Closes popovers and the device list, stops the timer (onResume starts a new one) and stops
     * an idle service.
     */
    @Override
    public void onPause() {
        if(D) Log.e(TAG, "- ON PAUSE -");
        super.onPause();
        if(PopOverController.currentPop != null) PopOverController.currentPop.dismissPopOverView(false);
        if(deviceListPopupWindow != null){
        	tmpList.clear();
        	devicesMap.clear();
        	deviceListPopupWindow.setVisibility(View.INVISIBLE); 
        }       
        myTimer.isRunningFlg = false;
        
        if(mChatService != null ) {
            // state 0: none, 1: listen
            if (mChatService.getState() == 0
            		|| mChatService.getState() == 1) {
                mChatService.stop();
            }
        }   
    }
    
    @Override
    public void onStop() {
        super.onStop();
        if(D) Log.e(TAG, "-- ON STOP --");
        
    }

    /**
     * Each call creates and starts a new MyTimer that posts to mHandler; the caller stops the old
     * one through isRunningFlg.
     */
    private void initTimer(){
    	myTimer = new MyTimer();
        myTimer.isRunningFlg = true;
        myTimer.handler = mHandler;
        myTimer.start();
    }


    /**
     * Only a well-formed address is used; otherwise a toast reports the error and no connection
     * starts.
     */
    private void bluetoothConnect(String address){
    	if(BluetoothAdapter.checkBluetoothAddress(address)){
			BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
			mChatService.connect(device);
    	}
		else Toast.makeText(MainActivity.this, getString(R.string.address_error), Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Handles four message kinds: timer ticks (TIMELY_TASK), service state changes, the device
     * name and toast requests. Each runs while holding mhandlerLocker.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	synchronized(mhandlerLocker){
            switch (msg.what) {
            
            // Tick order: volume, timed reconnect, status line, then either programming progress
            // or, when not programming, the buzzer, the power masks and, every fourth tick, the
            // full state mirror.
            case Const.TIMELY_TASK: // timer tick
            	adjustSound();
            	// Nothing below runs until setupChat has created the service.
            	if(mChatService == null) return;

            	// Example: after onResume sets reConnect, ticks pass until runningPast reaches 11;
            	// then one connect to deviceAddress is tried and reConnect is cleared.
            	if(myTimer.runningPast > 10 && reConnect) {
            		reConnect = false;
            		if(!blueToothConnecting) bluetoothConnect(deviceAddress);
            	}
            		           	
            	if(blueToothConnecting){
            		showStatus(connectedDeviceName + " " + getString(R.string.status_connecting));
            	}
            	
            	// The status line stays up for more than 10 units after the last showStatus when
            	// connected, and for more than 25 otherwise.
            	if(isConnected ){
            		if(myTimer.popTextShowPast > 10){
                		findViewById(R.id.connect_view).setVisibility(View.INVISIBLE);
                	}
            	}else{
            		if(myTimer.popTextShowPast > 25){
                		findViewById(R.id.connect_view).setVisibility(View.INVISIBLE);
                	}
            	}
            	

            	BluetoothTransfer recievedState = mChatService.recievedState;
            	BluetoothTransfer currentState = mChatService.currentState;
            	// While programming, progress is copied on each tick and the state mirror is
            	// skipped. Once downloadProgramIsRun turns false, the result dialog opens and the
            	// progress dialog closes.
            	if(programming){
            		ProgramManager pm = ProgramManager.getInstance();
            		int progress = pm.getProgress();
            		programming = pm.downloadProgramIsRun;
            		if(mProgressDialog != null) mProgressDialog.setProgress(progress);
            		if(!programming){
            			if(pm.success) showDialog(DIALOG_PROGRAM_SUCCESS);
            			else showDialog(DIALOG_PROGRAM_FAILED);
            			mProgressDialog.dismiss();
            		}
            		return;
            	}
            	
            	int timeCount = myTimer.timeCount;
            	mChatService.readFlg = true;
            	// Buzzer mode comes from currentState. Modes 1 and 2 play their sample twice, more
            	// than beepShortInterval apart, then clear the mode; mode 3 plays once. Mode 1
            	// trace: count 0 plays and sets count 1; once soundPlayPast passes
            	// beepShortInterval it plays again, sets count 2 and clears the mode. A later
            	// mode-1 request with count 2 waits past beepLongInterval, zeroes the count and
            	// clears the mode without playing.
            	switch(currentState.nBuzzerMode){
            	case 1:
            		if(soundManager.soundPlayCount < 1){
            			soundManager.playSound(3);
            			soundManager.soundPlayCount++;
            			myTimer.soundPlayPast = 0;
            		}else if(soundManager.soundPlayCount < 2 && myTimer.soundPlayPast > MyTimer.beepShortInterval){
            			soundManager.playSound(3);
            			soundManager.soundPlayCount++;
            			myTimer.soundPlayPast = 0;
            			currentState.nBuzzerMode = 0;
            		}else{
            			if(myTimer.soundPlayPast > MyTimer.beepLongInterval){
            				soundManager.soundPlayCount = 0;
            				currentState.nBuzzerMode = 0;            				
            			}
            		}
            		break;
            	case 2:
            		if(soundManager.soundPlayCount < 1){
            			soundManager.playSound(4);
            			soundManager.soundPlayCount++;
            			myTimer.soundPlayPast = 0;
            		}else if(soundManager.soundPlayCount < 2 && myTimer.soundPlayPast > MyTimer.beepShortInterval){
            			soundManager.playSound(4);
            			soundManager.soundPlayCount++;
            			myTimer.soundPlayPast = 0;
            			currentState.nBuzzerMode = 0;
            		}else{
            			if(myTimer.soundPlayPast > MyTimer.beepLongInterval){
            				soundManager.soundPlayCount = 0;
            				currentState.nBuzzerMode = 0;            				
            			}
            		}
            		break;
            	case 3:
            		soundManager.playSound(5);
            		myTimer.soundPlayPast = 0;
            		currentState.nBuzzerMode = 0;
            		break;
            	}
            	
            	// true while disconnected or the chair is not running yet
            	boolean showPowerMask;
            	// Disconnected shows the connect hint. Run state 0 or 1 shows the start or settle
            	// hint and resets the time button; any other state hides the masks.
            	if(!isConnected){
            		TextView tv = (TextView)findViewById(R.id.hint_text);
            		tv.setText(getResources().getString(R.string.can_connect));
            		showPowerMask = true;
            	}else if(recievedState.nChairRunState == 0){
            		((TextView)findViewById(R.id.hint_text)).setText(getResources().getString(R.string.hint_start));
            		((XButton)findViewById(R.id.s_time_setting_button)).setValueForState(0);
            		showPowerMask = true;
            	}else if(recievedState.nChairRunState == 1){
            		((TextView)findViewById(R.id.hint_text)).setText(getResources().getString(R.string.hint_settle));
            		((XButton)findViewById(R.id.s_time_setting_button)).setValueForState(0);
            		showPowerMask = true;
            	}else {
            		if(isConnected) ((XButton)findViewById(R.id.s_time_setting_button)).setValueForState(1);
            		else((XButton)findViewById(R.id.s_time_setting_button)).setValueForState(0);
            		showPowerMask = false;            		
            	}
           
            	// Showing the mask while an auto or manual layout is open closes any popover and
            	// returns to the menu.
            	if(showPowerMask) {
            		if(currentView == findViewById(R.id.auto_layout) || currentView == findViewById(R.id.manual_layout)){
            			if( PopOverController.currentPop!=null) {
            				PopOverController.currentPop.dismissPopOverView(false);
            			}
            			showMenuLayout();
            		}
            		findViewById(R.id.power_mask_view).setVisibility(View.VISIBLE);
            		if(bIs3DMassageChair)findViewById(R.id.power_mask_view1).setVisibility(View.VISIBLE);
		    		// The hint blinks with the timer: it fades in when timeCount is 10 and out
		    		// when it is 0.
		    		if(myTimer.timeCount == 10){
		    			findViewById(R.id.hint_text).setVisibility(View.VISIBLE);	  
		    			findViewById(R.id.hint_text).startAnimation(textFadeInAnim);
		    		}
		    		if(myTimer.timeCount == 0) {
		    			findViewById(R.id.hint_text).setVisibility(View.INVISIBLE);
		    			findViewById(R.id.hint_text).startAnimation(textFadeOutAnim);
		    		}
            	}
            	else {
            		// A running chair removes textView1 and both power masks.
            		findViewById(R.id.textView1).setVisibility(View.GONE);
            		findViewById(R.id.power_mask_view).setVisibility(View.INVISIBLE);
            		if(bIs3DMassageChair) findViewById(R.id.power_mask_view1).setVisibility(View.INVISIBLE);	            		
            	}
            	
            	
            		// The full refresh happens only on ticks where timeCount is a multiple of 4
            		// (0, 4, 8, …).
            		if(myTimer.timeCount % 4 == 0){
                		idx++;
                		
                		//****************************************************
                		boolean bLocalIsNewProc = pf.getBoolean(PERFER_IS_NEW_PROC, false);
                		boolean bNewProc = (recievedState.bIsNewProc == 0) ? false : true;
                		
                		boolean b3DSetting = pf.getBoolean(PERFER_3D_SETTING, false);
                		boolean b3DSettingLastTimeMachine = (recievedState.bIs3D == 0) ? false : true;              		
                		
                		// A changed 3D flag is saved, the 3D buttons are shown or removed, and
                		// bIs3DMassageChair is updated so that the power masks follow it.
                		if(b3DSetting != b3DSettingLastTimeMachine ){
                			
                			SharedPreferences.Editor editor = pf.edit();
                	    	editor.putBoolean(PERFER_3D_SETTING, b3DSettingLastTimeMachine);
                	    	editor.commit();
                			
                			if(b3DSettingLastTimeMachine){
                	    		findViewById(R.id.mode_3d_button).setVisibility(View.VISIBLE);
                	    		findViewById(R.id.strength_3d_button).setVisibility(View.VISIBLE);
                	    		if(recievedState.nChairRunState > 1) findViewById(R.id.power_mask_view1).setVisibility(View.VISIBLE);
                	    	}else{
                	    		findViewById(R.id.mode_3d_button).setVisibility(View.GONE);
                	    		findViewById(R.id.strength_3d_button).setVisibility(View.GONE);
                	    		findViewById(R.id.power_mask_view1).setVisibility(View.GONE);	 
                	    	}
                	    	
                			bIs3DMassageChair = b3DSettingLastTimeMachine;
                		}
                		
                		// A changed program flag is saved, and all twelve auto-program buttons
                		// switch to the other image set. The old group is removed first, and
                		// postInvalidate redraws the buttons.
                		if(bLocalIsNewProc != bNewProc){
                			
                	    	SharedPreferences.Editor editor = pf.edit();
                	    	editor.putBoolean(PERFER_IS_NEW_PROC, bNewProc);
                	    	editor.commit();
                			
                			bIsNewProc = bNewProc;
                			 ((XButton)findViewById(R.id.recover_button)).removeImageGroup();
           				  ((XButton)findViewById(R.id.strech_button)).removeImageGroup();
           				  ((XButton)findViewById(R.id.relax_button)).removeImageGroup();
           				  ((XButton)findViewById(R.id.pain_recover_button)).removeImageGroup();
           				  ((XButton)findViewById(R.id.upper_body_auto_button)).removeImageGroup();
           				  ((XButton)findViewById(R.id.lower_body_auto_button)).removeImageGroup();
           				 	
           				 ((XButton)findViewById(R.id.a_recover_button)).removeImageGroup();
          				  ((XButton)findViewById(R.id.a_strech_button)).removeImageGroup();
          				  ((XButton)findViewById(R.id.a_relax_button)).removeImageGroup();
          				  ((XButton)findViewById(R.id.a_pain_recover_button)).removeImageGroup();
          				  ((XButton)findViewById(R.id.a_upper_body_auto_button)).removeImageGroup();
          				  ((XButton)findViewById(R.id.a_lower_body_auto_button)).removeImageGroup();
          				 
          				  if(bIsNewProc){
          					  ((XButton)findViewById(R.id.recover_button)).setImageGroup(R.drawable.a1f101, R.drawable.a1f102);
          					  ((XButton)findViewById(R.id.strech_button)).setImageGroup(R.drawable.a1g101, R.drawable.a1g102);
          					  ((XButton)findViewById(R.id.relax_button)).setImageGroup(R.drawable.a1h101, R.drawable.a1h102);
          					  ((XButton)findViewById(R.id.pain_recover_button)).setImageGroup(R.drawable.a1i101, R.drawable.a1i102);
          					  ((XButton)findViewById(R.id.upper_body_auto_button)).setImageGroup(R.drawable.a1j101, R.drawable.a1j102);
          					  ((XButton)findViewById(R.id.lower_body_auto_button)).setImageGroup(R.drawable.a1k101, R.drawable.a1k102);
          					  
          					 ((XButton)findViewById(R.id.a_recover_button)).setImageGroup(R.drawable.a2b101, R.drawable.a2b102);
         					  ((XButton)findViewById(R.id.a_strech_button)).setImageGroup(R.drawable.a2c101, R.drawable.a2c102);
         					  ((XButton)findViewById(R.id.a_relax_button)).setImageGroup(R.drawable.a2d101, R.drawable.a2d102);
         					  ((XButton)findViewById(R.id.a_pain_recover_button)).setImageGroup(R.drawable.a2e101, R.drawable.a2e102);
         					  ((XButton)findViewById(R.id.a_upper_body_auto_button)).setImageGroup(R.drawable.a2f101, R.drawable.a2f102);
         					  ((XButton)findViewById(R.id.a_lower_body_auto_button)).setImageGroup(R.drawable.a2g101, R.drawable.a2g102);
         					 
          				  }else{
          					 ((XButton)findViewById(R.id.recover_button)).setImageGroup(R.drawable.a1f001, R.drawable.a1f002);
             				  ((XButton)findViewById(R.id.strech_button)).setImageGroup(R.drawable.a1g001, R.drawable.a1g002);
             				  ((XButton)findViewById(R.id.relax_button)).setImageGroup(R.drawable.a1h001, R.drawable.a1h002);
             				  ((XButton)findViewById(R.id.pain_recover_button)).setImageGroup(R.drawable.a1i001, R.drawable.a1i002);
             				  ((XButton)findViewById(R.id.upper_body_auto_button)).setImageGroup(R.drawable.a1j001, R.drawable.a1j002);
             				  ((XButton)findViewById(R.id.lower_body_auto_button)).setImageGroup(R.drawable.a1k001, R.drawable.a1k002);
             				 
             				 ((XButton)findViewById(R.id.a_recover_button)).setImageGroup(R.drawable.a2b001, R.drawable.a2b002);
  							  	((XButton)findViewById(R.id.a_strech_button)).setImageGroup(R.drawable.a2c001, R.drawable.a2c002);
  							  	((XButton)findViewById(R.id.a_relax_button)).setImageGroup(R.drawable.a2d001, R.drawable.a2d002);
  							  	((XButton)findViewById(R.id.a_pain_recover_button)).setImageGroup(R.drawable.a2e001, R.drawable.a2e002);
  							  	((XButton)findViewById(R.id.a_upper_body_auto_button)).setImageGroup(R.drawable.a2f001, R.drawable.a2f002);
  							  	((XButton)findViewById(R.id.a_lower_body_auto_button)).setImageGroup(R.drawable.a2g001, R.drawable.a2g002);
          				  }
          				  
          				 findViewById(R.id.recover_button).postInvalidate();
             		      findViewById(R.id.strech_button).postInvalidate();
             		      findViewById(R.id.relax_button).postInvalidate();
             		      findViewById(R.id.pain_recover_button).postInvalidate();
            		      findViewById(R.id.upper_body_auto_button).postInvalidate();
                		  findViewById(R.id.lower_body_auto_button).postInvalidate();
                		
                		 findViewById(R.id.a_recover_button).postInvalidate();
         		  		 findViewById(R.id.a_strech_button).postInvalidate();
         		  		 findViewById(R.id.a_relax_button).postInvalidate();
         		  		 findViewById(R.id.a_pain_recover_button).postInvalidate();
         		  		 findViewById(R.id.a_upper_body_auto_button).postInvalidate();
         		  		 findViewById(R.id.a_lower_body_auto_button).postInvalidate();
                		  
                		}
                		//****************************************************
                		if(recievedState.isRock) {
                			findViewById(R.id.manual_position_adjust).setVisibility(View.VISIBLE);
                			findViewById(R.id.main_position_adjust).setVisibility(View.VISIBLE);
                			findViewById(R.id.auto_position_adjust).setVisibility(View.VISIBLE);
                			findViewById(R.id.menu_position_adjust).setVisibility(View.VISIBLE);
                		}else{
                			findViewById(R.id.manual_position_adjust).setVisibility(View.GONE);
                			findViewById(R.id.main_position_adjust).setVisibility(View.GONE);
                			findViewById(R.id.menu_position_adjust).setVisibility(View.GONE);
                			findViewById(R.id.auto_position_adjust).setVisibility(View.GONE);
                		}
                		                		                		
                		// Debug readout: the counter followed by labelled raw fields.
                		TextView debugText = ((TextView)findViewById(R.id.debug_text));
                		debugText.setText(idx+":");
                		
                		debugText.append("状态 " + recievedState.nChairRunState+" ");
                		// The reported run state is copied into currentState on every refresh.
                		currentState.nChairRunState = recievedState.nChairRunState;
                		
                		debugText.append("手法 " + recievedState.nMaunalSubMode+" ");
                		
                		debugText.append("程序 " + recievedState.nBackSubRunMode+" ");
                		
                		debugText.append("加热 " + recievedState.bKeyWaistHeat+" ");
                		
                		debugText.append("速度 " + recievedState.nCurKneadKnockSpeed +" ");
                		
                		debugText.append("宽度 " + recievedState.nKeyKneadWidth+" ");
                		
                		debugText.append("振动 " + recievedState.nKeySeatVibrateStrength+" ");
                		
                		debugText.append("气压 " + recievedState.airBagStrength+" ");

                		debugText.append("部位 " + recievedState.nKeyBackLocate+" ");
                		
                		debugText.append("时间 " + recievedState.timeSecond+" ");
                		
                		debugText.append("气阀 " + recievedState.bValveFlag+" ");
                		
                		debugText.append("滚轮 " + recievedState.bRollerEnable+" ");
                		
                		debugText.append("轮速 " + recievedState.nRollerPWM+" ");
                		
                		debugText.append("气囊部位 " + recievedState.airbagHand+" ");
                		
                		debugText.append("气囊部位 " + recievedState.airbagNeck+" ");
	                			
                		debugText.append("零重力 " + recievedState.zeroLocate+" ");
                		// When zeroLocate has changed, it is copied and the rest of this refresh
                		// is skipped; it runs on a later fourth tick where the value is unchanged.
                		if(currentState.zeroLocate != recievedState.zeroLocate) currentState.zeroLocate = recievedState.zeroLocate;
                		else{
                			
                		debugText.append("揉捏头 " + recievedState.WalkMotorPosition+" ");
                		debugText.append("体型 " + recievedState.bodyDetect+" ");
                		debugText.append("肩位 " + recievedState.bShoulderAdjust+" "); 
                		debugText.append("结果 " + recievedState.bDetectResult+" "); 
                		debugText.append("位置 " + recievedState.nFinalWalkMotorLocate+" ");
                		debugText.append("小腿 " + recievedState.nCurLegPadMotorState+" ");
                		debugText.append("靠背 " + recievedState.nCurBackPadMotorState+" ");
                		debugText.append("蜂鸣 " + recievedState.nBuzzerMode+" ");                		
                		debugText.append("音乐 " + recievedState.bMP3_AD_Enable+" ");
                		debugText.append("音量 " + recievedState.nAvrADResult+" ");
                		
                		// Everything from here to the end of the tick runs only when more than
                		// userOperationInterval (3) units have passed since the last non-adjust
                		// command, so for that long after a tap the buttons keep what the tap set.
                		if(myTimer.userOperationTimePast > userOperationInterval){
                			currentState.nChairRunState = recievedState.nChairRunState;
                			// Run state 0 shows the power button off; any other value shows it on.
                			int powerButtonState = (currentState.nChairRunState == 0) ? 0 : 1;
                			((XButton) findViewById(R.id.power_button)).setValueForState(powerButtonState);
                			
                			 // View.setAlpha needs API 11, so older systems get a zero-length
                			 // AlphaAnimation with fillAfter to hold the same alpha.
                			 if (Build.VERSION.SDK_INT < 11){
                				 // All five manual controls go back to full opacity first. The
                				 // checks below then dim to 0.4 the ones that popOverClick would
                				 // block.
                				 AlphaAnimation alphaAnimation = new AlphaAnimation(1, 1);
     		        		 	alphaAnimation.setDuration(0);
		    					alphaAnimation.setFillAfter(true);
		    					findViewById(R.id.m_velocity_button).startAnimation(alphaAnimation);
		    					findViewById(R.id.m_extend_button).startAnimation(alphaAnimation);
		    					findViewById(R.id.m_part_button).startAnimation(alphaAnimation);
		    					findViewById(R.id.m_leg_strech_button).startAnimation(alphaAnimation);
		    					findViewById(R.id.m_leg_shrink_button).startAnimation(alphaAnimation);
               				 }else{              					 
		                					findViewById(R.id.m_velocity_button).setAlpha(1.0f);
		                					findViewById(R.id.m_extend_button).setAlpha(1.0f);
		                					findViewById(R.id.m_part_button).setAlpha(1.0f);
		                					findViewById(R.id.m_leg_strech_button).setAlpha(1.0f);
		                					findViewById(R.id.m_leg_shrink_button).setAlpha(1.0f);	
	                				 }
                			                                    		
                			// Velocity is dimmed in sub modes 5 and 6.
                			if((mChatService.recievedState.nMaunalSubMode == 5 || mChatService.recievedState.nMaunalSubMode == 6) )
                			{
                				if (Build.VERSION.SDK_INT < 11){
               					 AlphaAnimation alphaAnimation = new AlphaAnimation(0.4f, 0.4f);
          		        		 	alphaAnimation.setDuration(0);
		    					alphaAnimation.setFillAfter(true);
		    					findViewById(R.id.m_velocity_button).startAnimation(alphaAnimation);
               				 }else findViewById(R.id.m_velocity_button).setAlpha(0.4f);
                			}
                			
                			// Velocity, extend and part are dimmed at run state 2, outside back
                			// sub mode 7, or at sub mode 0.
                			if(mChatService.recievedState.nChairRunState == 2 || mChatService.recievedState.nBackSubRunMode != 7 || 
                					mChatService.recievedState.nMaunalSubMode == 0)
                			{
                				if (Build.VERSION.SDK_INT < 11){
                					 AlphaAnimation alphaAnimation = new AlphaAnimation(0.4f, 0.4f);
           		        		 	alphaAnimation.setDuration(0);
		    					alphaAnimation.setFillAfter(true);
		    					findViewById(R.id.m_velocity_button).startAnimation(alphaAnimation);
		    					findViewById(R.id.m_extend_button).startAnimation(alphaAnimation);
		    					findViewById(R.id.m_part_button).startAnimation(alphaAnimation);
                				 }else{
		                					findViewById(R.id.m_velocity_button).setAlpha(0.4f);
		                					findViewById(R.id.m_extend_button).setAlpha(0.4f);
		                					findViewById(R.id.m_part_button).setAlpha(0.4f);
		                					 
	                				 }
                			}
                		
                					// Extend is dimmed in sub modes 1, 3, 6 and 7.
                					if(((mChatService.recievedState.nMaunalSubMode == 1) ||
                							(mChatService.recievedState.nMaunalSubMode == 3)
                							|| (mChatService.recievedState.nMaunalSubMode == 6)
                							|| (mChatService.recievedState.nMaunalSubMode == 7)
                							))
                			{
                				if (Build.VERSION.SDK_INT < 11){
               					 AlphaAnimation alphaAnimation = new AlphaAnimation(0.4f, 0.4f);
          		        		 	alphaAnimation.setDuration(0);
		    					alphaAnimation.setFillAfter(true);
		    					findViewById(R.id.m_extend_button).startAnimation(alphaAnimation);
               				 }else findViewById(R.id.m_extend_button).setAlpha(0.4f);
                			}
                			
                			// Leg stretch and shrink are dimmed when the chair has no leg
                			// extension.
                			if(mChatService.recievedState.bHasNoLegExtend ==  1)
                			{
                				if (Build.VERSION.SDK_INT < 11){
                					 AlphaAnimation alphaAnimation = new AlphaAnimation(0.4f, 0.4f);
           		        		 	alphaAnimation.setDuration(0);
		    					alphaAnimation.setFillAfter(true);
		    					findViewById(R.id.m_leg_strech_button).startAnimation(alphaAnimation);
		    					findViewById(R.id.m_leg_shrink_button).startAnimation(alphaAnimation);
                				 }else{
                					 	findViewById(R.id.m_leg_strech_button).setAlpha(0.4f);
                					 	findViewById(R.id.m_leg_shrink_button).setAlpha(0.4f);
		                				 } 
                			}                		
	                		
	                		// Technique buttons follow the chair only while back sub mode is 7; in
	                		// other modes they keep their last states. A sub mode outside 1 to 6
	                		// clears them all.
	                		if(recievedState.nBackSubRunMode == 7){
	                			switch(recievedState.nMaunalSubMode){
	                			case 1:
	                				((XButton) findViewById(R.id.m_knead_button)).setValueForState(1);
	                				((XButton) findViewById(R.id.m_tap_button)).setValueForState(0);
	                        		((XButton) findViewById(R.id.m_knock_button)).setValueForState(0);
	                        		((XButton) findViewById(R.id.m_shiatu_button)).setValueForState(0);
	                        		((XButton) findViewById(R.id.m_knead_knock_button)).setValueForState(0);
	                        		((XButton) findViewById(R.id.m_music_button)).setValueForState(0);
	                        			
	                				break;
	                			case 2:
	                				((XButton) findViewById(R.id.m_knead_button)).setValueForState(0);
	                				((XButton) findViewById(R.id.m_tap_button)).setValueForState(0);
	                        		((XButton) findViewById(R.id.m_knock_button)).setValueForState(1);
	                        		((XButton) findViewById(R.id.m_shiatu_button)).setValueForState(0);
	                        		((XButton) findViewById(R.id.m_knead_knock_button)).setValueForState(0);
	                        		((XButton) findViewById(R.id.m_music_button)).setValueForState(0);
	                				break;
	                			case 3:
	                				((XButton) findViewById(R.id.m_knead_button)).setValueForState(0);
	                				((XButton) findViewById(R.id.m_tap_button)).setValueForState(0);
	                        		((XButton) findViewById(R.id.m_knock_button)).setValueForState(0);
	                        		((XButton) findViewById(R.id.m_shiatu_button)).setValueForState(0);
	                        		((XButton) findViewById(R.id.m_knead_knock_button)).setValueForState(1);
	                        		((XButton) findViewById(R.id.m_music_button)).setValueForState(0);
		                				break;
	                			case 4:
	                				((XButton) findViewById(R.id.m_knead_button)).setValueForState(0);
	                				((XButton) findViewById(R.id.m_tap_button)).setValueForState(1);
	                        		((XButton) findViewById(R.id.m_knock_button)).setValueForState(0);
	                        		((XButton) findViewById(R.id.m_shiatu_button)).setValueForState(0);
	                        		((XButton) findViewById(R.id.m_knead_knock_button)).setValueForState(0);
	                        		((XButton) findViewById(R.id.m_music_button)).setValueForState(0);
		                				break;
	                			case 5:
	                				((XButton) findViewById(R.id.m_knead_button)).setValueForState(0);
	                				((XButton) findViewById(R.id.m_tap_button)).setValueForState(0);
	                        		((XButton) findViewById(R.id.m_knock_button)).setValueForState(0);
	                        		((XButton) findViewById(R.id.m_shiatu_button)).setValueForState(1);
	                        		((XButton) findViewById(R.id.m_knead_knock_button)).setValueForState(0);
	                        		((XButton) findViewById(R.id.m_music_button)).setValueForState(0);
		                				break;
	                			case 6:
	                				((XButton) findViewById(R.id.m_knead_button)).setValueForState(0);
	                				((XButton) findViewById(R.id.m_tap_button)).setValueForState(0);
	                        		((XButton) findViewById(R.id.m_knock_button)).setValueForState(0);
	                        		((XButton) findViewById(R.id.m_shiatu_button)).setValueForState(0);
	                        		((XButton) findViewById(R.id.m_knead_knock_button)).setValueForState(0);
	                        		((XButton) findViewById(R.id.m_music_button)).setValueForState(1);
		                				break;
	                			default:
	                				((XButton) findViewById(R.id.m_knead_button)).setValueForState(0);
	                				((XButton) findViewById(R.id.m_tap_button)).setValueForState(0);
	                        		((XButton) findViewById(R.id.m_knock_button)).setValueForState(0);
	                        		((XButton) findViewById(R.id.m_shiatu_button)).setValueForState(0);
	                        		((XButton) findViewById(R.id.m_knead_knock_button)).setValueForState(0);
	                        		((XButton) findViewById(R.id.m_music_button)).setValueForState(0);
	                				break;
	                			}
	                		}
	                		// Both copies of the auto programs light the entry for modes 1 to 6;
	                		// any other mode clears them all.
	                		switch(recievedState.nBackSubRunMode){
	                		case 1:
	                			((XButton) findViewById(R.id.recover_button)).setValueForState(1);
	                			((XButton) findViewById(R.id.strech_button)).setValueForState(0);
	                			((XButton) findViewById(R.id.relax_button)).setValueForState(0);
	                			((XButton) findViewById(R.id.pain_recover_button)).setValueForState(0);
	                			((XButton) findViewById(R.id.upper_body_auto_button)).setValueForState(0);
	                			((XButton) findViewById(R.id.lower_body_auto_button)).setValueForState(0);
	                			
	                			 ((XButton) findViewById(R.id.a_recover_button)).setValueForState(1);
	                   			 ((XButton) findViewById(R.id.a_strech_button)).setValueForState(0);
	                   			 ((XButton) findViewById(R.id.a_relax_button)).setValueForState(0);
	                   			 ((XButton) findViewById(R.id.a_pain_recover_button)).setValueForState(0);
	                   			 ((XButton) findViewById(R.id.a_upper_body_auto_button)).setValueForState(0);
	                   			 ((XButton) findViewById(R.id.a_lower_body_auto_button)).setValueForState(0);
	                   			
	                			break;
	                		case 2:
	                			((XButton) findViewById(R.id.recover_button)).setValueForState(0);
	                			((XButton) findViewById(R.id.strech_button)).setValueForState(1);
	                			((XButton) findViewById(R.id.relax_button)).setValueForState(0);
	                			((XButton) findViewById(R.id.pain_recover_button)).setValueForState(0);
	                			((XButton) findViewById(R.id.upper_body_auto_button)).setValueForState(0);
	                			((XButton) findViewById(R.id.lower_body_auto_button)).setValueForState(0);	                			
	                			
	                			 ((XButton) findViewById(R.id.a_recover_button)).setValueForState(0);
	                   			 ((XButton) findViewById(R.id.a_strech_button)).setValueForState(1);
	                   			 ((XButton) findViewById(R.id.a_relax_button)).setValueForState(0);
	                   			 ((XButton) findViewById(R.id.a_pain_recover_button)).setValueForState(0);
	                   			 ((XButton) findViewById(R.id.a_upper_body_auto_button)).setValueForState(0);
	                   			 ((XButton) findViewById(R.id.a_lower_body_auto_button)).setValueForState(0);
	                   			
	                			break;
	                		case 3:
	                			((XButton) findViewById(R.id.recover_button)).setValueForState(0);
	                			((XButton) findViewById(R.id.strech_button)).setValueForState(0);
	                			((XButton) findViewById(R.id.relax_button)).setValueForState(1);
	                			((XButton) findViewById(R.id.pain_recover_button)).setValueForState(0);
	                			((XButton) findViewById(R.id.upper_body_auto_button)).setValueForState(0);
	                			((XButton) findViewById(R.id.lower_body_auto_button)).setValueForState(0);	                			
	                			
	                			 ((XButton) findViewById(R.id.a_recover_button)).setValueForState(0);
	                   			 ((XButton) findViewById(R.id.a_strech_button)).setValueForState(0);
	                   			 ((XButton) findViewById(R.id.a_relax_button)).setValueForState(1);
	                   			 ((XButton) findViewById(R.id.a_pain_recover_button)).setValueForState(0);
	                   			 ((XButton) findViewById(R.id.a_upper_body_auto_button)).setValueForState(0);
	                   			 ((XButton) findViewById(R.id.a_lower_body_auto_button)).setValueForState(0);
	                   			 
	                			break;
	                		case 4:
	                			((XButton) findViewById(R.id.recover_button)).setValueForState(0);
	                			((XButton) findViewById(R.id.strech_button)).setValueForState(0);
	                			((XButton) findViewById(R.id.relax_button)).setValueForState(0);
	                			((XButton) findViewById(R.id.pain_recover_button)).setValueForState(1);
	                			((XButton) findViewById(R.id.upper_body_auto_button)).setValueForState(0);
	                			((XButton) findViewById(R.id.lower_body_auto_button)).setValueForState(0);
	                			
	                			 ((XButton) findViewById(R.id.a_recover_button)).setValueForState(0);
	                   			 ((XButton) findViewById(R.id.a_strech_button)).setValueForState(0);
	                   			 ((XButton) findViewById(R.id.a_relax_button)).setValueForState(0);
	                   			 ((XButton) findViewById(R.id.a_pain_recover_button)).setValueForState(1);
	                   			 ((XButton) findViewById(R.id.a_upper_body_auto_button)).setValueForState(0);
	                   			 ((XButton) findViewById(R.id.a_lower_body_auto_button)).setValueForState(0);
	                   			
	                			break;
	                		case 5:
	                			((XButton) findViewById(R.id.recover_button)).setValueForState(0);
	                			((XButton) findViewById(R.id.strech_button)).setValueForState(0);
	                			((XButton) findViewById(R.id.relax_button)).setValueForState(0);
	                			((XButton) findViewById(R.id.pain_recover_button)).setValueForState(0);
	                			((XButton) findViewById(R.id.upper_body_auto_button)).setValueForState(1);
	                			((XButton) findViewById(R.id.lower_body_auto_button)).setValueForState(0);
	                			 ((XButton) findViewById(R.id.a_recover_button)).setValueForState(0);
	                   			 ((XButton) findViewById(R.id.a_strech_button)).setValueForState(0);
	                   			 ((XButton) findViewById(R.id.a_relax_button)).setValueForState(0);
	                   			 ((XButton) findViewById(R.id.a_pain_recover_button)).setValueForState(0);
	                   			 ((XButton) findViewById(R.id.a_upper_body_auto_button)).setValueForState(1);
	                   			 ((XButton) findViewById(R.id.a_lower_body_auto_button)).setValueForState(0);
	                   			 
	                			break;
	                		case 6:
	                			((XButton) findViewById(R.id.recover_button)).setValueForState(0);
	                			((XButton) findViewById(R.id.strech_button)).setValueForState(0);
	                			((XButton) findViewById(R.id.relax_button)).setValueForState(0);
	                			((XButton) findViewById(R.id.pain_recover_button)).setValueForState(0);
	                			((XButton) findViewById(R.id.upper_body_auto_button)).setValueForState(0);
	                			((XButton) findViewById(R.id.lower_body_auto_button)).setValueForState(1);
	                			 ((XButton) findViewById(R.id.a_recover_button)).setValueForState(0);
	                   			 ((XButton) findViewById(R.id.a_strech_button)).setValueForState(0);
	                   			 ((XButton) findViewById(R.id.a_relax_button)).setValueForState(0);
	                   			 ((XButton) findViewById(R.id.a_pain_recover_button)).setValueForState(0);
	                   			 ((XButton) findViewById(R.id.a_upper_body_auto_button)).setValueForState(0);
	                   			 ((XButton) findViewById(R.id.a_lower_body_auto_button)).setValueForState(1);
	                   			 
	                			break;
	                		default:
	                			((XButton) findViewById(R.id.recover_button)).setValueForState(0);
	                			((XButton) findViewById(R.id.strech_button)).setValueForState(0);
	                			((XButton) findViewById(R.id.relax_button)).setValueForState(0);
	                			((XButton) findViewById(R.id.pain_recover_button)).setValueForState(0);
	                			((XButton) findViewById(R.id.upper_body_auto_button)).setValueForState(0);
	                			((XButton) findViewById(R.id.lower_body_auto_button)).setValueForState(0);
	                			
	                			 ((XButton) findViewById(R.id.a_recover_button)).setValueForState(0);
	                   			 ((XButton) findViewById(R.id.a_strech_button)).setValueForState(0);
	                   			 ((XButton) findViewById(R.id.a_relax_button)).setValueForState(0);
	                   			 ((XButton) findViewById(R.id.a_pain_recover_button)).setValueForState(0);
	                   			 ((XButton) findViewById(R.id.a_upper_body_auto_button)).setValueForState(0);
	                   			 ((XButton) findViewById(R.id.a_lower_body_auto_button)).setValueForState(0);
	                   			 
	                			break;
	                		}
	                		
	                		((XButton)findViewById(R.id.a_heat_button)).setValueForState(recievedState.bKeyWaistHeat);
	                		((XButton)findViewById(R.id.m_heat_button)).setValueForState(recievedState.bKeyWaistHeat);
	                		((XButton)findViewById(R.id.m_velocity_button)).setValueForState(recievedState.nCurKneadKnockSpeed - 1);
	                		((XButton)findViewById(R.id.m_velocity_button)).updateSmallButton();
	                		
	                		((XButton)findViewById(R.id.mode_3d_button)).setValueForState(recievedState.n3DSkillMode - 1);
	                		((XButton)findViewById(R.id.mode_3d_button)).updateSmallButton();
	                		
	                		((XButton)findViewById(R.id.strength_3d_button)).setValueForState(recievedState.n3DModeStrength - 1);
	                		((XButton)findViewById(R.id.strength_3d_button)).updateSmallButton();
	                		
	                		((XButton)findViewById(R.id.m_extend_button)).setValueForState(3-recievedState.nKeyKneadWidth);
	                		((XButton)findViewById(R.id.m_extend_button)).updateSmallButton();
	                		
	                		// Air strength goes into both layouts' buttons unchanged, from 0 to 6.
	                		debugText.append("气压 " + recievedState.airBagStrength+" ");
	                		((XButton)findViewById(R.id.a_airbag_strength_button)).setValueForState(recievedState.airBagStrength);	                			
		                	((XButton)findViewById(R.id.a_airbag_strength_button)).updateSmallButton();
		                	((XButton)findViewById(R.id.m_airbag_strength_button)).setValueForState(recievedState.airBagStrength);	                			
		                	((XButton)findViewById(R.id.m_airbag_strength_button)).updateSmallButton();
	                		
	                		((XButton)findViewById(R.id.m_part_button)).setValueForState(recievedState.nKeyBackLocate - 1);
	                		((XButton)findViewById(R.id.m_part_button)).updateSmallButton();
	                		
	                		// remaining time, rounded up to whole minutes
	                		String info = "";
	                		// Example: 125 s gives 125 / 60 + 1 = 3 min, while 120 s gives exactly
	                		// 2.
	                		if(recievedState.timeSecond % 60 == 0) info = recievedState.timeSecond / 60
	                				+ getString(R.string.time_text);
	                			
	                		else info = ( recievedState.timeSecond / 60 + 1)
	                				+ getString(R.string.time_text);
	                		// Zero seconds gives empty text.
	                		if(recievedState.timeSecond == 0) info = "";
	                		// The time is hidden while the run state is 0 or 1.
	                		if(recievedState.nChairRunState == 0 || recievedState.nChairRunState == 1){
	                			findViewById(R.id.timeView).setVisibility(View.INVISIBLE);
	                			
	                		}else {
	                			findViewById(R.id.timeView).setVisibility(View.VISIBLE);	
	                			TextView timeView = (TextView)findViewById(R.id.timeView);
	                			timeView.setText(info);
	                		}
	                		
	                		((XButton)findViewById(R.id.a_airbag_auto_button)).setValueForState(recievedState.airbagAuto);
	                		// The size check guards get(4) while the option group has fewer than
	                		// five entries.
	                		if((((XButton)findViewById(R.id.m_airpart_button)).buttonGroup.size()>4))
	                			((XButton)findViewById(R.id.m_airpart_button)).buttonGroup.get(4).setValueForState(recievedState.airbagAuto);
	                			
	                		// The target button is lit when any part or auto is active, and then
	                		// set off when strength is 0; the later check wins.
	                		if(	recievedState.airBagFunPartLeg == 1 ||
	                				recievedState.airBagFunPartBackWaist == 1 ||	                				
	                				recievedState.airBagFunPartHandShoulder == 1 ||
	                				recievedState.airBagFunPartSeat == 1 ||
	                				recievedState.airbagAuto == 1  
	                				)
	                			((XButton)findViewById(R.id.m_airpart_button)).setValueForState(1);
	                		if(recievedState.airBagStrength == 0 ){
	                			((XButton)findViewById(R.id.m_airpart_button)).setValueForState(0);
	                		}
	                		
	                		// A disabled roller shows state 0 and sends ROLLER_2 on tap. An
	                		// enabled roller sends ROLLER_0 and shows nRollerPWM as its state.
	                		if(recievedState.bRollerEnable == 0){
	                			((XButton)findViewById(R.id.a_roller_button)).setValueForState(0);
	                			((XButton)findViewById(R.id.a_roller_button)).messageId = BluetoothTransfer.H10_KEY_ROLLER_2;
                				((XButton)findViewById(R.id.m_roller_button)).setValueForState(0);
                				((XButton)findViewById(R.id.m_roller_button)).messageId = BluetoothTransfer.H10_KEY_ROLLER_2;                					
	                		}else{
	                			 ((XButton)findViewById(R.id.a_roller_button)).messageId = BluetoothTransfer.H10_KEY_ROLLER_0;
	                			 ((XButton)findViewById(R.id.m_roller_button)).messageId = BluetoothTransfer.H10_KEY_ROLLER_0;
	                			((XButton)findViewById(R.id.m_roller_button)).setValueForState(recievedState.nRollerPWM);
	                			((XButton)findViewById(R.id.a_roller_button)).setValueForState(recievedState.nRollerPWM);
	                		}
	                		
	                		((XButton)findViewById(R.id.m_roller_button)).updateSmallButton();
	                		((XButton)findViewById(R.id.a_roller_button)).updateSmallButton();
	                		// With airbag auto on, both roller buttons act as plain commands
	                		// instead of opening their options.
	                		if(recievedState.airbagAuto == 1){
	                			((XButton)findViewById(R.id.m_roller_button)).xButtonType = Const.XButtonTypeCommand;
	                			((XButton)findViewById(R.id.a_roller_button)).xButtonType = Const.XButtonTypeCommand;
	                		} else{
	                			((XButton)findViewById(R.id.m_roller_button)).xButtonType = Const.XButtonTypeSlideOut;
	                			((XButton)findViewById(R.id.a_roller_button)).xButtonType = Const.XButtonTypeSlideOut;
	                		}
	                		
	                		// Options 0 to 4 follow the hand/shoulder, back/waist, seat, leg and
	                		// auto flags.
	                		if(((XButton)findViewById(R.id.m_airpart_button)).buttonGroup.size()>4){
	                			if(recievedState.airBagFunPartHandShoulder == 1){
	                				((XButton)findViewById(R.id.m_airpart_button)).buttonGroup.get(0).setValueForState(1);
	                			}else{
	                				((XButton)findViewById(R.id.m_airpart_button)).buttonGroup.get(0).setValueForState(0);
	                			}
	                			
	                			if(recievedState.airBagFunPartBackWaist == 1){
	                				((XButton)findViewById(R.id.m_airpart_button)).buttonGroup.get(1).setValueForState(1);
	                			}else{
	                				((XButton)findViewById(R.id.m_airpart_button)).buttonGroup.get(1).setValueForState(0);
	                			}
	                		
	                			if(recievedState.airBagFunPartSeat == 1){
	                				((XButton)findViewById(R.id.m_airpart_button)).buttonGroup.get(2).setValueForState(1);
	                			}else{
	                				((XButton)findViewById(R.id.m_airpart_button)).buttonGroup.get(2).setValueForState(0);
	                			}
	                		
	                			if(recievedState.airBagFunPartLeg == 1){
	                				((XButton)findViewById(R.id.m_airpart_button)).buttonGroup.get(3).setValueForState(1);
	                			}else{
	                				((XButton)findViewById(R.id.m_airpart_button)).buttonGroup.get(3).setValueForState(0);
	                			}
	                			
	                			if(recievedState.airbagAuto == 1){
	                				((XButton)findViewById(R.id.m_airpart_button)).buttonGroup.get(4).setValueForState(1);
	                			}else{
	                				((XButton)findViewById(R.id.m_airpart_button)).buttonGroup.get(4).setValueForState(0);
	                			}
	                		}
	                		
	                		// All three zero-gravity buttons show the same reported preset.
	                		int zLocate = recievedState.zeroLocate;
	                		
	                		debugText.append("零重力 " + zLocate+" ");
	                		((XButton)findViewById(R.id.menu_zero_button)).setValueForState(zLocate);
	                		((XButton)findViewById(R.id.a_zero_button)).setValueForState(zLocate);
	                		((XButton)findViewById(R.id.manual_zero_button)).setValueForState(zLocate);
	                		
		                	// The shoulder buttons use the a1d images during a program with
		                	// shoulder adjustment and the a3j images otherwise.
		                	if(recievedState.nBackSubRunMode != 0 && recievedState.bShoulderAdjust == 1){
		                		findViewById(R.id.shoulder_up_button).setBackgroundResource(R.drawable.a1d001);
		                		findViewById(R.id.shoulder_down_button).setBackgroundResource(R.drawable.a1d002);	                		
	                		}else{
		                		findViewById(R.id.shoulder_up_button).setBackgroundResource(R.drawable.a3j011);
		                		findViewById(R.id.shoulder_down_button).setBackgroundResource(R.drawable.a3j012);	                		
	                		}
	                		
	                		// The shoulder overlay is removed, letting touches through, only
	                		// during a program with shoulder adjustment or in a manual mode with
	                		// back locate 3.
	                		if((recievedState.nBackSubRunMode != 0 && recievedState.bShoulderAdjust == 1) || 
	                				(recievedState.nMaunalSubMode != 0 && recievedState.nKeyBackLocate == 3) 
	                				){
	                			findViewById(R.id.shoulder_adjust_view).setVisibility(View.INVISIBLE);
	                		}else{
	                			findViewById(R.id.shoulder_adjust_view).setVisibility(View.VISIBLE);
	                		
	                		}
	                		
	                		// The raw input string from the service is added on a new line.
	                		debugText.append("\n" + recievedState.inString + " ");
                		}
                		}
                		
                	}
                
                break;
            
            // State 3 ends connecting, fades out an open device list and sets isConnected. State 2
            // marks connecting. States 0 and 1 clear both flags and hide the masks, and the next
            // tick shows the masks again because isConnected is false.
            case Const.MESSAGE_STATE_CHANGE: // connection state change
                if(D) Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                 
                switch (msg.arg1) {
                case 3: // connected
                	blueToothConnecting = false;
                	showStatus(connectedDeviceName + " " + getString(R.string.status_connected));
                	if(deviceListPopupWindow!=null && 
							deviceListPopupWindow.getVisibility() == View.VISIBLE){
						deviceListPopupWindow.startAnimation(dismissAnim);
					}
                	isConnected = true;
                    break;
                case 2: // connecting
                	showStatus(connectedDeviceName + " " + getString(R.string.status_connecting));
                	blueToothConnecting = true;
                    break;
                    
                case 1: // listen
                case 0: // none
                	blueToothConnecting = false;
                	findViewById(R.id.power_mask_view).setVisibility(View.INVISIBLE);
                	if(bIs3DMassageChair)findViewById(R.id.power_mask_view1).setVisibility(View.INVISIBLE);
                	isConnected = false;
                    break;
                }
                break;
           
            // The service has announced its device, so the current name and address are saved for
            // the next launch.
            case Const.MESSAGE_DEVICE_NAME:
            	connectionSaveCurrent();
            	break;
            case Const.MESSAGE_TOAST: // toast
            	// Only a payload equal to Const.TOAST produces the unable-to-connect status.
            	if(msg.obj.equals(Const.TOAST)) showStatus(getString(R.string.unable_to_connect));
            	break;
            
            }
            
            }
        }
    };
   
    /**
     * Each key is read only if a row exists. A non-numeric value makes Integer.valueOf throw; the
     * keys after it then keep their defaults, and a toast reports the failure.
     */
    private void loadData()
    {    
    	 try{
    		 if(databaseHelper.getCount(Const.DB_CLICKSOUND)>0) clickSound = Integer.valueOf(databaseHelper.querySingle(Const.DB_CLICKSOUND));
    		 if(databaseHelper.getCount(Const.DB_BEEPSOUND)>0) beepSound = Integer.valueOf(databaseHelper.querySingle(Const.DB_BEEPSOUND));
    		 if(databaseHelper.getCount(Const.DB_ALLWAYS_ON)>0) alwaysOn = Integer.valueOf(databaseHelper.querySingle(Const.DB_ALLWAYS_ON));
    		 if(databaseHelper.getCount(Const.DB_DEVICENAME)>0) connectedDeviceName = databaseHelper.querySingle(Const.DB_DEVICENAME);
    		 if(databaseHelper.getCount(Const.DB_DEVICEADDRESS)>0) deviceAddress = databaseHelper.querySingle(Const.DB_DEVICEADDRESS);
    	 }catch(Exception e){
    		 Toast.makeText(MainActivity.this, getString(R.string.can_not_load_data), Toast.LENGTH_SHORT).show();
    	 }   	
    }
    
    /**
     * Inserts or updates the last device name and address, using the same insert-if-absent pattern
     * as the toggles.
     */
    private void connectionSaveCurrent()
    {
			if(databaseHelper.getCount(Const.DB_DEVICENAME)<=0)  databaseHelper.insertSingle(Const.DB_DEVICENAME, connectedDeviceName);
			else databaseHelper.updateSingle(Const.DB_DEVICENAME, connectedDeviceName);
		
		if(databaseHelper.getCount(Const.DB_DEVICEADDRESS)<=0)  databaseHelper.insertSingle(Const.DB_DEVICEADDRESS, deviceAddress);
		else databaseHelper.updateSingle(Const.DB_DEVICEADDRESS, deviceAddress);
    }
    
    
    
    /**
     * Request code matched in onActivityResult.
     */
    private static final int REQUEST_ENABLE_BT = 2;
    
    
    /**
     * The Activity creates each dialog once per id and reuses it on later showDialog calls, so
     * mProgressDialog is built only once.
     */
    @Override
    protected Dialog onCreateDialog(int id){
    	
        switch (id){
            case DIALOG_YES_NO_MESSAGE:
                // Confirming the exit stops the timer and the service before finishing. Cancelling
                // sets soundAdjusted, so the next tick reads the volume again.
                return new AlertDialog.Builder(MainActivity.this).setTitle(R.string.alert_dialog_confirm).setPositiveButton(
                        R.string.alert_dialog_ok,new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which){
                                 myTimer.isRunningFlg = false;
                                  if(mChatService!=null) mChatService.stop();
                                  isConnected = false;
                                   MainActivity.this.finish();
                            }
                        }
                ).setNegativeButton(
                        R.string.alert_dialog_cancel,new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which){
                            	soundAdjusted = true;
                            }
                        }
                ).create();
            // Programming needs the found file to still exist, a connection, and no download
            // already running. init comes before startProgram, and only a successful start opens
            // the progress dialog and sets programming for the tick handler to poll.
            case PROGRAM_YES_NO_MESSAGE:
                return new AlertDialog.Builder(MainActivity.this).setIcon(R.drawable.alert_dialog_icon).setTitle(R.string.alert_dialog_program)
                		.setPositiveButton(
                        R.string.alert_dialog_ok,new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which){
                            	ProgramManager pm = ProgramManager.getInstance();                            	
                             	if(hasFile &&(updateFile == null || updateFile.exists()) ){
                             		 pm.init(updateFile,mChatService);
                                	 if(isConnected){
                                		 if(!programming) {
                                			 Log.d("d", "restart " );
                                			 if(pm.startProgram()){
                                				 showDialog(DIALOG_PROGRESS);
                                				 programming = true;                                			
                                			 }else{
                                				 showStatus(getString(R.string.start_programming_failed));
                                			 }    
                                		 }
                                	 }else showStatus(getString(R.string.status_not_connected));
                             	}else{
                             		showStatus(getString(R.string.file_not_found));
                             	}
                            }
                        }
                ).setNegativeButton(
                        R.string.alert_dialog_cancel,new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which){
                            }
                        }
                ).create();
            // Cancel stops the download and clears programming, so the tick handler stops polling.
            case DIALOG_PROGRESS:
            	mProgressDialog = new ProgressDialog(MainActivity.this);
            	mProgressDialog.setIcon(R.drawable.alert_dialog_icon);
            	 mProgressDialog.setTitle(R.string.alert_dialog_warning);
            	 mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            	 mProgressDialog.setMax(MAX_PROGRESS);
                 mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,getText(R.string.alert_dialog_cancel),
                         new DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface dialog, int which) {
                                 if(programming){
                                	 ProgramManager.getInstance().cancelProgram();
 	                            	 showStatus(getString(R.string.programming_canceled));
 	                            	 programming = false;
                                 }
                             }
                         });
                    
                     return mProgressDialog;
            // Result dialogs opened by the tick handler when programming ends.
            case DIALOG_PROGRAM_SUCCESS:
            	return new AlertDialog.Builder(MainActivity.this).setTitle(R.string.programming_success).setPositiveButton(
                         R.string.alert_dialog_ok,new DialogInterface.OnClickListener(){
                             @Override
                             public void onClick(DialogInterface dialog, int which){
                             }
                         }
                 ).create();
            case DIALOG_PROGRAM_FAILED:
        	return new AlertDialog.Builder(MainActivity.this).setTitle(R.string.programming_failed).setPositiveButton(
                    R.string.alert_dialog_ok,new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which){
                        }
                    }
            ).create();
        }
        // An unknown id yields no dialog.
        return null;
    }
  
    /**
     * BLE scanning on newer Android versions needs location permission; if either permission is
     * missing, the custom dialog asks for it.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void getLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            showDialog();
        }
    }

    /**
     * The window content is set after show(), replacing the default layout. Deny closes the
     * activity, and allow starts the system permission request.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void showDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_bg, null));
        window.setContentView(R.layout.layout_dialog_permission);
        TextView textView = (TextView) window.findViewById(R.id.dialog_text);
        textView.setText(Html.fromHtml(getResources().getString(R.string.permission_dialog)));
        window.findViewById(R.id.deny).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        window.findViewById(R.id.allow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLocation(MainActivity.this);
                dialog.dismiss();
            }
        });
    }

    /**
     * Requests both location permissions with request code 1.
     */
    public static void openLocation(Activity context) {
        ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 1);
    }

}
