/*
 * What ExpansionPackManager passes on to the store-specific implementation the activity provides.
 */
package com.evriren.expansion;

public interface ExpansionPackManager_impl_base
{
	void onDestroy();

	void onStart();

	void onBackPressed();

	void onStop();

	void onRequestPermissionsResult(String[] aPermissions, int[] aGrantResults);

	String getExpansionFilePath(boolean aIsMain);
}
