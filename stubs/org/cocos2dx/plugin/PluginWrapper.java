/*
 * Stand-in for the Cocos2d-x plugin framework's PluginWrapper: it keeps the context and the GL
 * view that the engine's plugins use.
 */
package org.cocos2dx.plugin;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class PluginWrapper {

	private static Context context;
	private static GLSurfaceView view;

	public static void init(Context context) {
		PluginWrapper.context = context;
	}

	public static void setGLSurfaceView(GLSurfaceView view) {
		PluginWrapper.view = view;
	}
}
