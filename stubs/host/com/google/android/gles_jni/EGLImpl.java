/*
 * Display/GPU device stand-in: replaces, on the test class path, the platform's EGL binding, whose
 * methods are native and have no device behind them here. It keeps displays, configs, contexts and
 * surfaces as plain objects, answers a config with the attributes that were asked for, and paces
 * eglSwapBuffers like a 60 Hz display so a continuously rendering GL thread does not spin a core.
 * A context lives from eglCreateContext until eglDestroyContext; test code may list the live ones.
 */
package com.google.android.gles_jni;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10
{
	static final long FRAME_MILLIS = 16;

	static class Display extends EGLDisplay {}

	static class Surface extends EGLSurface
	{
		final int width;
		final int height;

		Surface(int w, int h)
		{
			width = w;
			height = h;
		}
	}

	/** A config holds the attribute values it was chosen with. */
	static class Config extends EGLConfig
	{
		final HashMap<Integer, Integer> attribs = new HashMap<Integer, Integer>();

		Config(int[] spec)
		{
			for (int i = 0; spec != null && i + 1 < spec.length && spec[i] != EGL_NONE; i += 2)
			{
				attribs.put(spec[i], spec[i + 1]);
			}
		}
	}

	private static final Display msDisplay = new Display();
	private static long msNextContext = 1;
	private static final List<EGLContext> msLiveContexts = new ArrayList<EGLContext>();
	private final ThreadLocal<Object[]> mCurrent = new ThreadLocal<Object[]>();
	private long mLastSwap = 0;

	public boolean eglChooseConfig(EGLDisplay display, int[] spec, EGLConfig[] configs, int size, int[] num)
	{
		if (configs != null && size > 0)
		{
			configs[0] = new Config(spec);
		}
		if (num != null)
		{
			num[0] = 1;
		}
		return true;
	}

	public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object pixmap) { return true; }

	public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attribs)
	{
		synchronized (msLiveContexts)
		{
			EGLContext context = new EGLContextImpl(msNextContext++, share);
			msLiveContexts.add(context);
			return context;
		}
	}

	/** For test code: the contexts made and not yet destroyed. */
	public static List<EGLContext> liveContexts()
	{
		synchronized (msLiveContexts)
		{
			return new ArrayList<EGLContext>(msLiveContexts);
		}
	}

	public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribs)
	{
		Config size = new Config(attribs);
		return new Surface(valueOf(size, EGL_WIDTH), valueOf(size, EGL_HEIGHT));
	}

	public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object pixmap, int[] attribs)
	{
		return new Surface(0, 0);
	}

	public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribs)
	{
		return new Surface(0, 0);
	}

	public boolean eglDestroyContext(EGLDisplay display, EGLContext context)
	{
		synchronized (msLiveContexts)
		{
			return msLiveContexts.remove(context);
		}
	}

	public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) { return true; }

	public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value)
	{
		value[0] = valueOf((Config) config, attribute);
		return true;
	}

	public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int size, int[] num)
	{
		return eglChooseConfig(display, null, configs, size, num);
	}

	public EGLContext eglGetCurrentContext() { return (EGLContext) current(2, EGL_NO_CONTEXT); }
	public EGLDisplay eglGetCurrentDisplay() { return (EGLDisplay) current(0, EGL_NO_DISPLAY); }
	public EGLSurface eglGetCurrentSurface(int readdraw) { return (EGLSurface) current(1, EGL_NO_SURFACE); }
	public EGLDisplay eglGetDisplay(Object nativeDisplay) { return msDisplay; }
	public int eglGetError() { return EGL11_SUCCESS; }

	public boolean eglInitialize(EGLDisplay display, int[] version)
	{
		if (version != null && version.length >= 2)
		{
			version[0] = 1;
			version[1] = 4;
		}
		return true;
	}

	public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context)
	{
		mCurrent.set(new Object[] {display, draw, context});
		return true;
	}

	public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) { return true; }
	public String eglQueryString(EGLDisplay display, int name) { return ""; }

	public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value)
	{
		value[0] = (attribute == EGL_WIDTH) ? ((Surface) surface).width : (attribute == EGL_HEIGHT) ? ((Surface) surface).height : 0;
		return true;
	}

	public boolean eglReleaseThread() { return true; }

	/** Returns once a display's frame time has passed since the previous swap. */
	public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface)
	{
		long wait = mLastSwap + FRAME_MILLIS - System.currentTimeMillis();
		try
		{
			Thread.sleep(Math.max(1, Math.min(wait, FRAME_MILLIS)));
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		mLastSwap = System.currentTimeMillis();
		return true;
	}

	public boolean eglTerminate(EGLDisplay display) { return true; }
	public boolean eglWaitGL() { return true; }
	public boolean eglWaitNative(int engine, Object bindTarget) { return true; }

	private static final int EGL11_SUCCESS = 0x3000;

	private static int valueOf(Config config, int attribute)
	{
		Integer v = config.attribs.get(attribute);
		return (v == null) ? 0 : v;
	}

	private Object current(int index, Object none)
	{
		Object[] c = mCurrent.get();
		return (c == null || c[index] == null) ? none : c[index];
	}
}
