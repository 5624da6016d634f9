/*
 * A SurfaceView that opens the device camera when its surface is created, configures and starts
 * the preview when the surface changes, and releases the camera when the surface is destroyed.
 * While the preview runs, each frame is passed to native code through PutCameraData, either as raw
 * bytes (mode 0) or compressed to JPEG. A still capture goes through TakePicture, which stops
 * frame forwarding; jpegCallback then sends the picture with mode 100 and restarts the preview.
 * The camera, the running flag and the current view are static, so the static entry points and the
 * instance callbacks all act on the same camera.
 */
package com.android.gbox3;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.ByteArrayOutputStream;
import java.util.List;

@SuppressLint("ViewConstructor")
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Shared by the static TrunOnLight and every instance; null means no camera is open.
     */
    public static Camera mCamera=null;
    /**
     * Gates onPreviewFrame, and is cleared before the preview is stopped or a picture is taken.
     */
    static boolean isPreviewRunning=false;    
    /**
     * The most recently constructed view, which the static TakePicture calls into.
     */
    public static CameraPreview spview=null;
    /**
     * The JPEG quality, from 0 to 100, used when a frame is compressed for any mode other than 0.
     */
    public static int spviewjpeg = 40;
    /**
     * The preview size requested in StartPre, and also the size reported with every forwarded
     * frame.
     */
    int perwidth=352,perheight=288;
    public int m_Mode = 0;

	/**
	 * Reports the picture only when the configured format is JPEG, then calls StartPre because
	 * takePicture leaves the preview stopped.
	 */
	private Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {
	    	Camera.Parameters ps = camera.getParameters();
	    	if(ps.getPictureFormat() == ImageFormat.JPEG){
	    		Log.e("gbox3","jpegCallback ok "+ps.getPictureSize().width+"*"+ps.getPictureSize().height);
	    		putCameraPerData(100, ps.getPictureSize().width, ps.getPictureSize().height, data);
	    		StartPre();
	    	}else
	    		Log.e("gbox3","jpegCallback not jpg");
	   }
	};

    /**
     * Returns 0 when no camera is open; any positive ison selects torch mode, and zero or a
     * negative value turns the flash off.
     */
    public static int TrunOnLight(int ison){
    	if(mCamera==null)return 0;
    	Camera.Parameters mParam = mCamera.getParameters();    	
    	mParam.setFlashMode(ison>0?Camera.Parameters.FLASH_MODE_TORCH:Camera.Parameters.FLASH_MODE_OFF);    	
    	mCamera.setParameters(mParam);
    	return 1; 
    }
    
	/**
	 * The surface callbacks registered here open, start and close the camera. A camera number past
	 * the last one falls back to 0, so with 2 cameras, cameraNo 2 opens camera 0.
	 */
	CameraPreview(Context context,int mode,int cameraNo,int width,int height) {
	    super(context);
	    m_Mode = mode;
	    perwidth = width;perheight = height;	    
	    CamerasNo = cameraNo;
	    if(CamerasNo>=Camera.getNumberOfCameras())CamerasNo=0;
	    
	    isPreviewRunning = false;
	    
	    SurfaceHolder mHolder = this.getHolder();
	    mHolder.addCallback(this);
	    setFocusable(true);
	    requestFocus();	
	    spview = this;
	}
	
    public static native int putCameraPerData(int mode,int width,int height,byte[] data);
    
    public static int GetNumberOfCameras(){
    	return Camera.getNumberOfCameras();
    }

    public void surfaceCreated(SurfaceHolder holder) {
	    // The camera is opened only when it is not already open, so a second view reuses the open
	    // one.
	    if (null==mCamera){
	        mCamera = Camera.open(CamerasNo); 
	        isPreviewRunning = false;
	    }
	}
	
    public void surfaceDestroyed(SurfaceHolder holder) {
	    Log.w("gbox3Camera","surfaceDestroyed ");
	    CloseCamera();
	}

	public void onPause() {		
	}
	
	public void onResume() {		
	}

    /**
     * A running preview is stopped first, because the preview size must not change while the
     * preview runs.
     */
    public void StartPre(){
    	try{
			if(mCamera!=null){				
			    if (isPreviewRunning){
			     	mCamera.stopPreview();
			    }
			    Camera.Parameters p = mCamera.getParameters();
			    p.setPreviewSize(perwidth, perheight);
			    
			    p.set("orientation", "portrait");
			    p.set("jpeg-quality", 85);
			    p.setPictureSize(1024, 768);

			    {
			    	// The supported preview sizes and fps ranges are only logged; the requested
			    	// size is set regardless of them.
			    	List<Camera.Size> sup=p.getSupportedPreviewSizes();
			    	for(int i=0;i<sup.size();i++){
			    		Log.d("cam", "size "+i+" "+sup.get(i).width+"*"+sup.get(i).height);
			    	}
			    	List<int[]> range = p.getSupportedPreviewFpsRange();
			    	Log.d("cam", "range:"+range.size());
			    	for(int i=0;i<range.size();i++){
			    		int[] r=range.get(i);
			    		for(int j=0;j<r.length;j++)
		    				Log.d("cam", "FpsRange "+r[j]);			    		
			    	}
			    }

			    p.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
			    p.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
			    p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
				mCamera.setParameters(p);           
				mCamera.setPreviewDisplay(getHolder()); 
				mCamera.setPreviewCallback(this); 
				isPreviewRunning = true;
				mCamera.startPreview();
			}
    	}catch(Exception e){
    		 e.printStackTrace();
    		 isPreviewRunning = false;
    		 // The camera is released, and TrunOnLight and StartPre treat it as closed.
    		 if(mCamera!=null){mCamera.release();mCamera=null;}
    	}
    }

    /**
     * The frame callback is removed before the preview stops and the camera is released, so no
     * frame arrives for a released camera.
     */
    void CloseCamera(){
     	 Log.w("gbox3Camera","CloseCamera");
    	 try{
			if(mCamera!=null){
			    mCamera.setPreviewCallback(null); 
			    if (isPreviewRunning){
	                Log.w("gbox3Camera","Close Camera Preview");
			     	isPreviewRunning = false;
			     	mCamera.stopPreview();	
			     	PutCameraData(0,0,0,null,null);
			    }
			    mCamera.release();
			    mCamera=null;
			}
    	}catch(Exception e){
    		mCamera=null;
    	}
    }

    /**
     * Restarts the preview on every surface change; w and h are ignored, and the size comes from
     * perwidth and perheight.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {	    
	    StartPre();
	}
	
	/**
	 * Synchronized, so frames and capture notices reach native code one call at a time. If the
	 * data or the camera is null, nothing is sent. Otherwise a 352*288 frame in mode 1 is sent as
	 * a JPEG of the full 352*288 rectangle.
	 */
	public static synchronized void PutCameraData(int mode,int w,int h,byte[] yuvs,Camera camera){
		if(yuvs!=null&&camera!=null){
			if(mode==0){
				putCameraPerData(mode, w, h, yuvs);
			}else{
				Camera.Parameters parameters = camera.getParameters(); 
				YuvImage image = new YuvImage(yuvs, parameters.getPreviewFormat(), w, h, null); 
				if(image != null) { 
					ByteArrayOutputStream outstream = new ByteArrayOutputStream();
					image.compressToJpeg(new Rect(0, 0, image.getWidth(), image.getHeight()), spviewjpeg, outstream);
				    byte[] tmp = outstream.toByteArray();
				    putCameraPerData(mode, w, h, tmp);
				}
			}
		}
    }
	
	int CamerasNo;
	/**
	 * Frames are forwarded only while isPreviewRunning is set.
	 */
	public void onPreviewFrame(final byte[] yuvs,final Camera camera) {
	    if (isPreviewRunning)
			PutCameraData(m_Mode, perwidth, perheight, yuvs, camera);		    
    }
    
    public static int TakePicture(){
    	if(spview==null)return 0;
    	return spview._TakePic();
    }

    /**
     * Returns 0 if no camera is open. The result arrives later in jpegCallback, which restarts the
     * preview, so 1 means only that the capture was requested. takePicture needs the running
     * preview and stops it itself; frames are no longer forwarded from here on.
     */
    private int _TakePic(){
    	Log.e("gbox3", "TakePicture");
    	 if(mCamera==null)return 0;
    	 if(isPreviewRunning){
 	     	isPreviewRunning = false;
 	     	PutCameraData(0,0,0,null,null);
   		 }
    	 // The focus request is not awaited; takePicture is called immediately afterwards.
    	 mCamera.autoFocus(null);
    	 mCamera.takePicture(null, null, jpegCallback);				
    	 return 1; 
    }

}
