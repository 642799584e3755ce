/*
 * Runs one scripted session against MainActivity and prints each step's result, followed by
 * whatever new messages reached Unity, so the output reads in the order the game would see it. The
 * phone number and the picked photo come from the phone and photo system properties; without a
 * photo the pick is cancelled. The job is started by hand and the main looper is advanced one
 * second at a time to show the pings arriving.
 */
package com.torrotia.dartsbeatuser;

import static com.torrotia.dartsbeatuser.UnityScripts.call;
import static com.torrotia.dartsbeatuser.UnityScripts.launch;
import static com.torrotia.dartsbeatuser.UnityScripts.messages;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/**
 * The game's scripts on the plug-in: Android starts MainActivity, the scripts call what they call,
 * and this prints what comes back and each message that Unity receives.
 * mvn test -Dtest=UnityHostExample -Dphone=+821012345678 -Dphoto=path/to/picture.png
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	/**
	 * Index of the first message not yet printed; it only grows, because the log keeps every
	 * message of the run.
	 */
	private int received = 0;

	private void printReceived()
	{
		List<String> messages = messages();
		// Prints from that index to the end and moves the index along, so each message appears
		// once.
		for( ; received < messages.size(); received++ )
			System.out.println( "Unity receives: " + messages.get( received ) );
	}

	@Test
	public void run() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// With no -Dphone property the line number is set to null.
		shadowOf( app.getSystemService( TelephonyManager.class ) ).setLine1Number( System.getProperty( "phone" ) );
		MainActivity activity = launch();

		System.out.println( "GetPhoneNumber() = " + activity.GetPhoneNumber() );

		activity.statusbarVisibility( true );
		System.out.printf( "statusbarVisibility(true): status bar colour #%08x%n", activity.getWindow().getStatusBarColor() );

		String folder = Files.createTempDirectory( "album" ).toString();
		call( activity, "doTakeAlbumAction", folder );
		ShadowActivity.IntentForResult pick = shadowOf( activity ).getNextStartedActivityForResult();
		String photo = System.getProperty( "photo" );
		// Cancelling sends no message and writes no file, so the isFile line then prints false.
		if( photo == null )
			shadowOf( activity ).receiveResult( pick.intent, Activity.RESULT_CANCELED, null );
		else
			shadowOf( activity ).receiveResult( pick.intent, Activity.RESULT_OK, new Intent().setData( Uri.fromFile( new File( photo ) ) ) );
		System.out.println( "doTakeAlbumAction(" + folder + "): " + folder + "/temp/userphoto.png written: "
				+ new File( folder, "temp/userphoto.png" ).isFile() );
		printReceived();

		activity.OnApplicationPause( true );
		Intent started = shadowOf( app ).getNextStartedService();
		// Building the service with the started intent runs its onCreate, which posts the
		// notification read below.
		ForegroundService foreground = Robolectric.buildService( ForegroundService.class, started ).create().get();
		Notification notification = shadowOf( foreground ).getLastForegroundNotification();
		System.out.println( "OnApplicationPause(true): notification " + notification.extras.getString( Notification.EXTRA_TITLE ) );

		// The system's part: it runs the pending job, and the game is paused for a few seconds.
		JobScheduler scheduler = app.getSystemService( JobScheduler.class );
		System.out.println( "pending job: " + scheduler.getAllPendingJobs() );
		BackgroundService background = Robolectric.buildService( BackgroundService.class ).create().get();
		// Started by hand with null job parameters, since nothing runs scheduled jobs here.
		background.onStartJob( null );
		printReceived();
		for( int second = 1; second <= 3; second++ )
		{
			// One second per step, so each print shows the pings that arrived during that second.
			shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 1 ) );
			System.out.println( "after " + second + " s:" );
			printReceived();
		}

		activity.OnApplicationPause( false );
		System.out.println( "OnApplicationPause(false): pending jobs " + scheduler.getAllPendingJobs() );
		// Stopped after the job is cancelled, so the last print shows anything that arrived in
		// between.
		background.onStopJob( null );
		printReceived();
	}
}
