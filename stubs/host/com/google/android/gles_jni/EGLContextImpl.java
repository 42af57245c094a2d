/*
 * Display/GPU device stand-in: replaces, on the test class path, the platform's EGL context, which
 * builds a native GL binding as it is made. This one holds only its handle; the GL thread's GL
 * comes from standin.ShadowEglHelper.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext
{
	long mEGLContext;

	public EGLContextImpl(long ctx)
	{
		mEGLContext = ctx;
	}

	@Override
	public GL getGL()
	{
		return null;
	}
}
