// Stand-in for the Unity engine's activity, which is not rebuilt here and no registry serves.
// It only asks for the command line, as the engine does before it starts, and logs it.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class UnityPlayerGameActivity extends Activity {
	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		final var commandLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
		Log.i("Unity", "Command line: " + commandLine);
	}

	protected String updateUnityCommandLineArguments(String commandLine) {
		return commandLine;
	}
}
