/*
 * Stand-in for the game engine's activity (com.ea.blast.MainActivity). The engine itself is native
 * code and is not rebuilt: this plain stand-in only builds the frame layout holding the engine's GL
 * view and shows it, so that the app's own start-up code runs.
 */
package com.ea.blast;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.widget.FrameLayout;

public class MainActivity extends Activity {
    public static MainActivity instance;

    public FrameLayout mFrameLayout;
    public GLSurfaceView mGLView;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGLView = new GLSurfaceView(this);
        mFrameLayout = new FrameLayout(this);
        mFrameLayout.addView(mGLView);
        setContentView(mFrameLayout);
    }
}
