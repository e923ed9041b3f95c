// Stand-in for the Cocos2d-x engine's Java side (org.cocos2dx.lib): a GL view with no renderer,
// whose "GL thread" queue runs each event on the main looper.
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
    }

    @Override
    public void queueEvent(Runnable r) {
        // The event runs on the main looper, unlike GLSurfaceView, which runs it on its render
        // thread.
        mHandler.post(r);
    }
}
