package com.torlera.ewtd2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.util.Base64;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;
import com.evriren.billing.PurchaseCenter;
import com.evriren.billing.PurchaseCenter_impl_base;
import com.evriren.billing.util.TestStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ShadowAMTRoot;

/** In-app purchases: the engine's purchase* calls through PurchaseCenter to the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest
{
	private AMTActivity activity;

	@After
	public void resetStore()
	{
		TestStore.reset();
	}

	private void start() throws Exception
	{
		ShadowAMTRoot.loadingMillis = 100;
		activity = GameHost.start(EWTD2Activity_16bit.class);
	}

	/** Runs the main looper until the engine got the n-th call of that name; answers its arguments. */
	private Object[] awaitCall(String name, int n) throws Exception
	{
		assertTrue(name + " #" + n, GameHost.runUntil(() -> ShadowAMTRoot.count(name) >= n, 5000));
		return ShadowAMTRoot.argsOf(name).get(n - 1);
	}

	/** The store screen the purchase flow opened answers with the given result. */
	private void storeScreenReturns(int resultCode)
	{
		Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("com.evriren.billing.util.STORE_SCREEN", screen.getAction());
		shadowOf(activity).receiveResult(screen, resultCode, null);
	}

	private static void assertFinish(Object[] args, String[] ids, int[] states, String[] items, int callback)
	{
		assertArrayEquals(ids, (String[]) args[0]);
		assertArrayEquals(states, (int[]) args[1]);
		assertArrayEquals(items, (String[]) args[2]);
		assertEquals(callback, args[4]);
	}

	@Test
	public void productInfoInBatches() throws Exception
	{
		start();
		TestStore.addProduct("sku1", "Gems", "$0.99");
		TestStore.addProduct("sku16", "Coins", "$1.99");
		String[] skus = new String[17];
		String[] titles = new String[17];
		String[] prices = new String[17];
		for (int i = 0; i < 17; ++i)
		{
			skus[i] = "sku" + i;
			titles[i] = (i == 1) ? "Gems" : (i == 16) ? "Coins" : "";
			prices[i] = (i == 1) ? "$0.99" : (i == 16) ? "$1.99" : "";
		}
		assertTrue(AMTRoot.purchaseRequestProductInfo(skus, 11));
		Object[] args = awaitCall("onPurchaseRequestProductInfoFinish", 1);
		assertArrayEquals(skus, (String[]) args[0]);
		assertArrayEquals(titles, (String[]) args[1]);
		assertArrayEquals(prices, (String[]) args[2]);
		assertEquals(11, args[3]);
		GameHost.runUntil(() -> false, 200);
		assertEquals(1, ShadowAMTRoot.count("onPurchaseRequestProductInfoFinish"));
	}

	@Test
	public void purchaseAndSubscribe() throws Exception
	{
		start();
		AMTRoot.purchaseStart("gems", "item-1", 21);
		// a second request while the store screen is open is refused at once
		AMTRoot.purchaseStart("coins", "item-2", 22);
		assertFinish(awaitCall("onPurchaseFinish", 1), new String[] { "coins" }, new int[] { 0 }, new String[] { "item-2" }, 22);
		storeScreenReturns(Activity.RESULT_OK);
		assertFinish(awaitCall("onPurchaseFinish", 2), new String[] { "gems" }, new int[] { 0 }, new String[] { "" }, 21);

		TestStore.markBought("gems");
		AMTRoot.purchaseSubscribe("gems", "item-3", 23);
		storeScreenReturns(Activity.RESULT_OK);
		Object[] args = awaitCall("onPurchaseFinish", 3);
		assertFinish(args, new String[] { "gems" }, new int[] { 1 }, new String[] { "item-3" }, 23);
		String[] receipt = new String(((byte[][]) args[3])[0]).split("\\|");
		assertEquals(2, receipt.length);
		assertTrue(Base64.decode(receipt[0], Base64.DEFAULT).length > 0);
		JSONObject json = new JSONObject(new String(Base64.decode(receipt[1], Base64.DEFAULT)));
		assertEquals("gems", json.getString("productId"));
		assertEquals("item-3", json.getString("developerPayload"));
	}

	@Test
	public void restoreConsumeAndForgotten() throws Exception
	{
		start();
		AMTRoot.purchaseRestore(31);
		assertFinish(awaitCall("onPurchaseFinish", 1), new String[0], new int[0], new String[0], 31);

		TestStore.markBought("gems");
		AMTRoot.purchaseStart("gems", "item-1", 32);
		storeScreenReturns(Activity.RESULT_OK);
		awaitCall("onPurchaseFinish", 2);
		AMTRoot.purchaseRestore(33);
		assertFinish(awaitCall("onPurchaseFinish", 3), new String[] { "gems" }, new int[] { 2 }, new String[] { "item-1" }, 33);
		// buying an owned SKU answers from the inventory, with no store screen
		AMTRoot.purchaseStart("gems", "item-2", 34);
		assertFinish(awaitCall("onPurchaseFinish", 4), new String[] { "gems" }, new int[] { 1 }, new String[] { "item-1" }, 34);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		// owned purchases seen by a product-info query are collected once
		AMTRoot.purchaseRequestProductInfo(new String[] { "gems" }, 35);
		awaitCall("onPurchaseRequestProductInfoFinish", 1);
		AMTRoot.purchaseCollectForgotten(36);
		assertFinish(awaitCall("onPurchaseFinish", 5), new String[] { "gems" }, new int[] { 1 }, new String[] { "item-1" }, 36);
		AMTRoot.purchaseCollectForgotten(37);
		assertFinish(awaitCall("onPurchaseFinish", 6), new String[0], new int[0], new String[0], 37);

		AMTRoot.purchaseConsume("gems", "extra", 38);
		assertArrayEquals(new Object[] { "gems", true, "extra", 38 }, awaitCall("onPurchaseConsumed", 1));
		AMTRoot.purchaseConsume("gems", "extra", 39);
		assertArrayEquals(new Object[] { "gems", false, "extra", 39 }, awaitCall("onPurchaseConsumed", 2));
		AMTRoot.purchaseRestore(40);
		assertFinish(awaitCall("onPurchaseFinish", 7), new String[0], new int[0], new String[0], 40);
	}

	@Test
	public void refusals() throws Exception
	{
		start();
		AMTRoot.purchaseRequestProductInfo(new String[] { "gems" }, 0);
		assertArrayEquals(new Object[] { new String[0], new String[0], new String[0], 0 }, awaitCall("onPurchaseRequestProductInfoFinish", 1));
		AMTRoot.purchaseCollectForgotten(0);
		assertFinish(awaitCall("onPurchaseFinish", 1), new String[0], new int[0], new String[0], 0);
		AMTRoot.purchaseStart("", "item-1", 41);
		assertFinish(awaitCall("onPurchaseFinish", 2), new String[] { "" }, new int[] { 0 }, new String[] { "item-1" }, 41);
		AMTRoot.purchaseConsume("gems", "extra", 0);
		assertArrayEquals(new Object[] { "gems", false, "extra", 0 }, awaitCall("onPurchaseConsumed", 1));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void setupFailed() throws Exception
	{
		TestStore.setSetupFails(true);
		start();
		assertTrue(GameHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 2000));
		// the stand-in fails setup with response 3, billing unavailable
		assertEquals("Purchasing not supported", shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		AMTRoot.purchaseStart("gems", "item-1", 51);
		assertFinish(awaitCall("onPurchaseFinish", 1), new String[] { "gems" }, new int[] { 0 }, new String[] { "item-1" }, 51);
		AMTRoot.purchaseConsume("gems", "extra", 52);
		assertArrayEquals(new Object[] { "gems", false, "extra", 52 }, awaitCall("onPurchaseConsumed", 1));
	}

	/** An activity that supplies no purchase implementation. */
	static class NoBilling extends EWTD2Activity_16bit
	{
		@Override
		public PurchaseCenter_impl_base getPurchaseObserverImpl()
		{
			return null;
		}
	}

	@Test
	public void withoutImplementation()
	{
		NoBilling noBilling = Robolectric.buildActivity(NoBilling.class).get();
		PurchaseCenter center = new PurchaseCenter(noBilling);
		assertFalse(center.requestProductInfo(new String[] { "gems" }, 1));
		assertFalse(center.startPurchase("gems", "item", 1));
		assertFalse(center.startSubscribe("gems", "item", 1));
		assertFalse(center.restorePurchases(1));
		assertFalse(center.collectForgotten(1));
		assertFalse(center.consumePurchase("gems", "item", 1));
		center.start(noBilling);
		center.resume();
		center.onActivityResult(7552, Activity.RESULT_OK, null);
		center.stop();
		center.destroy();
		assertEquals(0, ShadowAMTRoot.calls().size());
	}
}
