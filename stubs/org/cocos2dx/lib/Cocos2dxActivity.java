/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxActivity, which this project does not hold: an
 * Activity whose game runs on the engine's GL thread. Here the GL thread is one worker thread and
 * nothing is drawn.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class Cocos2dxActivity extends Activity {

	private static final ExecutorService GL_THREAD = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "GLThread");
		thread.setDaemon(true);
		return thread;
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new Cocos2dxGLSurfaceView(this);
	}

	public void runOnGLThread(Runnable runnable) {
		GL_THREAD.execute(runnable);
	}
}
