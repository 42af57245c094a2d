/*
 * Supplies EGL contexts to a GLSurfaceView and lets other threads borrow a context that shares GL
 * objects with the main one. GLSurfaceView calls createContext on its render thread, which records
 * the EGL instance and config in static fields and creates both the main context and a persistent
 * shared fallback. createSharedContext needs those fields set: on a loading thread it builds a 1x1
 * pbuffer surface and makes a shared context current, so textures and buffers uploaded there are
 * visible to the renderer. releaseSharedContext detaches the calling thread's context, and
 * destroyContext clears every static reference to a context being destroyed.
 */
package com.evriren;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

class ContextFactory implements GLSurfaceView.EGLContextFactory {
    /**
     * Attribute key for the requested client version; its value sits right after it in
     * msContextAttribList.
     */
    private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static EGL10 msEGL = null;
    private static EGLContext msMainContext = null;
    private static EGLContext msPersistentSharedContext = null;
    private static EGLContext msThreadSharedContext = null;
    private static EGLConfig msCurrentConfig = null;
    private static EGLSurface msCurrentSurface = null;
    /**
     * Index 1 holds the requested major version, and every context this class creates uses this
     * one list.
     */
    private static int msContextAttribList[] = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
    private static String TAG = "ContextFactory";

    ContextFactory(int major) {
        // The list is static, so a new factory changes the version for all contexts created
        // afterwards; for example, new ContextFactory(3) makes the list {key, 3, EGL_NONE}.
        msContextAttribList[1] = major;
    }

    /**
     * Create the shared context for current thread.
     * Shared context is actual only for current thread in that moment. So, 
     * it must be created each time, when the content of textures, vbos etc. are being loaded. 
     * 
     * @return true, if the shared context was successfully created for current thread in that moment.
     */
    static boolean createSharedContext() {
        boolean success = false;
        // These fields are set only by createContext, so this fails until GLSurfaceView has
        // created the main context.
        if (msEGL == null || msMainContext == null || msCurrentConfig == null) {
            AMTActivity.log(TAG, "Fail to create shared context, because params are invalid!");
        } else {
            EGLDisplay display = msEGL.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            // The pbuffer surface is created once and reused on later calls; it is dropped only
            // when a later step fails.
            if (null == msCurrentSurface) {
                final int surfaceAttribList[] = { EGL10.EGL_WIDTH, 1, EGL10.EGL_HEIGHT, 1, EGL10.EGL_NONE };
                EGLSurface surface = msEGL.eglCreatePbufferSurface(display, msCurrentConfig, surfaceAttribList);
                if (EGL10.EGL_NO_SURFACE == surface) {
                    AMTActivity.log(TAG, "Fail to create surface for shared context! EGL error is " + msEGL.eglGetError());
                } else {
                    msCurrentSurface = surface;
                }
            }
            if (null != msCurrentSurface) {
                EGLContext context;
                // Order of preference: reuse the cached thread shared context; else create one
                // sharing msMainContext and cache it; else fall back to the persistent shared
                // context made alongside the main one.
                if (null != msThreadSharedContext) {
                    context = msThreadSharedContext;
                } else {
                    context = msEGL.eglCreateContext(display, msCurrentConfig, msMainContext, msContextAttribList);
                    if (EGL10.EGL_NO_CONTEXT == context) {
                        AMTActivity.log(TAG, "Fail to create shared context for thread, error is " + msEGL.eglGetError() + ". Try to use persistent shared context.");
                        if (null == msPersistentSharedContext) {
                            // Not possible to create shared context, for some reason. Return;
                            AMTActivity.log(TAG, "Fail to use persistent shared context, it's null.");
                            // With no usable context, the surface is destroyed so that the next
                            // call starts over, and false is returned.
                            msEGL.eglDestroySurface(display, msCurrentSurface);
                            msCurrentSurface = null;
                            return success;
                        }
                        context = msPersistentSharedContext;
                    } else {
                        msThreadSharedContext = context;
                    }
                }
                
                // The same pbuffer serves as draw and read surface. On failure it is destroyed and
                // reset so that the next call recreates it.
                success = msEGL.eglMakeCurrent(display, msCurrentSurface, msCurrentSurface, context);
                if (!success) {
                    AMTActivity.log(TAG, "Fail to make shared context current, error is " + msEGL.eglGetError());
                    msEGL.eglDestroySurface(display, msCurrentSurface);
                    msCurrentSurface = null;
                }
            }

        }
        
        return success;
    }

    /**
     * Release the shared context if that was created for current thread.
     * 
     * @return true, if the shared context was released for current thread.
     */
    static boolean releaseSharedContext() {
        boolean success = false;
        if (msEGL != null) {
            EGLDisplay display = msEGL.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            // Unbinds only on the calling thread; the surface and cached contexts are kept for
            // reuse. Returns false if createContext has never run.
            success = msEGL.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        }
        return success;
    }


    public EGLContext createContext ( final EGL10 egl, final EGLDisplay display, final EGLConfig config ) {
        // The shared contexts of an earlier main context belong to its share group, so they are
        // destroyed; loading threads then share with the new main context.
        if (msPersistentSharedContext != null) {
            egl.eglDestroyContext(display, msPersistentSharedContext);
        }
        if (msThreadSharedContext != null) {
            egl.eglDestroyContext(display, msThreadSharedContext);
            msThreadSharedContext = null;
        }
        msEGL = egl;
        msCurrentConfig = config;
        msMainContext = egl.eglCreateContext ( display, config, EGL10.EGL_NO_CONTEXT, msContextAttribList );
        // Failure is only logged; EGL_NO_CONTEXT is still stored and returned.
        if ( msMainContext == EGL10.EGL_NO_CONTEXT ) {
            AMTActivity.log(TAG, "can not create gl context");
        }
        // The fallback shared context is made right away; on failure it is stored as null, which
        // createSharedContext tests for.
        msPersistentSharedContext = egl.eglCreateContext ( display, config, msMainContext, msContextAttribList );
        if (msPersistentSharedContext == EGL10.EGL_NO_CONTEXT) {
            msPersistentSharedContext = null;
        }
        return msMainContext;
    }

    public void destroyContext ( final EGL10 egl, final EGLDisplay display, final EGLContext context ) {
        // Each static field that refers to the destroyed context is cleared so that
        // createSharedContext never reuses a destroyed handle.
        if (msMainContext == context) {
            msMainContext = null;
        }
        if (msPersistentSharedContext == context) {
            msPersistentSharedContext = null;
        }
        if (msThreadSharedContext == context) {
            msThreadSharedContext = null;
        }
        egl.eglDestroyContext(display, context);
    }
}
