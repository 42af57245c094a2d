/*
 * Forwards GL renderer callbacks to the engine. Each frame runs AMTRoot.process, size changes are
 * reported with the sides ordered to match the activity's orientation, and the game is initialised
 * on the first surface creation only.
 */
package com.evriren;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class MainViewRenderer implements GLSurfaceView.Renderer {
	@Override
	public void onDrawFrame(GL10 gl) {
		if (gl != null) {
			AMTRoot.process();
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		if (gl != null) {
			AMTActivity amtActivity = AMTActivity.get();
			if (amtActivity != null) {
				// Landscape passes the larger side first and portrait the smaller; for example, a
				// 1080x1920 callback in landscape becomes (1920, 1080).
				if (amtActivity.isLandscapeOrientation()) {
					if (width > height) {
						AMTRoot.onSurfaceChanged(width, height);
					} else {
						AMTRoot.onSurfaceChanged(height, width);
					}
				} else {
					if (height > width) {
						AMTRoot.onSurfaceChanged(width, height);
					} else {
						AMTRoot.onSurfaceChanged(height, width);
					}
				}
			} else {
				AMTRoot.onSurfaceChanged(width, height);
			}
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		if (!mGameInited) {
			AMTActivity.get().gameInit();
			mGameInited = true;
		}
	}

	private boolean mGameInited = false;
}
