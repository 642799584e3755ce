/*
 * Helpers the tests use to launch the activity, invoke its methods by name, and read back what it
 * sent to Unity.
 */
package com.torrotia.dartsbeatuser;

import android.app.Application;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The game scripts' side: they call the plug-in's methods, private ones too, by reflection, and
 * Unity receives what the stand-in logs under "Unity".
 */
final class UnityScripts
{
	/** Android starts the game's activity from its launcher intent. */
	static MainActivity launch()
	{
		Application app = RuntimeEnvironment.getApplication();
		// The launcher entry from the manifest, the same intent the system itself would use.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage( app.getPackageName() );
		// setup() runs create, start, postCreate and resume, and makes the activity visible.
		return Robolectric.buildActivity( MainActivity.class, launch ).setup().get();
	}

	static Object call( Object target, String name, Object... args ) throws Exception
	{
		for( Method method : target.getClass().getDeclaredMethods() )
		{
			// The first declared method with this name and argument count wins; inherited methods
			// are not searched, and exceptions thrown inside come wrapped in
			// InvocationTargetException.
			if( method.getName().equals( name ) && method.getParameterCount() == args.length )
			{
				method.setAccessible( true );
				return method.invoke( target, args );
			}
		}
		throw new NoSuchMethodException( name );
	}

	static List<String> messages()
	{
		List<String> messages = new ArrayList<>();
		// Builds a new list on each call, holding every entry logged under "Unity" since the test
		// began.
		for( ShadowLog.LogItem item : ShadowLog.getLogsForTag( "Unity" ) )
			messages.add( item.msg );
		return messages;
	}
}
