/*
 * Extends the Unity player activity with native helpers for keyboard and system-bar control, the
 * device phone number, camera or gallery photo picking, and background keep-alive. Picked images
 * go through onActivityResult, which decodes them, scales them with ResizeBitmap where needed,
 * writes a PNG to a temp folder via storeCropImage, and sends the path and size to Unity's
 * "Native" object. doTakeAlbumAction must set szImgFolder before a result arrives.
 * OnApplicationPause starts ForegroundService and the BackgroundService job on pause and stops
 * both on resume.
 */
package com.torrotia.dartsbeatuser;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends UnityPlayerActivity {

	/**
	 * Job id shared by the schedule call in ForegroundPlay and the cancel in ForegroundStop; the
	 * two must match.
	 */
	private static final int JOB_ID_UPDATE = 4096;

	private static final int MULTIPLE_PERMISSIONS = 101;

	/**
	 * Request codes matched in onActivityResult's switch; doTakePhotoAction sends PICK_FROM_CAMERA
	 * and doTakeAlbumAction sends PICK_FROM_ALBUM.
	 */
	private static final int PICK_FROM_CAMERA = 0;
	private static final int PICK_FROM_ALBUM = 1;
	private static final int CROP_FROM_CAMERA = 2;
	
	/**
	 * Image source read by the camera branch of onActivityResult: the file URI set by
	 * doTakePhotoAction, or the picked item's URI for album results.
	 */
	private Uri mImageCaptureUri;

	private String[] permissions = {android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
			android.Manifest.permission.CAMERA};
	
	/**
	 * Request code for the fallback gallery pick; its result is handled by the first block of
	 * onActivityResult, outside the switch.
	 */
	private final int GET_GALLERY_IMAGE = 200;

	private final Handler handler = new Handler();
	private int numIntent = 0;

	/**
	 * Set by ForegroundPlay and null until then, so ForegroundStop checks it before cancelling.
	 */
	JobScheduler jobScheduler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getPhoneInfo();
		
	}

	/**
	 * Acts only on Android 9 and later; on older versions nothing happens. It asks the keyboard to
	 * show for the focused view, then forces it with toggleSoftInput.
	 */
	public void ShowKeyboard()
	{
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ) {
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			View view = this.getCurrentFocus();
			imm.showSoftInput(view, 0);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
	}
	
	/**
	 * True shows the status bar, coloring it and the navigation bar opaque RGB 197,15,90; false
	 * hides it. Below API 16 only the window FLAG_FULLSCREEN is toggled.
	 */
	public void statusbarVisibility(boolean _bShow){
		
		if(_bShow){
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) { //16 미만 버전
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else {
				getWindow( ).clearFlags( WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION );
				getWindow( ).getDecorView( ).setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN );
				getWindow( ).addFlags( WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS );
				getWindow( ).setStatusBarColor( Color.argb( 255, 197, 15, 90 ) );
				getWindow( ).setNavigationBarColor( Color.argb( 255, 197, 15, 90 ) );
			}
		}else{
			if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN )
			{
				getWindow( ).setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );
			}
			else
			{
				//Remember that you should never show the action bar if the
				//status bar is hidden, so hide that too if necessary.
				getWindow( ).getDecorView( ).setSystemUiVisibility( View.SYSTEM_UI_FLAG_FULLSCREEN );
			}
		}
	}
	
	/**
	 * On KitKat and later this returns the sticky immersive set that hides both bars; earlier
	 * versions only get low profile.
	 */
	private static int getLowProfileFlag() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			return View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
					View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_FULLSCREEN;
		} else {
			return View.SYSTEM_UI_FLAG_LOW_PROFILE;
		}
	}

	/**
	 * Clears only the bits from getLowProfileFlag, leaving any other visibility bits on the Unity
	 * view as they are.
	 */
	private void showSystemUi() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) return;
		mUnityPlayer.setSystemUiVisibility(mUnityPlayer.getSystemUiVisibility() & ~getLowProfileFlag());
	}

	private void addUiVisibilityChangeListener() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) return;
		// Every system UI visibility change reruns showSystemUi, which clears the hide flags
		// again.
		mUnityPlayer.setOnSystemUiVisibilityChangeListener(
				new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int v) {
							showSystemUi();
					}
				});
	}

	String szPhoneNum;
	private void getPhoneInfo() {
		TelephonyManager telManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		String szPhoneNumber = "";
		try
		{
			if( telManager.getLine1Number() != null )
				szPhoneNumber = telManager.getLine1Number();

		}
		catch (SecurityException e)
		{
			e.printStackTrace();
		}

		szPhoneNum = szPhoneNumber.replace("+82", "0");

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		// Regaining focus reapplies fullscreen, so bars shown while focus was elsewhere are hidden
		// again.
		if( hasFocus )
		{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}

		if (hasFocus)
		{
			// This replaces the visibility flags set just above with the full sticky immersive
			// set; the window's FLAG_FULLSCREEN stays on.
			getWindow( ).getDecorView( ).setSystemUiVisibility( View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
			);
		}
	}

	/**
	 * Requests every storage or camera permission not yet granted in one dialog and returns false;
	 * returns true only when all three are already granted. The answer comes back with code
	 * MULTIPLE_PERMISSIONS.
	 */
	private boolean checkPermissions() {
		int result;
		List<String> listPermissionsNeeded = new ArrayList<>();

		for (String p:permissions) {
			result = ContextCompat.checkSelfPermission(this,p);
			if (result != PackageManager.PERMISSION_GRANTED) {
				listPermissionsNeeded.add(p);
			}
		}

		if (!listPermissionsNeeded.isEmpty()) {
			ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), MULTIPLE_PERMISSIONS );
			return false;
		}

		return true;
	}
	
	/**
	 * Returns the number cached by onCreate, or an empty string when none was available.
	 */
	public String GetPhoneNumber()
	{
		return szPhoneNum;
	}

	private void doTakePhotoAction()
	{
		Intent intent = new Intent( "android.media.action.IMAGE_CAPTURE" );

		// The millisecond timestamp gives each capture its own file name, tmp_<millis>.jpg.
		String url = "tmp_" + System.currentTimeMillis( ) + ".jpg";
		// The camera app writes the photo to this file in the external storage root, and
		// onActivityResult reads it back through mImageCaptureUri.
		mImageCaptureUri = Uri.fromFile( new File( Environment.getExternalStorageDirectory( ), url ) );

		intent.putExtra( MediaStore.EXTRA_OUTPUT, mImageCaptureUri );
		startActivityForResult( intent, PICK_FROM_CAMERA );
	}

	String szImgFolder;
	/**
	 * Stores the destination folder; onActivityResult saves results under szImgFolder + "/temp/".
	 */
	private void doTakeAlbumAction( String _szFolderName )
	{
		// 앨범 호출
		szImgFolder = _szFolderName;

		Intent intent = new Intent( Intent.ACTION_PICK );
		intent.setType( MediaStore.Images.Media.CONTENT_TYPE );
		startActivityForResult( intent, PICK_FROM_ALBUM );
	}

	protected void onActivityResult( int _requestCode, int _resultCode, Intent _data )
	{
		// Cancelled or failed picks end here.
		if( _resultCode != RESULT_OK )
			return;
		
		// Handles the fallback gallery pick: decodes at full size without scaling and reports flag
		// 0, for example folder/temp/userphoto.png_0_800_600.
		if ( _resultCode == RESULT_OK && _requestCode == GET_GALLERY_IMAGE && _data != null && _data.getData() != null )
		{
			String szTempFolder = szImgFolder + "/temp/";


			try
			{
				ContentResolver resolver = getContentResolver();
				InputStream instream = resolver.openInputStream( _data.getData( ) );
				Bitmap imgBitmap = BitmapFactory.decodeStream( instream );
				instream.close();
				storeCropImage( imgBitmap, szTempFolder, "userphoto.png" );

				UnityPlayer.UnitySendMessage( "Native", "SelectImg", szTempFolder + "userphoto.png_0_" +
						imgBitmap.getWidth() + "_" + imgBitmap.getHeight() );
			}
			catch ( Exception e )
			{

			}
		}
		
		switch( _requestCode )
		{
		// No break, so album results fall through into the camera handling below, which reads the
		// image from mImageCaptureUri: the picked item, or the file the camera wrote.
		case PICK_FROM_ALBUM:
			
			mImageCaptureUri = _data.getData();
			
		case PICK_FROM_CAMERA:

			if(mImageCaptureUri != null)
			{
				String szTempFolder = szImgFolder + "/temp/";
				// SetPhoto decodes, scales to at most 1024 px and saves; the message carries flag
				// 1 and the scaled size, and is skipped when SetPhoto returns null.
				Bitmap profileBitmap = SetPhoto( szTempFolder, "userphoto.png", new Intent().setData( mImageCaptureUri ) );
				if( profileBitmap != null )
					UnityPlayer.UnitySendMessage( "Native", "SelectImg", szTempFolder + "userphoto.png_1_" +
					                                                     profileBitmap.getWidth() + "_" + profileBitmap.getHeight() );
			}
			else
			{
				// No image returned: fall back to the gallery picker
				Intent intent = new Intent( Intent.ACTION_PICK );
				intent.setDataAndType( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*" );
				startActivityForResult( intent, GET_GALLERY_IMAGE );
			}
			
			break;
			
		case CROP_FROM_CAMERA:

			// Expects the bitmap in the "data" extra; nothing is sent when the extras or the
			// bitmap are missing.
			Bundle extras = _data.getExtras();
			String szTempFolder = szImgFolder + "/temp/";

			if( extras != null )
			{
				Bitmap photo = null;
				try
				{
					photo = extras.getParcelable( "data" );

					storeCropImage( photo, szTempFolder, "userphoto.png" );
				}
				catch ( Exception e )
				{
					photo = extras.getParcelable( "data" );

					storeCropImage( photo, szTempFolder, "userphoto.png" );
				}

				if( photo != null )
					UnityPlayer.UnitySendMessage( "Native", "SelectImg", szTempFolder + "userphoto.png_0_" +
					                                                     photo.getWidth() + "_" + photo.getHeight() );
			}
			break;
		}
	}

	/**
	 * Reads the image behind _data's URI, scales it with ResizeBitmap and saves it as _szSavePath
	 * + _szFileName; any exception makes it return null.
	 */
	private Bitmap SetPhoto( String _szSavePath, String _szFileName, Intent _data )
	{
		try
		{
			ContentResolver resolver = getContentResolver();
			InputStream instream = resolver.openInputStream( _data.getData() );
			Bitmap imgBitmap = BitmapFactory.decodeStream( instream );

			instream.close();

			Bitmap profileBitmap = ResizeBitmap( imgBitmap );
			storeCropImage( profileBitmap, _szSavePath, _szFileName );

			return profileBitmap;
		}
		catch ( Exception e )
		{

		}

		return null;
	}

	/**
	 * Scales so the longer side becomes 1024 while keeping the aspect ratio; if neither side
	 * exceeds 1024 the same bitmap is returned. For example, 4000x3000 gives scale 0.256 and a
	 * result of 1024x768.
	 */
	private Bitmap ResizeBitmap( Bitmap bitmap )
	{
		BitmapFactory.Options options = new BitmapFactory.Options( );
		options.inSampleSize = 4;
		float fScale = 1.0f;
		float nWidth = bitmap.getWidth( );
		float nHeight = bitmap.getHeight( );

		if( nWidth > nHeight && nWidth > 1024 ){
			fScale = 1024.0f / nWidth;
		}
		else if( nHeight > nWidth && nHeight > 1024 ){
			fScale = 1024.0f / nHeight;
		}
		else if( nHeight == nWidth && nHeight > 1024 ){
			fScale = 1024.0f / nHeight;
		}
		else
			return bitmap;

		// The int casts truncate, so a fractional target size is rounded down.
		return Bitmap.createScaledBitmap( bitmap, (int)(nWidth * fScale), (int)(nHeight * fScale), true );
	}

	/**
	 * Creates the folder tree if needed and writes the bitmap as PNG to folder + file name, so
	 * _szFolderName must end with a separator. Any error, including a null bitmap, is printed and
	 * swallowed.
	 */
	private void storeCropImage( Bitmap _bitmap, String _szFolderName, String _szFileName )
	{
		try
		{
			File file = new File( _szFolderName );
			if( !file.isDirectory() )
			{
				file.mkdirs( );
			}

			try( BufferedOutputStream out = new BufferedOutputStream( new FileOutputStream( _szFolderName + _szFileName ) ) )
			{
				_bitmap.compress( Bitmap.CompressFormat.PNG, 100, out );
				out.flush();
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace( );
		}
	}

   public void OnApplicationPause(boolean isPause)
   {
	   // A pause starts the keep-alive service and job, and a resume stops them.
	   if( isPause )
		   ForegroundPlay();
	   else
	       ForegroundStop();
   }

   public void ForegroundPlay()
	{
		Intent serviceIntent = new Intent(MainActivity.this, ForegroundService.class);
		// Android 8+ needs startForegroundService here; ForegroundService then calls
		// startForeground from its onCreate.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			startForegroundService(serviceIntent);
		}else{
			startService(serviceIntent);
		}

		// Pings Unity from BackgroundService while the game is in the background.
		jobScheduler = (JobScheduler)getSystemService(JOB_SCHEDULER_SERVICE);
		// An override deadline of 0 lets the job run at once with no other constraints, and
		// scheduling the same JOB_ID_UPDATE again replaces a pending job with that id.
		jobScheduler.schedule( new JobInfo.Builder( JOB_ID_UPDATE, new ComponentName( this, BackgroundService.class ) )
				.setOverrideDeadline( 0 ).build() );
	}

	public  void ForegroundStop()
	{
		Intent serviceIntent = new Intent(MainActivity.this, ForegroundService.class);
		// This can be called even if the service was never started; the job is cancelled only if
		// ForegroundPlay has run in this activity instance.
		stopService( serviceIntent );
		if( jobScheduler != null )
			jobScheduler.cancel( JOB_ID_UPDATE );
	}
}
