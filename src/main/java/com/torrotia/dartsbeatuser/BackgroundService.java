/*
 * Keeps a scheduled job alive for up to one hour, sending Unity's "Native" object an "UpdatePing"
 * message when it starts and on each one-second timer tick.
 */
package com.torrotia.dartsbeatuser;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.CountDownTimer;

import com.unity3d.player.UnityPlayer;

public class BackgroundService extends JobService
{
	class MyTimer extends  CountDownTimer
	{
		public MyTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			UnityPlayer.UnitySendMessage( "Native", "UpdatePing", "" );
		}

		@Override
		public void onFinish() {
			jobFinished( pParams, false );
		}
	}

	MyTimer pTimer;
	JobParameters pParams;
	public void onCreate() {
		super.onCreate();

		pTimer = new MyTimer( 60 * 60 * 1000, 1000 );
	}

	@Override
	public boolean onStartJob(JobParameters params)
	{
		UnityPlayer.UnitySendMessage( "Native", "UpdatePing", "" );
		pParams = params;
		pTimer.start();

		// True keeps the job running after return; the timer's onFinish later ends it by calling
		// jobFinished on the stored params.
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params)
	{
		pTimer.cancel();
		return true;
	}
}
