/*
 * Robolectric host plumbing: Robolectric runs the resetters only of the shadows that a shadow
 * provider names, so this provider resets the engine and display stand-ins after each test (the
 * shadows themselves are listed in robolectric.properties).
 */
package standin;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class HostReset implements ShadowProvider
{
	@Override
	public void reset(ClassTracker classTracker)
	{
		ShadowMainGLSurfaceView.reset();
		ShadowAMTRoot.reset();
	}

	@Override
	public String[] getProvidedPackageNames()
	{
		return new String[0];
	}

	@Override
	public Collection<Map.Entry<String, String>> getShadows()
	{
		return Collections.emptyList();
	}
}
