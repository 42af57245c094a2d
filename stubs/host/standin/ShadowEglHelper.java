/*
 * Display/GPU device stand-in: the GL thread's EGL helper asks the context for its GL binding,
 * which is native and has no device behind it here. This shadow hands the GL thread a GL10 whose
 * calls are accepted and answer the default value of their type.
 */
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.opengl.GLSurfaceView$EglHelper", isInAndroidSdk = false)
public class ShadowEglHelper
{
	/**
	 * The GL thread's GL and GL10 types are the ones the GL thread's code sees, which are not the
	 * ones this class sees, so the proxy is made for the types that code names.
	 */
	@Implementation
	protected Object createGL() throws ReflectiveOperationException
	{
		Class<?> gl = Class.forName("android.opengl.GLSurfaceView$EglHelper").getDeclaredMethod("createGL").getReturnType();
		Class<?> gl10 = GLSurfaceView.Renderer.class.getMethods()[0].getParameterTypes()[0];
		return Proxy.newProxyInstance(GLSurfaceView.class.getClassLoader(), new Class<?>[] {gl, gl10}, new InvocationHandler()
		{
			@Override
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				Class<?> type = method.getReturnType();
				if (method.getName().equals("equals"))
					return proxy == args[0];
				if (method.getName().equals("hashCode"))
					return System.identityHashCode(proxy);
				if (type == int.class)
					return 0;
				return method.getName().equals("toString") ? "GL10 stand-in" : null;
			}
		});
	}
}
