/*
 * Stand-in for Play services' Achievements API. The game's achievements live in memory for the
 * process, shared by whoever signs in; test code seeds them with addAchievement. A load hands out
 * copies in the order they were added; setting steps never lowers them, caps them at the total and
 * unlocks on reaching it; unlocking an incremental one fills its steps. An unknown id, steps on a
 * standard achievement or a client that is not connected answer a failed status. Test code may
 * make the next loads answer a failed status (a network error, say) with failNextLoads. The UI
 * intent opens a stand-in screen by a plain action.
 */
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class Achievements
{
	static final String ACTION_SHOW_ACHIEVEMENTS = "games.standin.SHOW_ACHIEVEMENTS";

	static final int STATUS_SIGN_IN_REQUIRED = 4;
	static final int STATUS_ACHIEVEMENT_UNKNOWN = 3001;
	static final int STATUS_ACHIEVEMENT_NOT_INCREMENTAL = 3002;

	private static final LinkedHashMap<String, Achievement> msAchievements = new LinkedHashMap<String, Achievement>();
	private static int msFailStatus = 0;
	private static int msFailCount = 0;

	public static class LoadAchievementsResult
	{
		private final Status mStatus;
		private final AchievementBuffer mAchievements;

		LoadAchievementsResult(Status status, AchievementBuffer achievements)
		{
			mStatus = status;
			mAchievements = achievements;
		}

		public Status getStatus()
		{
			return mStatus;
		}

		public AchievementBuffer getAchievements()
		{
			return mAchievements;
		}

		public void release()
		{
			mAchievements.mReleased = true;
		}
	}

	public static class UpdateAchievementResult
	{
		private final Status mStatus;
		private final String mAchievementId;

		UpdateAchievementResult(Status status, String achievementId)
		{
			mStatus = status;
			mAchievementId = achievementId;
		}

		public Status getStatus()
		{
			return mStatus;
		}

		public String getAchievementId()
		{
			return mAchievementId;
		}
	}

	/**
	 * For test code: adds an achievement to the store, or replaces the one with the same id. type is
	 * Achievement.TYPE_STANDARD or TYPE_INCREMENTAL, state one of Achievement.STATE_*.
	 */
	public static void addAchievement(String id, String name, String description, int type, int totalSteps, int currentSteps, int state)
	{
		synchronized (msAchievements)
		{
			msAchievements.put(id, new Achievement(id, name, description, type, totalSteps, currentSteps, state));
		}
	}

	/** For test code: the next count loads of a connected client answer the given status. */
	public static void failNextLoads(int status, int count)
	{
		synchronized (msAchievements)
		{
			msFailStatus = status;
			msFailCount = count;
		}
	}

	public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload)
	{
		ArrayList<Achievement> achievements = new ArrayList<Achievement>();
		int status = STATUS_SIGN_IN_REQUIRED;
		if (client.isConnected())
		{
			synchronized (msAchievements)
			{
				if (msFailCount > 0)
				{
					msFailCount--;
					status = msFailStatus;
				}
				else
				{
					for (Achievement achievement : msAchievements.values())
					{
						achievements.add(achievement.copy());
					}
					status = 0;
				}
			}
		}
		return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult(new Status(status), new AchievementBuffer(achievements)));
	}

	public PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient client, String id)
	{
		int status = STATUS_SIGN_IN_REQUIRED;
		if (client.isConnected())
		{
			synchronized (msAchievements)
			{
				Achievement achievement = msAchievements.get(id);
				if (achievement == null)
				{
					status = STATUS_ACHIEVEMENT_UNKNOWN;
				}
				else
				{
					if (achievement.mType == Achievement.TYPE_INCREMENTAL) achievement.mCurrentSteps = achievement.mTotalSteps;
					achievement.mState = Achievement.STATE_UNLOCKED;
					status = 0;
				}
			}
		}
		return new PendingResult<UpdateAchievementResult>(new UpdateAchievementResult(new Status(status), id));
	}

	public PendingResult<UpdateAchievementResult> setStepsImmediate(GoogleApiClient client, String id, int numSteps)
	{
		int status = STATUS_SIGN_IN_REQUIRED;
		if (client.isConnected())
		{
			synchronized (msAchievements)
			{
				Achievement achievement = msAchievements.get(id);
				if (achievement == null)
				{
					status = STATUS_ACHIEVEMENT_UNKNOWN;
				}
				else if (achievement.mType != Achievement.TYPE_INCREMENTAL)
				{
					status = STATUS_ACHIEVEMENT_NOT_INCREMENTAL;
				}
				else
				{
					int steps = Math.min(numSteps, achievement.mTotalSteps);
					if (steps > achievement.mCurrentSteps) achievement.mCurrentSteps = steps;
					if (achievement.mCurrentSteps >= achievement.mTotalSteps) achievement.mState = Achievement.STATE_UNLOCKED;
					else if (achievement.mCurrentSteps > 0 && achievement.mState == Achievement.STATE_HIDDEN) achievement.mState = Achievement.STATE_REVEALED;
					status = 0;
				}
			}
		}
		return new PendingResult<UpdateAchievementResult>(new UpdateAchievementResult(new Status(status), id));
	}

	public Intent getAchievementsIntent(GoogleApiClient client)
	{
		return new Intent(ACTION_SHOW_ACHIEVEMENTS);
	}
}
