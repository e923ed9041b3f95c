// Stand-in for the Cocos2d-x engine's Java side (org.cocos2dx.lib): the engine's activity, with
// the GL view as its content and no rendering.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity implements Cocos2dxHelper.Cocos2dxHelperListener {

    private Cocos2dxGLSurfaceView mGLSurfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGLSurfaceView = onCreateView();
        setContentView(mGLSurfaceView);
    }

    public Cocos2dxGLSurfaceView onCreateView() {
        return new Cocos2dxGLSurfaceView(this);
    }

    @Override
    public void runOnGLThread(Runnable pRunnable) {
        mGLSurfaceView.queueEvent(pRunnable);
    }
}
