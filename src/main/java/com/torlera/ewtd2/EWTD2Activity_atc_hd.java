/*
 * Subclass of EWTD2Activity that reports the HD build and supplies one fixed expansion file
 * descriptor with no patch file.
 */
package com.torlera.ewtd2;

import com.evriren.AMTActivity;

public class EWTD2Activity_atc_hd extends EWTD2Activity
{
    private static final AMTActivity.ExpansionFile mExpansionFile = new AMTActivity.ExpansionFile(true, 6027, 290843024L);
    private static final AMTActivity.ExpansionFile mExpansionPatchFile = null;

    public boolean isHDVersion() {
        return true;
    }

    public Class<?> getAppClass() {
        return EWTD2Activity_atc_hd.class;
    }

    public AMTActivity.ExpansionFile getExpansionFile()
    {
        // Yields null when mHasDataInsideAPK is true, so no expansion file is requested.
        return mHasDataInsideAPK ? null : mExpansionFile;
    }

    public AMTActivity.ExpansionFile getExpansionPatchFile()
    {
        // Returns null either way, since the patch field is null.
        return mHasDataInsideAPK ? null : mExpansionPatchFile;
    }
}
