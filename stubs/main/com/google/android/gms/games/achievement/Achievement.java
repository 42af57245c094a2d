/* Stand-in for Play services' Achievement: one achievement as the local store holds it (a copy is
 * handed out on each load). Total and current steps mean something for incremental ones only. One
 * read from a load's buffer fails once the buffer is released; freeze gives a copy that stays. */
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
	AchievementBuffer mBuffer = null;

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

	private Achievement readable()
	{
		if (mBuffer != null && mBuffer.mReleased)
		{
			throw new IllegalStateException("The achievement's buffer has been released");
		}
		return this;
	}

	public Achievement freeze()
	{
		return readable().copy();
	}

	public String getAchievementId()
	{
		return readable().mId;
	}

	public String getName()
	{
		return readable().mName;
	}

	public String getDescription()
	{
		return readable().mDescription;
	}

	public int getType()
	{
		return readable().mType;
	}

	public int getTotalSteps()
	{
		return readable().mTotalSteps;
	}

	public int getCurrentSteps()
	{
		return readable().mCurrentSteps;
	}

	public int getState()
	{
		return readable().mState;
	}
}
