/*
 * Hosts the engine's OpenGL ES surface and turns Android touch events into calls the engine
 * handles on its render thread. The constructor picks the context version and installs
 * MainViewRenderer, which drives frames. dumpEvent keeps a map of live pointers on the UI thread,
 * builds two fresh coordinate arrays for each event and posts them with queueEvent, so the engine
 * sees touches on the same thread that draws.
 */
package com.evriren;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;

public class MainView extends GLSurfaceView {
	public MainView(Context context, AttributeSet attrs) {
		super(context, attrs);

		AMTActivity amtActivity = AMTActivity.get();
		ActivityManager am = (ActivityManager) amtActivity.getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo info = am.getDeviceConfigurationInfo();
		// reqGlEsVersion packs the major version in the upper 16 bits, so 0x30000 means ES 3.0;
		// version 3 is chosen only when the activity asks for ASTC and the device reports at least
		// that.
		boolean openGl30 = (info.reqGlEsVersion >= 0x30000);
		int glVersion = (amtActivity != null && amtActivity.useASTC() && openGl30 ? 3 : 2);
		this.setEGLContextClientVersion(2);
		this.setEGLContextFactory(new ContextFactory(glVersion));
		this.setDebugFlags(DEBUG_LOG_GL_CALLS | DEBUG_CHECK_GL_ERROR);
		mRenderer = new MainViewRenderer();
		setRenderer(mRenderer);
		mActivePointers = new SparseArray< PointF >();
	}

	/**
	 * Both arrays hold four (x, y) slots, slot n at indices 2n and 2n+1, with -1 marking an empty
	 * slot; pointers carries the coordinates this event reports, keyed by pointer id, and
	 * allPointers carries the tracked points.
	 */
	public boolean dumpEvent(final MotionEvent event) {
		float[] pointers = { -1, -1, -1, -1, -1, -1, -1, -1 };
		int eventType = -1;
		int pointerLeft = -1;
		switch (event.getActionMasked()) {
			// Press - create new pointer
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN: {
				// eventType is 0 for press, 1 for move and 2 for release or cancel; it stays -1
				// for any other action, which is still consumed but not forwarded.
				eventType = 0;
				int pointerIndex = event.getActionIndex();
				int pointerId = event.getPointerId(pointerIndex);
				// Pointer ids of 4 or more are kept in the map but get no slot; for example, id 1
				// fills pointers[2] and pointers[3].
				if (pointerId < 4) {
					pointers[2 * pointerId + 0] = event.getX(pointerIndex);
					pointers[2 * pointerId + 1] = event.getY(pointerIndex);
				}
				PointF pf = new PointF();
				pf.x = event.getX(pointerIndex);
				pf.y = event.getY(pointerIndex);
				mActivePointers.put(pointerId, pf);
			}
				break;
			// Move - move every pointer
			case MotionEvent.ACTION_MOVE: {
				eventType = 1;
				int pointerCount = event.getPointerCount();
				for (int pointerIndex = 0; pointerIndex < pointerCount; pointerIndex++) {
					int pointerId = event.getPointerId(pointerIndex);
					if (pointerId < 4) {
						PointF activePointer = mActivePointers.get(pointerId);
						if (activePointer != null) {
							activePointer.x = event.getX(pointerIndex);
							activePointer.y = event.getY(pointerIndex);
						}
						pointers[2 * pointerId + 0] = event.getX(pointerIndex);
						pointers[2 * pointerId + 1] = event.getY(pointerIndex);
					}
				}
			}
				break;
			// Up - remove pointer
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_CANCEL: {
				eventType = 2;
				int pointerIndex = event.getActionIndex();
				int pointerId = event.getPointerId(pointerIndex);
				pointerLeft = pointerId;
				if (pointerId < 4) {
					pointers[2 * pointerId + 0] = event.getX(pointerIndex);
					pointers[2 * pointerId + 1] = event.getY(pointerIndex);
				}
				PointF activePointer = mActivePointers.get(pointerId);
				if (activePointer != null) {
					activePointer.x = event.getX(pointerIndex);
					activePointer.y = event.getY(pointerIndex);
				}
			}
				break;
		}

		if (eventType >= 0) {
			float[] allPointers = { -1, -1, -1, -1, -1, -1, -1, -1 };
			// Slot i takes the point stored under key i in the map; keys with no entry leave their
			// slot at -1.
			for (int i = 0; i < 4; ++i) {
				PointF activePointer = mActivePointers.get(i);
				if (activePointer != null) {
					allPointers[2 * i + 0] = activePointer.x;
					allPointers[2 * i + 1] = activePointer.y;
				}
			}

			// The runnable can only capture effectively final values. The arrays are created anew
			// on every call, so once queued they belong to the render thread.
			final int finalEventType = eventType;
			queueEvent(new Runnable() {
				@Override
				public void run() {
					AMTRoot.onInputEvent(pointers, 4, allPointers, 4,
							finalEventType);
				}
			});
		}

		// Removal waits until after the snapshot, so a release event still carries the lifted
		// pointer's final position in allPointers.
		if (pointerLeft >= 0) {
			mActivePointers.remove(pointerLeft);
		}
		// A cancelled gesture ends every pointer, not only the one at the action index.
		if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
			mActivePointers.clear();
		}

		return true;
	}

	private SparseArray< PointF > mActivePointers;
	private MainViewRenderer mRenderer;
}
