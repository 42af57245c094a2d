/*
 * Stand-in for the Facebook SDK's AppEventsLogger: records what it is given in msEvents, a list
 * tests can read and clear: app activation ("activateApp"), deactivation ("deactivateApp") and
 * purchases ("purchase", with amount, currency and parameters). Nothing is sent anywhere.
 */
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger
{
	public static final class Event
	{
		public final String		name;
		public final BigDecimal	amount;
		public final Currency	currency;
		public final Bundle		parameters;

		Event(String name, BigDecimal amount, Currency currency, Bundle parameters)
		{
			this.name = name;
			this.amount = amount;
			this.currency = currency;
			this.parameters = parameters != null ? new Bundle(parameters) : new Bundle();
		}
	}

	public static final List<Event>	msEvents	= Collections.synchronizedList(new ArrayList<Event>());

	private AppEventsLogger()
	{
	}

	public static void activateApp(Application application)
	{
		record("activateApp", application);
	}

	public static void deactivateApp(Application application)
	{
		record("deactivateApp", application);
	}

	public static AppEventsLogger newLogger(Context context)
	{
		if (context == null || !FacebookSdk.isInitialized())
			throw new FacebookException("The SDK must be initialized before a logger is made");
		return new AppEventsLogger();
	}

	public void logPurchase(BigDecimal amount, Currency currency, Bundle parameters)
	{
		if (amount == null || currency == null)
			throw new FacebookException("A purchase needs an amount and a currency");
		msEvents.add(new Event("purchase", amount, currency, parameters));
	}

	private static void record(String name, Application application)
	{
		if (application == null || !FacebookSdk.isInitialized())
			throw new FacebookException("The SDK must be initialized before " + name);
		msEvents.add(new Event(name, null, null, null));
	}
}
