/*
 * Application that stores itself in a static field when created and then fills the jump table used
 * for routing.
 */
package com.talmemex.effective;

import android.app.Application;

import com.talmemex.effective.manager.JumpConstant;

/**
 * The application; JumpController starts every activity from it.
 */
public class App extends Application {

    private static App mInstance;

    public static App getInstance(){
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Until onCreate runs, getInstance returns null.
        mInstance = this;
        JumpConstant.init();
    }
}
