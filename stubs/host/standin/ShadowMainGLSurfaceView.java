/*
 * Display/GPU device stand-in: under Robolectric a GLSurfaceView never gets a surface, so its GL
 * thread never creates a context or calls the renderer. This shadow plays the display: when the
 * view is attached to a window it hands the view a surface, and each layout reports the surface's
 * size, as the platform's SurfaceHolder callbacks would. Everything else is the real GL thread.
 */
package standin;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.SurfaceView;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.List;

@Implements(GLSurfaceView.class)
public class ShadowMainGLSurfaceView extends ShadowGLSurfaceView
{
	@RealObject
	private GLSurfaceView mView;
	/** The view's own super call comes back here; it then runs SurfaceView's method. */
	private boolean mAttaching = false;

	/** Views that have a surface; their windows go away, and their GL threads end, at reset. */
	private static final List<GLSurfaceView> msAttached = new ArrayList<GLSurfaceView>();

	@Resetter
	public static void reset()
	{
		ShadowGLSurfaceView.reset();
		for (GLSurfaceView view : msAttached)
		{
			reflector(GLSurfaceViewReflector.class, view).onDetachedFromWindow();
		}
		msAttached.clear();
	}

	@Implementation
	protected void onAttachedToWindow()
	{
		if (mAttaching)
		{
			reflector(SurfaceViewReflector.class, mView).onAttachedToWindow();
			return;
		}
		mAttaching = true;
		reflector(GLSurfaceViewReflector.class, mView).onAttachedToWindow();
		mAttaching = false;
		msAttached.add(mView);
		mView.surfaceCreated(mView.getHolder());
		mView.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
		{
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
			{
				if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)
				{
					mView.surfaceChanged(mView.getHolder(), PixelFormat.RGB_565, right - left, bottom - top);
				}
			}
		});
	}

	@ForType(GLSurfaceView.class)
	interface GLSurfaceViewReflector
	{
		@Direct
		void onAttachedToWindow();

		@Direct
		void onDetachedFromWindow();
	}

	@ForType(SurfaceView.class)
	interface SurfaceViewReflector
	{
		@Direct
		void onAttachedToWindow();
	}
}
