/*
 * Stand-in for the outside helper com.savegame.SavesRestoringPortable, which restores saves shipped
 * with a build before the game starts. This build ships no saves, so there is nothing to restore.
 */
package com.savegame;

import android.app.Activity;

public class SavesRestoringPortable
{
	public static void DoSmth(Activity activity)
	{
	}
}
