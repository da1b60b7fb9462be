/*
 * Base Application whose onCreate only calls the platform's implementation.
 */
package com.lorrifen.wordarena;

import android.app.Application;

public abstract class CommonApplication extends Application {
	
    @Override
    public void onCreate() {
        super.onCreate();
    }

}
