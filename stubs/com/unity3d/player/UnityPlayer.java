// Stand-in for Unity's player, a host that no registry serves: the game's view, and the messages
// that the plug-in sends to the game's objects, written to the log as "<object> <method> <message>".
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout
{
	public UnityPlayer(Context context)
	{
		super(context);
	}

	public static void UnitySendMessage(String gameObject, String methodName, String message)
	{
		// Unity calls the object's method; this stub only logs.
		Log.i("Unity", gameObject + " " + methodName + " " + message);
	}
}
