package com.torlera.ewtd2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;
import com.google.example.games.basegameutils.GameHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.Charset;
import java.util.List;

import standin.ShadowAMTRoot;

/** Touch, text rendering, the text field and dialogs, on the started game. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TouchTextDialogTest
{
	private static final float N = -1;

	@Before
	public void fastLoading()
	{
		ShadowAMTRoot.loadingMillis = 100;
	}

	private static MotionEvent touch(int action, float... xy)
	{
		return touch(action, new int[] { 0, 1, 2, 3 }, xy);
	}

	/** Pointer index i has id ids[i] and coordinates xy[2i], xy[2i+1]. */
	private static MotionEvent touch(int action, int[] ids, float... xy)
	{
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; ++i)
		{
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = ids[i];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long t = SystemClock.uptimeMillis();
		return MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchReachesEngineWithEachPointersSlotOnlyAfterLoading() throws Exception
	{
		ShadowAMTRoot.loadingMillis = 500;
		AMTActivity activity = GameHost.launch(EWTD2Activity_16bit.class, true).get();
		View view = activity.findViewById(R.id.mainview);
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
		assertTrue(GameHost.runUntil(() -> GameHost.loaded(activity), 10000));
		assertEquals(0, ShadowAMTRoot.count("onInputEvent"));

		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 20, 30, 40));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21, 31, 41));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 11, 21, 31, 41));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 11, 21));
		assertTrue(ShadowAMTRoot.await("onInputEvent", 5, 3000));

		float[][] expected = {
			{ 10, 20, N, N, N, N, N, N }, { 10, 20, N, N, N, N, N, N },
			{ N, N, 30, 40, N, N, N, N }, { 10, 20, 30, 40, N, N, N, N },
			{ 11, 21, 31, 41, N, N, N, N }, { 11, 21, 31, 41, N, N, N, N },
			{ N, N, 31, 41, N, N, N, N }, { 11, 21, 31, 41, N, N, N, N },
			{ 11, 21, N, N, N, N, N, N }, { 11, 21, N, N, N, N, N, N } };
		int[] types = { 0, 0, 1, 2, 2 };
		List<ShadowAMTRoot.Call> calls = ShadowAMTRoot.calls();
		calls.removeIf(c -> !c.name.equals("onInputEvent"));
		for (int i = 0; i < 5; ++i)
		{
			Object[] a = calls.get(i).args;
			assertArrayEquals(expected[2 * i], (float[]) a[0], 0);
			assertArrayEquals(expected[2 * i + 1], (float[]) a[2], 0);
			assertEquals(types[i], a[4]);
			assertTrue(calls.get(i).thread.startsWith("GLThread"));
		}
	}

	@Test
	public void fingersStillDownKeepTheirSlotsAfterAMiddleFingerLifts() throws Exception
	{
		AMTActivity activity = GameHost.start(EWTD2Activity_astc_hd.class);
		View view = activity.findViewById(R.id.mainview);
		ShadowAMTRoot.clear();
		int[] all = { 0, 1, 2 };
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 10, 20, 20));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), all, 10, 10, 20, 20, 30, 30));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), all, 10, 10, 20, 20, 30, 30));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, new int[] { 0, 2 }, 11, 11, 33, 33));
		assertTrue(ShadowAMTRoot.await("onInputEvent", 5, 3000));

		Object[] move = ShadowAMTRoot.argsOf("onInputEvent").get(4);
		assertEquals(1, move[4]);
		assertArrayEquals(new float[] { 11, 11, N, N, 33, 33, N, N }, (float[]) move[0], 0);
		assertArrayEquals(new float[] { 11, 11, N, N, 33, 33, N, N }, (float[]) move[2], 0);

		// The system cancels the gesture: a new touch is the only finger down.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, new int[] { 0, 2 }, 11, 11, 33, 33));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
		assertTrue(ShadowAMTRoot.await("onInputEvent", 7, 3000));
		assertArrayEquals(new float[] { 5, 5, N, N, N, N, N, N }, (float[]) ShadowAMTRoot.argsOf("onInputEvent").get(6)[2], 0);
	}

	private static byte[] bytes(String s, String charset)
	{
		return s.getBytes(Charset.forName(charset));
	}

	private static float spacing(int size)
	{
		TextPaint p = new TextPaint();
		p.setTextSize(size);
		return p.getFontSpacing();
	}

	@Test
	public void renderTextWrapsShrinksAndCentresIntoPowerOfTwoBitmap() throws Exception
	{
		GameHost.start(EWTD2Activity_16bit.class);
		ShadowAMTRoot.clear();
		String text = "one two three four five six seven\ni";
		int height = (int) (3 * spacing(30)) - 1;
		assertTrue(AMTRoot.renderText(bytes(text, "UTF-8"), false, 120, "Arial", 30, 0xFFFFFF, 0, 0, true, false, false));
		assertTrue((Integer) ShadowAMTRoot.argsOf("onRenderTextComplete").get(0)[2] > height);
		assertTrue(AMTRoot.renderText(bytes(text, "UTF-8"), false, 120, "Arial", 30, 0xFFFFFF, 0, height, true, false, false));

		Object[] a = ShadowAMTRoot.argsOf("onRenderTextComplete").get(1);
		Bitmap bmp = (Bitmap) a[0];
		int w = (Integer) a[1];
		int h = (Integer) a[2];
		assertTrue(w > 0 && w <= 120 && h > 0 && h <= height);
		assertTrue(Integer.bitCount(bmp.getWidth()) == 1 && bmp.getWidth() >= w && bmp.getWidth() < 2 * w);
		assertTrue(Integer.bitCount(bmp.getHeight()) == 1 && bmp.getHeight() >= h && bmp.getHeight() < 2 * h);

		// The lowest ink is the last line's "i", centred on the widest line.
		int y = h - 1;
		while (y > 0 && inkFrom(bmp, y, 0, 1) < 0)
			--y;
		assertTrue(inkFrom(bmp, y, 0, 1) > w / 4 && inkFrom(bmp, y, w - 1, -1) < 3 * w / 4);
	}

	/** The first column from x on, stepping by dx, with ink in row y; -1 for none. */
	private static int inkFrom(Bitmap bmp, int y, int x, int dx)
	{
		for (; x >= 0 && x < bmp.getWidth(); x += dx)
		{
			if (Color.alpha(bmp.getPixel(x, y)) > 0)
				return x;
		}
		return -1;
	}

	@Test
	public void renderTextReadsUtf32CutsWithEllipsisAndFailsOnEmptyOrTooManyLines() throws Exception
	{
		GameHost.start(EWTD2Activity_16bit.class);
		ShadowAMTRoot.clear();
		String text = "one two three four five six seven";
		assertTrue(AMTRoot.renderText(bytes(text, "UTF-8"), false, 0, "", 20, 0, 0, 0, false, false, false));
		assertTrue(AMTRoot.renderText(bytes(text, "UTF-32LE"), true, 0, "", 20, 0, 0, 0, false, false, false));
		List<Object[]> done = ShadowAMTRoot.argsOf("onRenderTextComplete");
		assertEquals(done.get(0)[1], done.get(1)[1]);
		assertEquals(done.get(0)[2], done.get(1)[2]);
		assertEquals((int) Math.ceil(spacing(20)), done.get(1)[2]);

		// Two lines' height at size 20: one line is kept at that size, cut with the ellipsis.
		assertTrue(AMTRoot.renderText(bytes(text, "UTF-8"), false, 120, "", 20, 0, 0, (int) (2 * spacing(20)) - 1, false, false, true));
		Object[] cut = ShadowAMTRoot.argsOf("onRenderTextComplete").get(2);
		assertEquals((int) Math.ceil(spacing(20)), cut[2]);
		assertTrue((Integer) cut[1] <= 120);

		// An outline colour underlines that text alone.
		Bitmap[] drawn = new Bitmap[3];
		for (int i = 0; i < 3; ++i)
		{
			assertTrue(AMTRoot.renderText(bytes("Wave", "UTF-8"), false, 0, "", 20, 0, i == 1 ? 0x00FF00 : 0, 0, false, false, false));
			drawn[i] = ((Bitmap) ShadowAMTRoot.argsOf("onRenderTextComplete").get(3 + i)[0]).copy(Bitmap.Config.ARGB_8888, false);
		}
		assertFalse(drawn[0].sameAs(drawn[1]));
		assertTrue(drawn[0].sameAs(drawn[2]));

		ShadowAMTRoot.clear();
		assertFalse(AMTRoot.renderText(bytes("x\n".repeat(130), "UTF-8"), false, 0, "", 20, 0, 0, 0, false, false, false));
		assertFalse(AMTRoot.renderText(new byte[0], false, 100, "", 20, 0, 0, 0, false, false, false));
		assertEquals(0, ShadowAMTRoot.count("onRenderTextComplete"));
	}

	private static EditText createField(AMTActivity activity, int id) throws Exception
	{
		return createField(activity, id, false);
	}

	/** The engine's createTextField; answers the field once it is focused with its text selected. */
	private static EditText createField(AMTActivity activity, int id, boolean password) throws Exception
	{
		assertTrue(AMTRoot.createTextField(50, 100, 200, 80, "Arial", 20, 16, "hello", 0xFF000000, id, 0, true, password, false, false));
		RelativeLayout layout = (RelativeLayout) activity.findViewById(R.id.myLayout);
		final EditText[] field = new EditText[1];
		assertTrue(GameHost.runUntil(() ->
		{
			for (int i = 0; i < layout.getChildCount(); ++i)
			{
				if (layout.getChildAt(i) instanceof EditText)
					field[0] = (EditText) layout.getChildAt(i);
			}
			return field[0] != null && field[0].isFocused() && field[0].getSelectionEnd() == 5;
		}, 3000));
		// The host's activity does not follow window focus by itself.
		shadowOf(activity).setCurrentFocus(field[0]);
		return field[0];
	}

	@Test
	public void textFieldDoneSendsTextToEngine() throws Exception
	{
		AMTActivity activity = GameHost.start(EWTD2Activity_16bit.class);
		EditText field = createField(activity, 7);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) field.getLayoutParams();
		assertEquals(R.id.myLayout, ((View) field.getParent()).getId());
		assertEquals(50, lp.leftMargin);
		assertEquals(200, field.getWidth());
		assertEquals(100 + (80 - field.getHeight()) / 2, lp.topMargin);
		assertEquals(0, field.getSelectionStart());

		field.setText("typed");
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertNull(field.getParent());
		assertTrue(ShadowAMTRoot.await("onTextEntered", 1, 3000));
		assertArrayEquals(new Object[] { "typed", 7, true }, ShadowAMTRoot.argsOf("onTextEntered").get(0));
	}

	@Test
	@Config(qualifiers = "420dpi")
	public void passwordFieldHidesItsTextAndTheFontKeepsItsPixelSizeOnAnyDensity() throws Exception
	{
		AMTActivity activity = GameHost.start(EWTD2Activity_16bit.class);
		EditText field = createField(activity, 12, true);
		assertTrue(field.getTransformationMethod() instanceof PasswordTransformationMethod);
		assertEquals(20, field.getTextSize(), 0.5);
	}

	@Test
	public void textFieldTapOutsideOrBackEndsUnraisedAndForcedRemovalIsSilent() throws Exception
	{
		AMTActivity activity = GameHost.start(EWTD2Activity_16bit.class);
		EditText field = createField(activity, 8);
		activity.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 5, 5));
		assertNull(field.getParent());

		field = createField(activity, 9);
		activity.getWindow().getDecorView().dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertNull(field.getParent());
		assertTrue(ShadowAMTRoot.await("onTextEntered", 2, 3000));
		assertArrayEquals(new Object[] { "hello", 8, false }, ShadowAMTRoot.argsOf("onTextEntered").get(0));
		assertArrayEquals(new Object[] { "hello", 9, false }, ShadowAMTRoot.argsOf("onTextEntered").get(1));

		EditText last = createField(activity, 10);
		assertTrue(AMTRoot.removeTextFieldForced());
		assertTrue(GameHost.runUntil(() -> last.getParent() == null, 1000));
		GameHost.runUntil(() -> false, 300);
		assertEquals(2, ShadowAMTRoot.count("onTextEntered"));
	}

	private static AlertDialog latestAlert()
	{
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void dialogsShowAndOkReachesEngineOnlyWithCallback() throws Exception
	{
		AMTActivity activity = GameHost.start(EWTD2Activity_16bit.class);
		AMTRoot.showMessageBox("Title", "Message", 9);
		assertTrue(GameHost.runUntil(() -> latestAlert() != null && latestAlert().isShowing(), 1000));
		assertEquals("Message", shadowOf(latestAlert()).getMessage());
		assertEquals("Title", shadowOf(latestAlert()).getTitle());
		latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(GameHost.runUntil(() -> ShadowAMTRoot.count("onMessageBoxClosed") == 1, 3000));
		assertEquals(9, ShadowAMTRoot.argsOf("onMessageBoxClosed").get(0)[0]);
		assertTrue(ShadowAMTRoot.calls().stream().anyMatch(c -> c.name.equals("onMessageBoxClosed") && c.thread.startsWith("GLThread")));

		AMTRoot.showMessageBox("Note", "No answer", 0);
		assertTrue(GameHost.runUntil(() -> "Note".equals(shadowOf(latestAlert()).getTitle()), 1000));
		latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		GameHost.runUntil(() -> false, 300);
		assertFalse(latestAlert().isShowing());
		assertEquals(1, ShadowAMTRoot.count("onMessageBoxClosed"));

		AMTRoot.setWaitDialogVisible(true);
		AMTRoot.setWaitDialogVisible(true);
		GameHost.runUntil(() -> false, 100);
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait instanceof ProgressDialog && wait.isShowing());
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).count());
		AMTRoot.setWaitDialogVisible(false);
		GameHost.runUntil(() -> false, 100);
		assertFalse(wait.isShowing());

		activity.showDialog(1);
		assertEquals(activity.getString(R.string.cannot_connect_title), shadowOf(latestAlert()).getTitle());
		assertEquals(activity.getString(R.string.cannot_connect_message), shadowOf(latestAlert()).getMessage());
		activity.showDialog(2);
		assertEquals(activity.getString(R.string.billing_not_supported_title), shadowOf(latestAlert()).getTitle());
		assertEquals(activity.getString(R.string.billing_not_supported_message), shadowOf(latestAlert()).getMessage());
	}

	@Test
	public void messageBoxWhileGamesUiIsOpenAnswersAtOnce() throws Exception
	{
		AMTActivity activity = GameHost.start(EWTD2Activity_16bit.class);
		AMTRoot.gameCenterLogin();
		GameHost.runUntil(() -> false, 100);
		Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra(GameHelper.EXTRA_PLAYER_ID, "p1"));
		assertTrue(AMTRoot.gameCenterShowAchievementsUI());

		AMTRoot.showMessageBox("Title", "Message", 11);
		assertTrue(GameHost.runUntil(() -> ShadowAMTRoot.count("onMessageBoxClosed") == 1, 3000));
		assertEquals(11, ShadowAMTRoot.argsOf("onMessageBoxClosed").get(0)[0]);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
