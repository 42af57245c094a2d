/*
 * Configures an activity variant that reports itself as HD and ASTC, and supplies its own
 * expansion-file descriptor unless the data ships inside the APK.
 */
package com.torlera.ewtd2;

public class EWTD2Activity_astc_hd extends EWTD2Activity
{

    @Override
    public boolean isHDVersion()
    {
        return true;
    }
	
    @Override
    public boolean useASTC()
    {
        return true;
    }
	
	@Override
	public Class<?> getAppClass()
	{
		return EWTD2Activity_astc_hd.class;
	}
    
    private final static ExpansionFile mExpansionFile = new ExpansionFile(
            true, 8020, 247449561L);
    /**
     * With no patch file, the patch getter returns null whatever mHasDataInsideAPK holds.
     */
    private final static ExpansionFile mExpansionPatchFile = null;
    
    @Override
    public ExpansionFile getExpansionFile()
    {
        // mHasDataInsideAPK is inherited; when set, no expansion file is reported.
        return mHasDataInsideAPK ? null : mExpansionFile;
    }

    @Override
    public ExpansionFile getExpansionPatchFile()
    {
        return mHasDataInsideAPK ? null : mExpansionPatchFile;
    }
}
