/* Stand-in for Play services' Achievement: one achievement as the local store holds it (a copy is
 * handed out on each load). Total and current steps mean something for incremental ones only. */
package com.google.android.gms.games.achievement;

public class Achievement
{
	public static final int TYPE_STANDARD = 0;
	public static final int TYPE_INCREMENTAL = 1;

	public static final int STATE_UNLOCKED = 0;
	public static final int STATE_REVEALED = 1;
	public static final int STATE_HIDDEN = 2;

	final String mId;
	final String mName;
	final String mDescription;
	final int mType;
	final int mTotalSteps;
	int mCurrentSteps;
	int mState;

	Achievement(String id, String name, String description, int type, int totalSteps, int currentSteps, int state)
	{
		mId = id;
		mName = name;
		mDescription = description;
		mType = type;
		mTotalSteps = totalSteps;
		mCurrentSteps = currentSteps;
		mState = state;
	}

	Achievement copy()
	{
		return new Achievement(mId, mName, mDescription, mType, mTotalSteps, mCurrentSteps, mState);
	}

	public String getAchievementId()
	{
		return mId;
	}

	public String getName()
	{
		return mName;
	}

	public String getDescription()
	{
		return mDescription;
	}

	public int getType()
	{
		return mType;
	}

	public int getTotalSteps()
	{
		return mTotalSteps;
	}

	public int getCurrentSteps()
	{
		return mCurrentSteps;
	}

	public int getState()
	{
		return mState;
	}
}
