/*
 * Forwards lifecycle, back-press and permission-result events from the activity to the
 * implementation object it provides, and asks that object for expansion file paths. If the
 * activity provides none, preparation is reported finished right away from the constructor, and
 * every later call does nothing.
 */
package com.evriren.expansion;

import com.evriren.AMTActivity;

public class ExpansionPackManager {

	public static final int PERMISSIONS_REQUEST_CODE = 123;
	ExpansionPackManager_impl_base mImpl;
	
	public ExpansionPackManager(AMTActivity aActivity) {
		mImpl = aActivity.getExpansionManagerImpl();
		if (mImpl == null)
			aActivity.onPreparingFinish();
	}

	public void onDestroy() {
		if (mImpl != null)
			mImpl.onDestroy();
	}

	public void onStart() {
		if (mImpl != null)
			mImpl.onStart();
	}

	public void onBackPressed() {
		if (mImpl != null)
			mImpl.onBackPressed();
	}

	public void onStop() {
		if (mImpl != null)
			mImpl.onStop();
	}

	public void onRequestPermissionsResult(String[] aPermissions, int[] aGrantResults) {
		if (mImpl != null)
			mImpl.onRequestPermissionsResult(aPermissions, aGrantResults);
	}

	public String getExpansionFilePath(boolean aIsMain) {
		// With no implementation, callers get an empty string rather than null; otherwise aIsMain
		// is passed through unchanged.
		if (mImpl == null)
			return "";
		return mImpl.getExpansionFilePath(aIsMain);
	}
}
