package com.torlera.ewtd2;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.evriren.AMTActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ShadowAMTRoot;

/**
 * The start in the Robolectric host: launches one variant (-Dvariant=16bit|astc_hd|atc_hd) with the
 * store's expansion file in place, or with none (-Dexpansion=none), lets it run, and prints what
 * reached the engine and what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame
{
	@Test
	public void start() throws Exception
	{
		String variant = System.getProperty("variant", "16bit");
		boolean withExpansion = !"none".equals(System.getProperty("expansion"));
		@SuppressWarnings("unchecked")
		Class<? extends AMTActivity> cls = (Class<? extends AMTActivity>) Class.forName("com.torlera.ewtd2.EWTD2Activity_" + variant);
		System.out.println("== " + cls.getSimpleName() + (withExpansion ? ", expansion file in place" : ", no expansion file"));
		if (!withExpansion)
			GameHost.grantStorage();
		final AMTActivity activity = GameHost.launch(cls, withExpansion).get();
		if (!withExpansion && GameHost.runStartedDownloadService())
			System.out.println("download service started; the licence check answered");
		GameHost.runUntil(() -> findText(activity) != null && findText(activity).getVisibility() == View.VISIBLE, 1600);
		if (findText(activity) != null)
			System.out.println("screen while loading: splash " + (GameHost.splash(activity) != null ? "shown" : "gone") + ", text '" + findText(activity).getText() + "' " + visibility(findText(activity)) + ", bar " + visibility(activity.findViewById(R.id.loadingBar)));
		boolean loaded = GameHost.runUntil(() -> GameHost.loaded(activity) || ShadowAlertDialog.getLatestAlertDialog() != null, 8000);

		System.out.println("engine received:");
		for (ShadowAMTRoot.Call call : ShadowAMTRoot.calls())
		{
			if (!call.name.equals("process"))
				System.out.println("  " + call);
		}
		System.out.println("  process x" + ShadowAMTRoot.count("process"));

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null)
		{
			System.out.println("screen: dialog '" + shadowOf(dialog).getTitle() + "': " + shadowOf(dialog).getMessage());
		}
		else
		{
			System.out.println("screen: splash " + (GameHost.splash(activity) != null ? "shown" : "gone") + ", loading text " + visibility(findText(activity)) + ", loading bar " + visibility(activity.findViewById(R.id.loadingBar)) + (loaded ? "" : " (not loaded in time)"));
		}
	}

	private static TextView findText(AMTActivity activity)
	{
		return (TextView) activity.findViewById(R.id.loadingText);
	}

	private static String visibility(View v)
	{
		return (v == null) ? "absent" : (v.getVisibility() == View.VISIBLE) ? "visible" : "hidden";
	}
}
