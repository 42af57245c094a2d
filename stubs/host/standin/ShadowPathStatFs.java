/*
 * Host stand-in for the device's StatFs on a missing path: there statfs fails and the constructor
 * throws IllegalArgumentException, where Robolectric's StatFs answers empty stats for any path.
 * A path that exists keeps Robolectric's answer (the stats registered for it).
 */
package standin;

import android.os.StatFs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

@Implements(StatFs.class)
public class ShadowPathStatFs extends ShadowStatFs
{
	@Override
	@Implementation
	protected void __constructor__(String path)
	{
		if (!new File(path).exists())
			throw new IllegalArgumentException("Invalid path: " + path);
		super.__constructor__(path);
	}
}
