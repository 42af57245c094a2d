/*
 * Display/GPU device stand-in: replaces, on the test class path, the platform's EGL context, which
 * builds a native GL binding as it is made. This one holds only its handle and the share group it
 * was made in (the handle of the context that began the group); the GL thread's GL comes from
 * standin.ShadowEglHelper.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext
{
	long mEGLContext;
	public final long mShareGroup;

	/** EGL10 makes its EGL_NO_CONTEXT this way. */
	public EGLContextImpl(long ctx)
	{
		this(ctx, null);
	}

	public EGLContextImpl(long ctx, EGLContext share)
	{
		mEGLContext = ctx;
		// EGL_NO_CONTEXT, handle 0, shares nothing.
		boolean shared = (share instanceof EGLContextImpl) && ((EGLContextImpl) share).mEGLContext != 0;
		mShareGroup = shared ? ((EGLContextImpl) share).mShareGroup : ctx;
	}

	@Override
	public GL getGL()
	{
		return null;
	}
}
