/* Stand-in for Play services' AchievementBuffer: the achievements of one load, by index. Its
 * entries are views of the buffer: once it is released they can no longer be read. */
package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.List;

public class AchievementBuffer
{
	private final List<Achievement> mAchievements;
	boolean mReleased = false;

	AchievementBuffer(List<Achievement> achievements)
	{
		mAchievements = new ArrayList<Achievement>(achievements);
		for (Achievement achievement : mAchievements)
		{
			achievement.mBuffer = this;
		}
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
