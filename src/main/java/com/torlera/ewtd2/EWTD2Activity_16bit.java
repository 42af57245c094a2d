/*
 * Non-HD variant of the parent activity that names itself as the app class and offers expansion
 * file descriptors only when the data is not inside the APK.
 */
package com.torlera.ewtd2;

import com.evriren.AMTActivity;

public class EWTD2Activity_16bit extends EWTD2Activity
{
	final private static AMTActivity.ExpansionFile mExpansionFile	= new AMTActivity.ExpansionFile(true, 1020, 149006576);
	final private static AMTActivity.ExpansionFile mExpansionPatchFile	= null;

	@Override
	public boolean	isHDVersion()	{return false;}
	
	@Override
	public Class<?>	getAppClass()	{return EWTD2Activity_16bit.class;} 
	
	@Override
	public AMTActivity.ExpansionFile	getExpansionFile()	{return mHasDataInsideAPK ? null : mExpansionFile;}
	@Override
	public AMTActivity.ExpansionFile	getExpansionPatchFile()	{return mHasDataInsideAPK ? null : mExpansionPatchFile;}
}
