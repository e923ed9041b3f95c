// Stand-in for the Cocos2d-x engine's Java side (org.cocos2dx.lib): only what this app calls.
package org.cocos2dx.lib;

public class Cocos2dxHelper {

    public interface Cocos2dxHelperListener {
        void runOnGLThread(Runnable pRunnable);
    }
}
