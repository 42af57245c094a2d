/* Stand-in for Play services' AchievementBuffer: the achievements of one load, by index. */
package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.List;

public class AchievementBuffer
{
	private final List<Achievement> mAchievements;

	AchievementBuffer(List<Achievement> achievements)
	{
		mAchievements = new ArrayList<Achievement>(achievements);
	}

	public int getCount()
	{
		return mAchievements.size();
	}

	public Achievement get(int index)
	{
		return mAchievements.get(index);
	}
}
