/*
 * Hosts the GBox3Lib library inside a full-screen activity and serves as its bridge to Android.
 * onCreate passes the library the assets, storage path, manifest metadata, device info and screen
 * size, then starts a background thread that calls GBox3Lib.step every 100 ms while the app is
 * active. Static entry points turn requests into Messages for m_handler, which runs them on the
 * main thread: opening URLs, picking or taking images, starting the camera, the soft keyboard,
 * battery and sensor monitoring, video playback and callbacks. Results go back through GBox3Lib
 * calls such as putTakeImgData, PutDeviceParam and SetSignalString. Every static entry point
 * relies on pGBox3, pContext or handler, which only onCreate assigns.
 */
package com.android.gbox3;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class GBox3 extends Activity implements GVideoView.OnFinishListener{
    
	/**
	 * Hook for outside code. WaitObjRun makes onrun run on the main thread. Once the object is
	 * registered with SetActivityResult, onActivityResult gets every activity result whose request
	 * code is neither image code.
	 */
	public interface CallBackObj
	{
		void onActivityResult(int requestCode, int resultCode, Intent data);
		void onrun(Activity act,Handler h,int what);
	}
	
	/**
	 * CallBackObjRUN shares the handler's what values with the HANDLER_* constants, so all of them
	 * must stay distinct. The two result codes are request codes that onActivityResult matches.
	 */
	static final int CallBackObjRUN=110211;
	static final int TAKEPHOTOIMG_RESULT=910210;
	static final int PICKIMG_RESULT=910211;
	
	public GBox3View mView;
	public int mOrientation=-1;
	/**
	 * Set in onCreate. Until then, static methods that use pGBox3 or handler throw
	 * NullPointerException.
	 */
	public static GBox3 pGBox3=null;
    private ObjUpdateThread updateThread = null;

    public static Handler handler;

    public static int s_pticon=0;
    public static String s_pNotiAct = "com.drarorel.gbox3.notimsg";
    /**
     * s_UserLight caches the last brightness written by SetScreenBrightness. s_EnterSrcBrightness
     * is the level ReScreenBrightness restores when asked for the default. s_AppActive is switched
     * by onResume and onPause and read by the update thread and the pause timer task.
     */
    public static int s_EnterSrcBrightness=250;
    public static int s_UserLight=0;
    public static boolean s_AppActive=true;

    private static Context pContext=null;
    private static AssetManager m_Asset;
    public static RelativeLayout s_Layout;
    public static CallBackObj s_pLstActivity=null;
    private static GEditText s_pCurEdit=null;
    public static boolean s_hideSystemUI=false;
    
    private CameraPreview pcameraPreview=null;
    
    public static void WaitObjRun(CallBackObj p,int what)
    {
    	// The handler calls p.onrun(activity, handler, what), with what taken from arg1.
    	Message msg=new Message();
    	msg.what=CallBackObjRUN;
    	msg.obj=p;
    	msg.arg1=what;
    	handler.sendMessage(msg);
    }
       
    public static void SetActivityResult(CallBackObj p)
    {
    	s_pLstActivity=p;
    }
    
    private static final int HANDLER_OPENURL=3;
    private static final int HANDLER_PICKIMG=4;
    private static final int HANDLER_TAKEPHOTOIMG=5;
    private static final int HANDLER_STARTCAMERA=6;
    private static final int HANDLER_IMEEDIT=7;
    private static final int HANDLER_PLAYVIDEO=10;
    private static final int HANDLER_STOPVIDEO=11;
    private static final int HANDLER_Battery=50;
    private static final int HANDLER_Sensor=51;

    
    public static void PostMsg(int what,int arg1,int arg2) 
    {
    	// Generic poster. PostMsg(50, 1, 0) reaches HANDLER_Battery and turns battery monitoring
    	// on, and PostMsg(51, 0, 0) turns sensor monitoring off. The handler acts only on what
    	// values it knows and drops the rest.
    	Message msg=new Message();
    	msg.what=what;
    	msg.arg1=arg1;
    	msg.arg2=arg2;
    	handler.sendMessage(msg);
    }
    
      

    /**
     * Reads a string from the application's manifest meta-data. It returns "" if the lookup
     * throws, for example when there is no meta-data bundle, and null if the bundle lacks the key.
     */
    private String GetApplicationMetaData(String name)
    {
    	String msg="";
    	try {
			ApplicationInfo ai=getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
			msg=ai.metaData.getString(name);    		
		} catch (Exception e) {
		}   	
    	return msg;
    }
   
    public static int GetScreenBrightness()
    {
    	// Returns the cached value rather than reading the system setting.
    	return s_UserLight;
    }
    
	public static void ReScreenBrightness(int isdef)
	{
		
		// Writes only when the user level differs from the entry level. A nonzero isdef restores
		// the entry level, and zero reapplies the user level. Example: s_UserLight=100 and isdef=1
		// writes 250. A failed settings write is caught and printed.
		try {
			if(s_UserLight!=s_EnterSrcBrightness)
			{
				Settings.System.putInt(pGBox3.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,isdef!=0 ?s_EnterSrcBrightness :s_UserLight);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
    
    public static void SetScreenBrightness(int l)
    {
    	// Unchanged levels cause no settings write. The cache is updated before the write, so it
    	// keeps the new level even if putInt throws.
    	if(s_UserLight!=l)
    	{
    		s_UserLight=l;
    		Log.i("gbox3Act", "SetScreenBrightness "+l);
    		try {
    			Settings.System.putInt(pGBox3.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,l);
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }
    }
    
    
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        pContext=this;
        pGBox3=this;
        // requestWindowFeature has to come before any setContentView call, which is why the window
        // is set up first.
        requestWindowFeature (Window.FEATURE_NO_TITLE); 
 		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN); 
 		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
 		
 		GMusic.setContext(this);
 		

   	    String cachePath=Environment.getDownloadCacheDirectory().getPath();
   	    String sdPath=Environment.getExternalStorageDirectory().getPath();

   	    // Both values come from the application's manifest meta-data. The start URL is passed to
   	    // GBox3Lib.create and the define string to defineEve.
   	    String sturl=GetApplicationMetaData("starturl");
   	    String stdef=GetApplicationMetaData("define"); 
 		 
 		 
 	    Log.i("gbox3Act", "Download cache path:"+cachePath+" sd path:"+sdPath);
 	    Log.i("gbox3Act", "starturl:"+sturl);
 	    Log.i("gbox3Act", "define:"+stdef);
         
    
   	    
    	    m_Asset=getAssets();
    	    // The app starts locked to landscape.
    	    mOrientation=ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    	    setRequestedOrientation(mOrientation);   	    
        	// The pixel width, height and density of the default display are what GBox3Lib.create
        	// receives below.
        	dm = new DisplayMetrics(); 
        	getWindowManager().getDefaultDisplay().getMetrics(dm);
        	
 
			
        	
        	{
                   		  

 		      // Country TW replaces the language code with "ft" before it is handed to
 		      // setDeviceInfo. Build.MODEL fills both of the first two arguments.
 		      Locale locale=getResources().getConfiguration().locale;
 		      String language=locale.getLanguage();
 		      String country=locale.getCountry();
 		      if(country.equals("TW"))
 		    	  language="ft";
 		      Log.i("gbox3java", "getCountry "+country+" "+language);
 		      GBox3Lib.setDeviceInfo(Build.MODEL,Build.MODEL,Build.VERSION.RELEASE,language);
 		        
 		 }
        	

 		  
        	// The library has to be created before StartObjUpdateThread, because that thread calls
        	// GBox3Lib.step.
        	GBox3Lib.create(m_Asset,sdPath, sturl, dm.widthPixels,dm.heightPixels,dm.densityDpi);
        	GBox3Lib.defineEve(stdef);
        	
    	    s_AppActive=true;   	    
    	    StartObjUpdateThread();
            mView = new GBox3View(getApplication());
            setContentView(mView);
            
            // m_handler is created when the activity instance is constructed on the main thread.
            // Its no-argument Handler binds to that looper, so every posted message runs on the UI
            // thread.
            handler=m_handler;
            // Full-size overlay on top of mView. It is kept in a static field so onVideoFinish can
            // add it back after a video replaces the content.
            s_Layout=new RelativeLayout(this);

            this.addContentView(s_Layout, new android.view.ViewGroup.LayoutParams(
            		android.view.ViewGroup.LayoutParams.FILL_PARENT,
            		android.view.ViewGroup.LayoutParams.FILL_PARENT));

  
        	Log.i("gbox3java", "OnCreate end");

            
    }
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-applies a locked orientation after configuration changes. The value -1, set by
		// setOrientation(0), leaves rotation to the sensor.
		if(mOrientation>=0)
		{
			setRequestedOrientation(mOrientation);
		}
	}
    

	
    void StartObjUpdateThread()
    {
		// The flag is set before start so the loop runs from its first check.
		updateThread = new ObjUpdateThread();
		updateThread.isRunning = true;
		updateThread.start();
    }
    
    void StopObjUpdateThread()
    {
    	// Only clears the flag and drops the reference. The thread leaves its loop after its
    	// current sleep of up to 1 s, and the code does not wait for it.
    	if(updateThread!=null)
    	{
    		updateThread.isRunning=false;
    		updateThread=null;
    	}
    }

    @Override
    protected void onDestroy() {
    	StopObjUpdateThread();
    	super.onDestroy();
    }
    

    
    

        
    public static void openUrl(String url,int mode)
    {
   	    // mode is not used. The handler opens the URL with an ACTION_VIEW intent.
   	    Message msg=new Message();
   	    msg.what=HANDLER_OPENURL;
   	    msg.obj=url;
   	    handler.sendMessage(msg);
    }
    
    public static void exitApp(int mode)
    {
    	// Ends the process at once whatever mode is.
    	System.exit(0);
    }

    
    // Menu and back keys are passed to the view as key codes 2 and 1
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
            // super.onKeyUp is skipped for these two keys, so the Activity's own handling of them
            // does not run here.
            boolean result=false;
        	switch(keyCode)
           {      		
        	case KeyEvent.KEYCODE_MENU:
        		mView.SendKeyDown(2,0);
        		result=false;
        		break;
        	case KeyEvent.KEYCODE_BACK:
        		mView.SendKeyDown(1,0);
        		result=false;
        		break;
        	default:
        		result=super.onKeyUp(keyCode, event);
        		break;
        	}
	        return result;
	    } 

    
    public static String getCurrentLanguage()
    {
    	return Locale.getDefault().getLanguage();
    }

    
   public static String getLocalMacAddress(int no) {
       // The parameter is not used. The address comes from the current Wi-Fi connection info.
       WifiManager wifi = (WifiManager) pContext.getSystemService(Context.WIFI_SERVICE);
       WifiInfo info = wifi.getConnectionInfo();
       return info.getMacAddress();
   }
    
   public static void PickImage(int mode)
   {
    	 Message msg=new Message();
    	 // mode 2 or higher opens an image chooser, and anything lower starts the camera capture
    	 // intent. For example, 1 takes a photo and 2 picks one.
    	 if(mode>=2)
    	 {
    		 msg.what=HANDLER_PICKIMG; 
    	 }
    	 else
    	 {
    		 msg.what=HANDLER_TAKEPHOTOIMG; 
    	 }
    	 GBox3.handler.sendMessage(msg);
   }

    
    /**
     * Carries StartCamera's arguments to the main thread. A Mode of -100 tells StartCap to close
     * any preview without opening a new one.
     */
    public static class cameraMessage
    {
    	public int Mode;
    	public int No;
    	public int perwidth,perheight;

    	public cameraMessage(int m,int no,int w,int h)
    	{
    		Mode=m;
    		No=no;
    		perwidth=w;
    		perheight=h;
    	}

    }
    
    /**
     * m_kind 0 shows the keyboard and 1 closes it. OnIMEMsg logs an error for any other kind.
     */
    public static class IMEMessage
    {
    	public final int m_kind;
    	public final int m_inputMode;
    	public final int m_pass;

    	public IMEMessage(int kind,int mode,int pass)
    	{

    		m_kind=kind;
    		m_inputMode=mode;
    		m_pass=pass;
    	}
    }
    
    public static void StartCamera(int mode,int no,int w,int h)
    {
    	 Message msg=new Message();
    	 msg.what=HANDLER_STARTCAMERA; 
    	 msg.obj=new cameraMessage(mode,no,w,h);
    	 GBox3.handler.sendMessage(msg);
    }
    

    
    public void MonitoySensor(int isuse)
    {
    	// Enabling registers one listener for every sensor the device lists, at game rate. A
    	// second enable does nothing while sensorManager is set. Disabling unregisters that
    	// listener from all sensors and clears the manager, so a later enable registers again.
    	if(isuse>0)
    	{
    		if(sensorManager==null)
    		{
    			sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
    			
    			List<Sensor> sensors =sensorManager.getSensorList(Sensor.TYPE_ALL)   ;
    			
    			
    			for(Sensor sensor:sensors)
    			{
    				sensorManager.registerListener(selistener, sensor, SensorManager.SENSOR_DELAY_GAME);
    				Log.i("gbox3Act", "sensors:"+sensor.getName()+" type="+sensor.getType()+" n="+sensor.getMinDelay());

    				
    			}
    			

    		}
    	}
    	else
    	{
    		if(sensorManager!=null)
    		{
    			sensorManager.unregisterListener(selistener);
    			sensorManager=null;
    		}
    	}
    	
    }
        
    /**
     * Null also means that sensors are not being monitored.
     */
    public SensorManager sensorManager = null;
    // Sensor values are stored in the native library's device parameter slots
    private final  SensorEventListener selistener = new  SensorEventListener()
    {   
            // Reused buffer for the four quaternion values that getQuaternionFromVector writes in
            // the order w, x, y, z.
            float rotQ[]=new float[4];
            
    		@Override
    		public void onSensorChanged(SensorEvent event) 
    		{
   		        // Slots used: 0 accelerometer, 1 rotation quaternion (4 floats), 4 gravity, 5
   		        // magnetic field, 6 gyroscope, 7 linear acceleration, 8 proximity and 9 light.
   		        // Each write passes a count, 3 for most and 4 for the quaternion. Other sensor
   		        // types are registered but ignored.
   		        switch(event.sensor.getType())
    			{
   		     	 	case Sensor.TYPE_ACCELEROMETER:
   		                  GBox3Lib.PutDeviceParamFloatSz(0,3,event.values);
   		                  break;
   		     	 	case Sensor.TYPE_GYROSCOPE:
    			            GBox3Lib.PutDeviceParamFloatSz(6,3,event.values);
    			            break;
   		     	 	case Sensor.TYPE_ROTATION_VECTOR:
   		   		 	     SensorManager.getQuaternionFromVector(rotQ, event.values);
  	                     GBox3Lib.PutDeviceParamFloatSz(1,4,rotQ);
    			            break;  
   		     	 	case Sensor.TYPE_MAGNETIC_FIELD:
   		                 GBox3Lib.PutDeviceParamFloatSz(5,3,event.values);
    			            break; 
   		     	 	case Sensor.TYPE_GRAVITY:
   		                 GBox3Lib.PutDeviceParamFloatSz(4,3,event.values);
   		                 break; 
   		     	 	case Sensor.TYPE_LIGHT:
   		     	 	     GBox3Lib.PutDeviceParamFloatSz(9,3,event.values);
    			            break;  
    			        case Sensor.TYPE_PROXIMITY:
    			        	   GBox3Lib.PutDeviceParamFloatSz(8,3,event.values);
    			        	   break;
    			        case Sensor.TYPE_LINEAR_ACCELERATION:
    			        	   GBox3Lib.PutDeviceParamFloatSz(7,3,event.values);
    			        	   break;
    			        default:
    			        	   break;
    			     }
    	    } 
    	    @Override
    	    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    	    }
    };

    
    void StartCap(cameraMessage msg)
    {
    	// Any open preview is closed first, so at most one camera preview exists.
    	if(pcameraPreview!=null)
    	{
    		pcameraPreview.CloseCamera();
    		pcameraPreview=null;
    		
    	}
    	if(msg.Mode!=-100)
    	{
    	   	 // The preview is added to the content at 1 by 1 pixel, above the views already there.
    	   	 pcameraPreview=new CameraPreview(this,msg.Mode,msg.No,msg.perwidth,msg.perheight);
    	   	 
    	   	 this.addContentView(pcameraPreview, new android.view.ViewGroup.LayoutParams(
    	   			 1,
    	   			 1
    	            ));
    	}
    }
    
    public static void PlayVideo(String name,int mode,int isfile)
    {
    	// isfile greater than 0 means name is a filesystem path. Otherwise it is an asset name
    	// opened through the AssetManager. mode greater than 0 adds a skip control.
    	Message msg=new Message();
    	msg.what=HANDLER_PLAYVIDEO;
    	msg.obj=name;
    	msg.arg1=mode;
    	msg.arg2=isfile;
    	GBox3.handler.sendMessage(msg);
    }
    
    private GVideoView videoplayer=null;
    
	void OnPlayVideo(String name,int mode,int isfile)
    {
		// A running player is stopped before a new one is created.
		if(videoplayer!=null)
		{
			videoplayer.stop();
			videoplayer=null;
		}
		
		videoplayer=new GVideoView(this);
		AssetFileDescriptor afd;
		try {
			if(isfile>0)
			{
				Uri uri=Uri.fromFile(new File(name));	
				videoplayer.setVideo(uri);
			}
			else
			{
			  afd = this.getAssets().openFd(name);
			  videoplayer.setVideo(afd);
			}
		} catch (IOException e) {
			// If the file or asset cannot be opened, the content view is left unchanged and the
			// library receives "err" on the "videoplay" signal.
			videoplayer.stop();
			videoplayer=null;
			GBox3Lib.SetSignalString("videoplay", "err");
			return;
		}
		  videoplayer.setOnFinishListener(this);
		  // Replaces mView, and the overlays added after it, with the player until onVideoFinish
		  // restores them.
		  setContentView(videoplayer); 
		  if(mode>0)
		       videoplayer.setVideoSkip("skip");
    }
    
    public static void SetVideoClickFinish(int isc)
    {
    	// Does nothing when no video is playing. A nonzero isc enables click-to-finish on the
    	// player.
    	if(pGBox3.videoplayer!=null)
    	{
    		if(isc!=0)
    			pGBox3.videoplayer.SetClickFinish(true);
    		else
    			pGBox3.videoplayer.SetClickFinish(false);
    		
    	}
    }
    
    void OnStopVideo()
    {
		// Stops the current player and clears the reference. It does nothing when no player
		// exists.
		if(videoplayer!=null)
		{
			videoplayer.stop();
			videoplayer=null;
		}
    }
    
    public static void StopVideo()
    {
    	Message msg=new Message();
    	msg.what=HANDLER_STOPVIDEO;
    	GBox3.handler.sendMessage(msg);
    }
    
    
    /**
     * Detaches the player before mView and the overlays are set back, then reports "finish".
     */
    @Override
    public void onVideoFinish() {
    	// The player is detached from its parent before mView is set back.
    	ViewGroup parent=(ViewGroup)videoplayer.getParent();
        parent.removeView(videoplayer);	
        videoplayer=null;
        setContentView(mView);
        // Each overlay goes back with the layout it was first added with.
        this.addContentView(s_Layout, s_Layout.getLayoutParams());
        if(pcameraPreview!=null)
        	this.addContentView(pcameraPreview, pcameraPreview.getLayoutParams());
        // The edit box is added again only if it has no parent, since adding a view that already
        // has a parent throws IllegalStateException.
        if(s_pCurEdit!=null && s_pCurEdit.getParent()==null)
        	this.addContentView(s_pCurEdit, s_pCurEdit.getLayoutParams());
        GBox3Lib.SetSignalString("videoplay", "finish");
    }

    public static String GetWifiInfo()
    {
        // Produces text such as SSID=<name>;Rssi=-60. Android may return the SSID wrapped in
        // quotes.
        WifiManager wifiManager = (WifiManager) pGBox3.getSystemService(Context.WIFI_SERVICE); 
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String msg="";
        msg+="SSID="+wifiInfo.getSSID()+";";
        msg+="Rssi="+wifiInfo.getRssi();        	
    	return msg;

    }
    
    public static void InstallApk(String apklocname,int bexit)
    {
		  Intent intent = new Intent(Intent.ACTION_VIEW);    
		  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);   
		  intent.setDataAndType(Uri.parse("file://" + apklocname), "application/vnd.android.package-archive");    
		  pContext.startActivity(intent);   
		  if(bexit>0)
			  System.exit(0);
    }
    
    
    public Handler m_handler=new Handler( ) {  
        @Override      
        public void handleMessage(Message msg) 
        {     
        // Each case runs on the main thread. Request codes from startActivityForResult bring the
        // results back to onActivityResult.
        switch (msg.what) 
        {
        	case HANDLER_OPENURL:
        	{
        		Intent intent = new Intent();    
        		intent.setAction(Intent.ACTION_VIEW);  
        		Uri content_url = Uri.parse((String)msg.obj);
        		intent.setData(content_url);
        		startActivity(intent);
        	}
        	break;
        	case HANDLER_PICKIMG:
        	{
        		Intent i = new Intent(Intent.ACTION_GET_CONTENT); 
        		i.addCategory(Intent.CATEGORY_OPENABLE); 
        		i.setType("image/*"); 
        		startActivityForResult(  Intent.createChooser(i, "select image"), PICKIMG_RESULT );        	
        	}
        	break;
        	case HANDLER_TAKEPHOTOIMG:
           	{
        		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 
        		startActivityForResult(  i, TAKEPHOTOIMG_RESULT ); 
        	}
           	break;
        	case HANDLER_STARTCAMERA:
        		StartCap((cameraMessage)msg.obj);
        	break;
        	case HANDLER_IMEEDIT:
        		OnIMEMsg((IMEMessage)msg.obj);
        	break;
        	case HANDLER_Battery:
        		MonityBattery(msg.arg1);
        	break;
        	case HANDLER_Sensor:
                MonitoySensor(msg.arg1);
        	break;
        	case HANDLER_PLAYVIDEO:
                OnPlayVideo((String)msg.obj,msg.arg1,msg.arg2);
        	break;
        	case HANDLER_STOPVIDEO:
                OnStopVideo();        		
        	break;
        	case CallBackObjRUN:
        		((CallBackObj)msg.obj).onrun(GBox3.pGBox3,this,msg.arg1);
        	break;
           default:
                 break;
         }  
        }  
 }; 
	
	
	/**
	 * While active, it sleeps 100 ms and then steps the library once. While inactive, it sleeps 1
	 * s without stepping. An interrupt is printed and the loop goes on.
	 */
	class ObjUpdateThread extends Thread {
		public volatile boolean isRunning = true;
		@Override
		public void run() {
			while (isRunning) {
				if(s_AppActive)
				{				
				  try {
					sleep(100);
					GBox3Lib.step(0);
				  } catch (InterruptedException e) {
					e.printStackTrace();
				  }
				}
				else
				{
					try {
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	

	private DisplayMetrics dm; 
	
	
	@Override
	protected void onResume() {
		// Cancels a pending pause task, so PauseRun stops once the app is visible again.
		// s_AppActive is set before AppResume so the update thread starts stepping right away.
		if(timertask!=null)
		{
			timertask.cancel();
			timertask=null;
		}

	    s_AppActive=true;
		if(pcameraPreview!=null)
		{
			pcameraPreview.onResume();
		}
		
		EndMessageService();
		
		super.onResume();
		mView.onResume();
	    Log.i("gbox3", "onResume");  
	    GBox3Lib.AppResume();
	}

	/**
	 * One Timer serves every pause. A non-null timertask means a pause schedule is pending.
	 */
	Timer timer=new Timer();  
	MyTask timertask=null;
	
    public class MyTask extends TimerTask  
    {  
            @Override  
            public void run() 
            {             
            	// Cancels itself once the app is active. Otherwise it drives GBox3Lib.PauseRun at
            	// the rate chosen in onPause.
            	if(s_AppActive==true)
            	{
            		Log.i("gbox3", "sleep cancel");
            		cancel();  
            	}
            	else
            	{
            		GBox3Lib.PauseRun();
            	}
            }  
    } 
  
	@Override
	protected void onPause() {
		 // Clearing s_AppActive first stops the update thread from stepping during the pause.
		 s_AppActive=false;

	     Log.i("gbox3", "onPause");
		
        if(pcameraPreview!=null)
        {
        	pcameraPreview.onPause();
        }
        
     
	    // AppPause returns a period in milliseconds. Zero or less schedules no background running.
	    int ds=GBox3Lib.AppPause();
	    
	    
		super.onPause();
		mView.onPause();
		
		if(ds>0)
		{
			// Only one task is scheduled at a time. The period has a floor of 20 ms: ds=5 becomes
			// 20, with a first run after 1020 ms and then one every 20 ms.
			if(timertask==null)
			{
			  timertask=new MyTask();  
			  if(ds<20) ds=20;
		      Log.i("gbox3", "start timertask "+ds);
			  timer.schedule(timertask, 1000+ds, ds);  
			}
		}
		
	}
	
    
	public void OnIMEMsg(IMEMessage msg)
	{
		
		switch (msg.m_kind)
		{
		case 0://show
		{
			// One GEditText, 12 by 12 pixels, is created on the first show and reused after that.
			// It stays attached between shows.
			if(s_pCurEdit== null)
			{
				s_pCurEdit=new GEditText(this);
				this.addContentView(s_pCurEdit, new android.view.ViewGroup.LayoutParams(12, 12));
			}
			
			s_pCurEdit.openIMEKeyboard(msg.m_inputMode,msg.m_pass);
		}
		break;
		case 1://close
		{
			if(s_pCurEdit!=null)
			{
				// Closing before any show does nothing, because no edit box exists yet.
				s_pCurEdit.closeIMEKeyboard();
			}
		}
		break;
	    default:
	    	Log.e("gbox3", "OnIMEMsg kind err");
        break;
			
		}
	}
	
    public static void openIMEKeyboard(int mode,int pass)
	{
    	 // Queues kind 0 so the edit box is created and focused on the main thread.
    	 Message msg=new Message();
		 msg.what=HANDLER_IMEEDIT; 
		 msg.obj=new IMEMessage(0,mode,pass);
		 GBox3.handler.sendMessage(msg);
	}

	public static void closeIMEKeyBoard()
	{
    	 // Queues kind 1. The mode and password values are unused for a close.
    	 Message msg=new Message();
		 msg.what=HANDLER_IMEEDIT; 
		 msg.obj=new IMEMessage(1,0,0);
		 GBox3.handler.sendMessage(msg);
	}

    public static void MediaScanner(String pathname)
    {
		Log.w("gbox3", "MediaScanner "+pathname);
		// The scanner object keeps itself alive through its connection until the scan completes.
		new SingleMediaScanner(pContext,pathname); 
    }
    
    /**
     * Connects, scans the single path once connected, then disconnects when the scan completes. A
     * null MIME type lets the scanner infer the type from the file extension.
     */
    public static class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient
    { 
    		  private MediaScannerConnection mMs; 
    		  private final String pathname;

    		  public SingleMediaScanner(Context context, String f) 
    		  { 
    				  pathname=f;
    				  mMs = new MediaScannerConnection(context, this); 
    				  mMs.connect(); 
    		  } 
    		  @Override  public void onMediaScannerConnected() { mMs.scanFile(pathname, null); } 
    		  @Override  public void onScanCompleted(String path, Uri uri) {  mMs.disconnect(); }
    }

 

  public static void GetNetStatus(int mode)
  {
	  // Either name is "" when there is no active network or no mobile network info. mode is
	  // passed through unchanged.
	  ConnectivityManager connectivityManager = (ConnectivityManager)pContext. getSystemService(Context.CONNECTIVITY_SERVICE);
	  NetworkInfo     activeNetInfo = connectivityManager.getActiveNetworkInfo();
	  NetworkInfo     mobNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	  String mobTypeName="";
	  String acTypeName="";
	  if(activeNetInfo!=null)
		  acTypeName=activeNetInfo.getTypeName();
	  
	  if(mobNetInfo!=null)
		  mobTypeName=mobNetInfo.getTypeName();
	  
	  GBox3Lib.putNetStatus(mode,acTypeName,mobTypeName);
  }
    
    
    
    public static void setOrientation(int org)
    {
    	// Values below 1 follow the sensor and set mOrientation to -1, 1 locks landscape, and
    	// above 1 locks portrait. A locked value is what onConfigurationChanged and
    	// onActivityResult re-apply.
    	if(org<1)
    	{
    		pGBox3.mOrientation=-1;
    		pGBox3.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    	}
    	else
    	{
        	if(org>1) 
        		pGBox3.mOrientation=ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; 
        	else
        		pGBox3.mOrientation=ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        	pGBox3.setRequestedOrientation(pGBox3.mOrientation);
    	}
    }
    
    public static int StartMessageService(int mode, String svr, int port,
    		 String token) 
    {
		return 1;
    }
    
    public static void EndMessageService() 
    {
    }

    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		  // The two image request codes are handled here and never forwarded to s_pLstActivity.
		  if ( requestCode ==PICKIMG_RESULT  || requestCode ==TAKEPHOTOIMG_RESULT) 
		  {
			  Log.w("onActivityResult", "IMG=" + requestCode+" resultCode="+resultCode);
    	      // A cancelled request or missing data sends nothing to the library.
    	      if (resultCode == RESULT_OK && data != null) 
    	      { 
    	    	  Uri uri;
    	    	  ContentResolver cr;
    	    	  Bitmap bmp; 
    	    	  if(requestCode ==PICKIMG_RESULT)
    	    	  {
    	    		  uri = data.getData(); 
    	    		  try 
    	    		  {
	    			       cr = this.getContentResolver();
	    			       InputStream in = cr.openInputStream(uri);
	    			       bmp = BitmapFactory.decodeStream(in);
	    			       in.close();
    	    		  } 
    	    		  catch (IOException e) 
    	    		  {
    	    			      e.printStackTrace();
    	    				  return ;
    	    		  }
    	    	  }
    	    	  else
    	    	  {
    	    		   // Without an output URI, the camera intent returns a small bitmap in the
    	    		   // "data" extra.
    	    		   Bundle bundle = data.getExtras(); 
    	    		   bmp = (Bitmap) bundle.get("data"); 
    	    	  }

    	      	  // An undecodable pick, or a capture without a bitmap, sends nothing.
    	      	  if(bmp==null)return;
    	          Log.w("PickImage ret ", "bmp width:" + bmp.getWidth() + ", height:" + bmp.getHeight()); 
        	      // The buffer is sized at 4 bytes per pixel, so 640x480 needs 1,228,800 bytes.
        	      // Pixels are copied in native byte order and handed over with the width and
        	      // height.
        	      byte[] pixels = new byte[bmp.getWidth() * bmp.getHeight() * 4]; 
        	      ByteBuffer buf = ByteBuffer.wrap(pixels); 
        	      buf.order(ByteOrder.nativeOrder()); 
        	      bmp.copyPixelsToBuffer(buf); 
        	      GBox3Lib.putTakeImgData(bmp.getWidth(),bmp.getHeight(), pixels);
    	      } 
    	      return;
		  }
		  else if(s_pLstActivity!=null)
		  {
		  		// Re-applies the locked orientation before passing the result to the registered
		  		// callback.
		  		setRequestedOrientation(mOrientation);
				Log.w("s_pLstActivity", "requestCode=" + requestCode+" resultCode="+resultCode);
		  		s_pLstActivity.onActivityResult(requestCode, resultCode,data);
		  }
      	  else
	      {
  			  Log.w("onActivityResult", "unkown requestCode=" + requestCode+" resultCode="+resultCode);
	      }

	}    
    
    public void MonityBattery(int ismon)
    {
    	// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current state
    	// at once.
    	if(ismon>0)
    	{
		   IntentFilter filter = new IntentFilter(); 
		   filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		   registerReceiver(mBroadcastReceiver,filter);
    	}
    	else
    	{

    		unregisterReceiver(mBroadcastReceiver);
    	}
    }
    
    
    public static void hideSystemUI()
    {
    	// The flag makes onWindowFocusChanged re-apply the immersive flags whenever focus returns.
    	s_hideSystemUI=true;
    	pGBox3.OnHideSystemUI();
    }
    public void OnHideSystemUI()
    {
    	// Posted to the UI thread because callers may be on other threads.
    	runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
    					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    		}
    	});
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus changes such as dialogs or returning to the app can bring the bars back, so the
        // flags are set again.
        if (s_hideSystemUI && hasFocus) {
            OnHideSystemUI();
        }
    }
    
    
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override  
        public void onReceive(Context context, Intent intent) {
        	if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) 
        	{  
        		
        		int status= intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);  
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0); 
                int plugged=intent.getIntExtra(BatteryManager.EXTRA_PLUGGED,0);
                int voltage=intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE,0);
                int temperature=intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE,0);

                String stats="";
                int gst=0;
                // Maps status to 0 for unknown, 1 for discharging or not charging, 2 for charging
                // and 3 for full. Any other status stays 0.
                switch(status)
                {
                case BatteryManager.BATTERY_STATUS_UNKNOWN:
                	gst=0;
                	break;
                case BatteryManager.BATTERY_STATUS_CHARGING:
                	gst=2;
                	break;
                case BatteryManager.BATTERY_STATUS_DISCHARGING:
                	gst=1;
                	break;
                case BatteryManager.BATTERY_STATUS_FULL:
                	gst=3;
                	break;
                case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                	gst=1;
                	break;                
                }
                
                // Converts level to a percentage when scale is not 100. For example, level 150
                // with scale 200 gives 75. A scale of 0 or 1 leaves the raw level.
                if(scale!=100)
                {
                     if(scale>1)
                     {
                	    level=level*100/scale;
                    }
                }
                // Example: status=2;level=75;plugged=1;voltage=4100;temperature=310. Voltage is in
                // millivolts and temperature in tenths of a degree Celsius.
                stats="status="+gst+";level="+level+";plugged="+plugged+";voltage="+voltage+";temperature="+temperature;
                GBox3Lib.PutDeviceParam("Battery", 1, stats);
            }  
        }
    };
    
    public static void NotiMsg(String ptmsg,String vmsg,int notiid)
    {
		Log.v("NotiMsg", ptmsg);

		
    	CharSequence   title   =   ptmsg;   
    	int    icon   =   s_pticon;   
    	long    when   =   System.currentTimeMillis();   
    	Notification noti = new Notification(icon, title, when+10000);  
    	noti.flags=Notification.FLAG_INSISTENT; 
    	
    	Notification mNotification = new Notification();  
    	mNotification.icon = s_pticon;  
    	
    	mNotification.tickerText = "GBox Notification";  
    	    
    	// 设置发送Notiffication的时间  
		mNotification.when = System.currentTimeMillis();  
		// 添加Notification的声音，默认  
		mNotification.defaults |= Notification.DEFAULT_SOUND;  
		mNotification.flags = Notification.FLAG_INSISTENT;  
		mNotification.flags |= Notification.FLAG_ONGOING_EVENT;  
			
		// Tapping the notification opens the activity that answers s_pNotiAct. Reusing notiid
		// replaces an earlier notification with the same id.
		Intent           notificationIntent   =   new   Intent(s_pNotiAct); 
		PendingIntent contentIntent = PendingIntent.getActivity(pGBox3, 0, notificationIntent, 0);  
    
		mNotification.setLatestEventInfo(pGBox3, ptmsg, vmsg, contentIntent);  
		// Uses the activity's NotificationManager, so pGBox3 must already be set.
		NotificationManager mNotificationManager = (NotificationManager) pGBox3.getSystemService(NOTIFICATION_SERVICE);  
			// 发送通知  
		mNotificationManager.notify(notiid, mNotification);  
    }
    
}
