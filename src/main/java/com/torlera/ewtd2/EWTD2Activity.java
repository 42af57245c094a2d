package com.torlera.ewtd2;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;
import com.evriren.billing.PurchaseCenter_impl_base;
import com.evriren.billing.PurchaseCenter_impl_google;
import com.evriren.expansion.ExpansionPackManager_impl_base;
import com.evriren.expansion.ExpansionPackManager_impl_google;
import com.evriren.game_center.GameCenter_impl_base;
import com.evriren.game_center.GameCenter_impl_google;

import java.io.IOException;

/**
 * Shared base of the game's build variants: supplies the engine root, the native library, the R
 * class and the Google helper implementations; the variants add their HD flag, app class and
 * expansion files. Names, keys and ids come from the resources, so none is written here.
 */
public abstract class EWTD2Activity extends AMTActivity
{
	@Override
	public AMTRoot createRoot()
	{
		return new AMTRoot(this);
	}

	@Override
	public void loadSharedLibraries() throws IOException
	{
		loadSharedLibrary("game");
	}

	@Override
	public Class<?> getRClass()
	{
		return R.class;
	}

	@Override
	public String getAppPublicKey()
	{
		return getString(R.string.app_public_key);
	}

	@Override
	public GameCenter_impl_base getGameCenterImpl()
	{
		return new GameCenter_impl_google();
	}

	@Override
	public ExpansionPackManager_impl_base getExpansionManagerImpl()
	{
		return new ExpansionPackManager_impl_google(this);
	}

	@Override
	public PurchaseCenter_impl_base getPurchaseObserverImpl()
	{
		return new PurchaseCenter_impl_google(this);
	}

	@Override
	public String getGCMSenderID()
	{
		return getString(R.string.gcm_sender_id);
	}

	@Override
	public String getAppName()
	{
		return getString(R.string.app_name);
	}

	/** The game keeps its saves in the game services' saved games. */
	@Override
	public boolean allowGCSavedGames()
	{
		return true;
	}

	@Override
	public boolean getDebug()
	{
		return getResources().getBoolean(R.bool.debug);
	}
}
