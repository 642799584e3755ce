/*
 * Robolectric tests that launch MainActivity from its launcher intent and check its plug-in entry
 * points through shadows of the window, system services and the application. They cover the phone
 * number it reads, the bar colours and system UI flags it sets, the keyboard and permission
 * requests, the album and camera flows with their scaling, and the service and job it runs while
 * paused. What the activity sends to Unity is read back with messages() from the "Unity" log tag
 * as "<object> <method> <message>". That log keeps growing within one test, so later checks index
 * past earlier messages, and private members are reached with call(), which matches by name and
 * argument count.
 */
package com.torrotia.dartsbeatuser;

import static com.torrotia.dartsbeatuser.UnityScripts.call;
import static com.torrotia.dartsbeatuser.UnityScripts.launch;
import static com.torrotia.dartsbeatuser.UnityScripts.messages;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.torrotia.dartsbeatuser.resources.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/**
	 * The full flag set the decor view must carry after focus returns; the visibility test also
	 * feeds it to the listener as the reported new state.
	 */
	private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;

	/** The device's media scanner, which turns the camera intent's file uri into a content uri at target SDK 28. */
	public static class MediaScanner extends ContentProvider
	{
		/**
		 * Path of the last call(); null until the activity calls the provider, after which the
		 * test writes the photo into it.
		 */
		File scanned;

		/**
		 * Treats the argument as a file path, remembers it, and answers with a fixed content uri
		 * ending in "1" under EXTERNAL_CONTENT_URI in EXTRA_STREAM; method and extras are ignored.
		 */
		@Override public Bundle call( String method, String path, Bundle extras )
		{
			scanned = new File( path );
			Bundle result = new Bundle();
			result.putParcelable( Intent.EXTRA_STREAM, Uri.withAppendedPath( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1" ) );
			return result;
		}
		/**
		 * Returning true lets the provider count as created.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query( Uri uri, String[] projection, String selection, String[] args, String order ) { return null; }
		@Override public String getType( Uri uri ) { return null; }
		@Override public Uri insert( Uri uri, ContentValues values ) { return null; }
		@Override public int delete( Uri uri, String selection, String[] args ) { return 0; }
		@Override public int update( Uri uri, ContentValues values, String selection, String[] args ) { return 0; }
	}

	/**
	 * A fresh folder per test, deleted afterwards, so a userphoto.png written by one test never
	 * satisfies another test's isFile check.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Robolectric gives each test a new application, so granted permissions and started services
	 * do not carry over between tests.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	private static Uri picture( File file, int width, int height ) throws Exception
	{
		try( FileOutputStream out = new FileOutputStream( file ) )
		{
			Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 ).compress( Bitmap.CompressFormat.PNG, 100, out );
		}
		return Uri.fromFile( file );
	}

	@Test
	public void startReadsDomesticPhoneNumber()
	{
		TelephonyManager telephony = app.getSystemService( TelephonyManager.class );
		// The expected value traces as "+821012345678" losing its "+82" prefix and gaining a
		// leading "0", giving "01012345678".
		shadowOf( telephony ).setLine1Number( "+821012345678" );
		assertEquals( "01012345678", launch().GetPhoneNumber() );

		// Without READ_PHONE_STATE the activity must answer with an empty string rather than
		// throw; the new launch reads the number again.
		shadowOf( telephony ).setReadPhoneStatePermission( false );
		assertEquals( "", launch().GetPhoneNumber() );
	}

	@Test
	public void statusbarVisibilityColoursOrHidesBars()
	{
		MainActivity activity = launch();
		activity.statusbarVisibility( true );
		// When shown, both bars take the same opaque colour, argb 255, 197, 15, 90.
		assertEquals( Color.argb( 255, 197, 15, 90 ), activity.getWindow().getStatusBarColor() );
		assertEquals( Color.argb( 255, 197, 15, 90 ), activity.getWindow().getNavigationBarColor() );

		activity.statusbarVisibility( false );
		// Hiding must leave exactly SYSTEM_UI_FLAG_FULLSCREEN on the decor view; any extra bit
		// fails the equality.
		assertEquals( View.SYSTEM_UI_FLAG_FULLSCREEN, activity.getWindow().getDecorView().getSystemUiVisibility() );
	}

	@Test
	public void focusRestoresImmersiveFullScreen()
	{
		MainActivity activity = launch();
		// The callback is called directly, as the system would on focus gain; every IMMERSIVE flag
		// must be set and nothing else.
		activity.onWindowFocusChanged( true );
		assertEquals( IMMERSIVE, activity.getWindow().getDecorView().getSystemUiVisibility() );
	}

	@Test
	public void showKeyboardAsksForSoftInput()
	{
		MainActivity activity = launch();
		List<Boolean> changes = new ArrayList<>();
		// The handler records each show (true) or hide (false) request, so the first entry proves
		// ShowKeyboard asked to show the soft input.
		shadowOf( activity.getSystemService( InputMethodManager.class ) ).setSoftInputVisibilityHandler( changes::add );
		activity.ShowKeyboard();
		assertEquals( Boolean.TRUE, changes.get( 0 ) );
	}

	@Test
	public void uiVisibilityChangeClearsLowProfileFlags() throws Exception
	{
		MainActivity activity = launch();
		// Child 0 of the content frame is the UnityPlayer view that UnityPlayerActivity sets as
		// its content view, and the listener is attached there.
		View unityView = ( (ViewGroup)activity.findViewById( android.R.id.content ) ).getChildAt( 0 );
		call( activity, "addUiVisibilityChangeListener" );
		// Flags are set first and the dispatch then reports only IMMERSIVE; the assertion expects
		// the listener to leave the view with SYSTEM_UI_FLAG_LOW_PROFILE alone.
		unityView.setSystemUiVisibility( IMMERSIVE | View.SYSTEM_UI_FLAG_LOW_PROFILE );
		unityView.dispatchSystemUiVisibilityChanged( IMMERSIVE );
		assertEquals( View.SYSTEM_UI_FLAG_LOW_PROFILE, unityView.getSystemUiVisibility() );
	}

	@Test
	public void checkPermissionsAsksOnlyWhileMissing() throws Exception
	{
		String[] all = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA };
		MainActivity activity = launch();
		// With nothing granted, checkPermissions returns false and requests all three permissions
		// together, in this order, with request code 101.
		assertEquals( false, call( activity, "checkPermissions" ) );
		ShadowActivity.PermissionsRequest request = shadowOf( activity ).getLastRequestedPermission();
		assertArrayEquals( all, request.requestedPermissions );
		assertEquals( 101, request.requestCode );

		shadowOf( app ).grantPermissions( all );
		// A new activity starts with no recorded request; once all three are granted it returns
		// true and asks for nothing.
		activity = launch();
		assertEquals( true, call( activity, "checkPermissions" ) );
		assertNull( shadowOf( activity ).getLastRequestedPermission() );
	}

	@Test
	public void albumPickIsScaledStoredAndSent() throws Exception
	{
		MainActivity activity = launch();
		String folder = temp.getRoot().getPath();
		// The picked image is written under this folder's temp/ subfolder, which also appears in
		// the message path.
		call( activity, "doTakeAlbumAction", folder );
		ShadowActivity.IntentForResult pick = shadowOf( activity ).getNextStartedActivityForResult();
		assertEquals( Intent.ACTION_PICK, pick.intent.getAction() );

		// A cancelled pick sends nothing to Unity.
		shadowOf( activity ).receiveResult( pick.intent, Activity.RESULT_CANCELED, null );
		assertTrue( messages().isEmpty() );

		// Worked example: 2000x1500 has its longer side capped at 1024 and keeps its 4:3 shape,
		// 1500 × 1024 / 2000 = 768, so the message ends with the stored path, then 1, 1024 and
		// 768.
		shadowOf( activity ).receiveResult( pick.intent, Activity.RESULT_OK, new Intent().setData( picture( temp.newFile(), 2000, 1500 ) ) );
		assertEquals( List.of( "Native SelectImg " + folder + "/temp/userphoto.png_1_1024_768" ), messages() );
		assertTrue( new File( folder, "temp/userphoto.png" ).isFile() );

		// The cap applies to whichever side is longer: 1500x2000 becomes 768x1024 and a 1500
		// square becomes 1024; 1024x800, with no side over 1024, comes back as the same object,
		// not a copy.
		Bitmap portrait = (Bitmap)call( activity, "ResizeBitmap", Bitmap.createBitmap( 1500, 2000, Bitmap.Config.ARGB_8888 ) );
		assertEquals( "768x1024", portrait.getWidth() + "x" + portrait.getHeight() );
		Bitmap square = (Bitmap)call( activity, "ResizeBitmap", Bitmap.createBitmap( 1500, 1500, Bitmap.Config.ARGB_8888 ) );
		assertEquals( "1024x1024", square.getWidth() + "x" + square.getHeight() );
		Bitmap small = Bitmap.createBitmap( 1024, 800, Bitmap.Config.ARGB_8888 );
		assertSame( small, call( activity, "ResizeBitmap", small ) );
	}

	@Test
	public void photoIsReadFromCameraOutput() throws Exception
	{
		// Must be registered before doTakePhotoAction calls the media provider with the output
		// path; otherwise scanned stays null and picture() fails.
		MediaScanner scanner = Robolectric.buildContentProvider( MediaScanner.class ).create( MediaStore.AUTHORITY ).get();
		MainActivity activity = launch();
		// doTakePhotoAction takes no folder argument, and the expected message path is built from
		// this field.
		activity.szImgFolder = temp.getRoot().getPath();
		call( activity, "doTakePhotoAction" );
		ShadowActivity.IntentForResult capture = shadowOf( activity ).getNextStartedActivityForResult();
		assertEquals( MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction() );

		// The camera saves the photo to the file behind EXTRA_OUTPUT and returns no data.
		assertNotNull( capture.intent.getParcelableExtra( MediaStore.EXTRA_OUTPUT ) );
		// Acts as the camera: the photo is written to the path the activity handed to the
		// provider, after the capture starts and before the result arrives.
		picture( scanner.scanned, 2000, 1500 );
		// The null data intent is the case under test; the image must be found through the output
		// file alone.
		shadowOf( activity ).receiveResult( capture.intent, Activity.RESULT_OK, null );
		assertEquals( List.of( "Native SelectImg " + activity.szImgFolder + "/temp/userphoto.png_1_1024_768" ), messages() );
		// The camera answer is handled in place, with no follow-up activity started.
		assertNull( shadowOf( activity ).getNextStartedActivityForResult() );

		// An album answer without an item falls back to the gallery picker.
		call( activity, "doTakeAlbumAction", activity.szImgFolder );
		// The pick is answered through getNextStartedActivity, and the empty intent carries no
		// data uri.
		shadowOf( activity ).receiveResult( shadowOf( activity ).getNextStartedActivity(), Activity.RESULT_OK, new Intent() );
		ShadowActivity.IntentForResult gallery = shadowOf( activity ).getNextStartedActivityForResult();
		// 200 is the request code of the fallback gallery picker.
		assertEquals( 200, gallery.requestCode );

		shadowOf( activity ).receiveResult( gallery.intent, Activity.RESULT_OK, new Intent().setData( picture( temp.newFile(), 2000, 1500 ) ) );
		// Index 1 because the camera message is still in the log; on this path the image keeps its
		// 2000x1500 size and the message carries 0 instead of 1.
		assertEquals( "Native SelectImg " + activity.szImgFolder + "/temp/userphoto.png_0_2000_1500", messages().get( 1 ) );
		assertTrue( new File( activity.szImgFolder, "temp/userphoto.png" ).isFile() );
	}

	@Test
	public void pauseRunsForegroundService()
	{
		MainActivity activity = launch();
		activity.OnApplicationPause( true );
		Intent started = shadowOf( app ).getNextStartedService();
		assertEquals( ForegroundService.class.getName(), started.getComponent().getClassName() );

		// create() runs only onCreate, so the foreground notification must be posted there, with
		// id 1, the small icon from the resources package, a registered channel, that title and a
		// content intent that reopens MainActivity.
		ForegroundService service = Robolectric.buildService( ForegroundService.class, started ).create().get();
		Notification notification = shadowOf( service ).getLastForegroundNotification();
		assertEquals( 1, shadowOf( service ).getLastForegroundNotificationId() );
		assertEquals( R.drawable.notify_icon_small, notification.getSmallIcon().getResId() );
		assertNotNull( app.getSystemService( NotificationManager.class ).getNotificationChannel( notification.getChannelId() ) );
		assertEquals( "This is Foreground Service", notification.extras.getString( Notification.EXTRA_TITLE ) );
		assertEquals( MainActivity.class.getName(),
				shadowOf( notification.contentIntent ).getSavedIntent().getComponent().getClassName() );

		// Resuming must stop the same service that pausing started.
		activity.OnApplicationPause( false );
		assertEquals( ForegroundService.class.getName(), shadowOf( app ).getNextStoppedService().getComponent().getClassName() );
	}

	@Test
	public void pauseSchedulesUnityPings()
	{
		MainActivity activity = launch();
		JobScheduler scheduler = app.getSystemService( JobScheduler.class );
		activity.OnApplicationPause( true );
		// Pausing also schedules job 4096 to run BackgroundService.
		assertEquals( BackgroundService.class.getName(), scheduler.getPendingJob( 4096 ).getService().getClassName() );

		BackgroundService service = Robolectric.buildService( BackgroundService.class ).create().get();
		// onStartJob, here with null parameters, returns true so the work goes on after it
		// returns; the pings are posted on the main looper.
		assertTrue( service.onStartJob( null ) );
		// Three seconds of main-looper time must yield exactly five messages to Unity, so a change
		// to the service's timing changes this count.
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 3 ) );
		int pings = messages().size();
		assertEquals( 5, pings );

		// onStopJob also returns true, and three more seconds add no message, so stopping ends the
		// repeated posts.
		assertTrue( service.onStopJob( null ) );
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 3 ) );
		assertEquals( pings, messages().size() );

		activity.OnApplicationPause( false );
		// Resuming cancels the pending job.
		assertNull( scheduler.getPendingJob( 4096 ) );
	}

	@Test
	public void resourceWrapperNamesAppResources()
	{
		// R comes from the resources package, yet its ids resolve to names under the application's
		// package.
		assertEquals( "com.torrotia.dartsbeatuser:drawable/notify_icon_small", app.getResources().getResourceName( R.drawable.notify_icon_small ) );
		assertEquals( "com.torrotia.dartsbeatuser:raw/boing", app.getResources().getResourceName( R.raw.boing ) );
	}
}
