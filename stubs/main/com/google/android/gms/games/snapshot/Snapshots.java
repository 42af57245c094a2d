/*
 * Stand-in for Play services' Snapshots (saved games) API. Saved games are kept in memory for the
 * process by name, each with a version that goes up on every commit. Opening (creating an empty
 * one if asked) gives a snapshot at the current version; committing one opened at an older version
 * (another commit came in between) does not overwrite but is kept as the conflicting side, and the
 * next open answers status 4004 with both sides and a conflict id until resolveConflict stores the
 * chosen side and opens it afresh. Timestamps are the commit times, made strictly increasing so
 * that the later commit is always the newer. A client built without saved games is refused with
 * IllegalStateException; one that is not connected gets a failed status. Every snapshot handed out
 * stays open until commitAndClose or discardAndClose, or, for both sides of a conflict,
 * resolveConflict; test code may count the open ones with openSnapshotCount.
 */
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;

public class Snapshots
{
	static final int STATUS_SIGN_IN_REQUIRED = 4;
	static final int STATUS_SNAPSHOT_NOT_FOUND = 4000;
	static final int STATUS_SNAPSHOT_CONFLICT = 4004;
	static final int STATUS_SNAPSHOT_CONFLICT_MISSING = 4006;

	static class Slot
	{
		byte[] data = new byte[0];
		long modified = 0;
		int version = 0;
		byte[] conflictData = null;
		long conflictModified = 0;
		String conflictId = null;
	}

	private static final HashMap<String, Slot> msSlots = new HashMap<String, Slot>();
	private static final ArrayList<Snapshot> msOpen = new ArrayList<Snapshot>();
	private static long msLastModified = 0;
	private static int msConflictCount = 0;

	public static class OpenSnapshotResult
	{
		private final Status mStatus;
		private final Snapshot mSnapshot;
		private final Snapshot mConflictingSnapshot;
		private final String mConflictId;

		OpenSnapshotResult(int status, Snapshot snapshot, Snapshot conflictingSnapshot, String conflictId)
		{
			mStatus = new Status(status);
			mSnapshot = snapshot;
			mConflictingSnapshot = conflictingSnapshot;
			mConflictId = conflictId;
		}

		public Status getStatus()
		{
			return mStatus;
		}

		public Snapshot getSnapshot()
		{
			return mSnapshot;
		}

		public Snapshot getConflictingSnapshot()
		{
			return mConflictingSnapshot;
		}

		public String getConflictId()
		{
			return mConflictId;
		}
	}

	public static class CommitSnapshotResult
	{
		private final Status mStatus;

		CommitSnapshotResult(int status)
		{
			mStatus = new Status(status);
		}

		public Status getStatus()
		{
			return mStatus;
		}
	}

	public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String fileName, boolean createIfNotFound)
	{
		OpenSnapshotResult result;
		checkClient(client);
		if (!client.isConnected())
		{
			return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult(STATUS_SIGN_IN_REQUIRED, null, null, null));
		}
		synchronized (msSlots)
		{
			Slot slot = msSlots.get(fileName);
			if (slot == null && createIfNotFound)
			{
				slot = new Slot();
				msSlots.put(fileName, slot);
			}
			if (slot == null)
			{
				result = new OpenSnapshotResult(STATUS_SNAPSHOT_NOT_FOUND, null, null, null);
			}
			else if (slot.conflictId != null)
			{
				result = new OpenSnapshotResult(STATUS_SNAPSHOT_CONFLICT,
						opened(new Snapshot(fileName, slot.data, slot.modified, slot.version), slot.conflictId),
						opened(new Snapshot(fileName, slot.conflictData, slot.conflictModified, slot.version), slot.conflictId),
						slot.conflictId);
			}
			else
			{
				result = new OpenSnapshotResult(0, opened(new Snapshot(fileName, slot.data, slot.modified, slot.version), null), null, null);
			}
		}
		return new PendingResult<OpenSnapshotResult>(result);
	}

	public void discardAndClose(GoogleApiClient client, Snapshot snapshot)
	{
		checkClient(client);
		synchronized (msSlots)
		{
			msOpen.remove(snapshot);
		}
	}

	/** For test code: how many snapshots are open. */
	public static int openSnapshotCount()
	{
		synchronized (msSlots)
		{
			return msOpen.size();
		}
	}

	private static Snapshot opened(Snapshot snapshot, String conflictId)
	{
		snapshot.mConflictId = conflictId;
		msOpen.add(snapshot);
		return snapshot;
	}

	public PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange metadataChange)
	{
		checkClient(client);
		if (!client.isConnected())
		{
			return new PendingResult<CommitSnapshotResult>(new CommitSnapshotResult(STATUS_SIGN_IN_REQUIRED));
		}
		synchronized (msSlots)
		{
			Slot slot = msSlots.get(snapshot.mName);
			if (slot == null)
			{
				slot = new Slot();
				msSlots.put(snapshot.mName, slot);
			}
			msOpen.remove(snapshot);
			byte[] data = snapshot.getSnapshotContents().readFully();
			if (snapshot.mVersion == slot.version && slot.conflictId == null)
			{
				slot.data = data;
				slot.modified = nextTimestamp();
				slot.version++;
			}
			else
			{
				slot.conflictData = data;
				slot.conflictModified = nextTimestamp();
				slot.conflictId = snapshot.mName + "#" + (++msConflictCount);
			}
		}
		return new PendingResult<CommitSnapshotResult>(new CommitSnapshotResult(0));
	}

	public PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId, Snapshot snapshot)
	{
		OpenSnapshotResult result;
		checkClient(client);
		if (!client.isConnected())
		{
			return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult(STATUS_SIGN_IN_REQUIRED, null, null, null));
		}
		synchronized (msSlots)
		{
			Slot slot = msSlots.get(snapshot.mName);
			if (slot == null || conflictId == null || !conflictId.equals(slot.conflictId))
			{
				result = new OpenSnapshotResult(STATUS_SNAPSHOT_CONFLICT_MISSING, null, null, null);
			}
			else
			{
				slot.data = snapshot.getSnapshotContents().readFully();
				slot.modified = nextTimestamp();
				slot.version++;
				slot.conflictData = null;
				slot.conflictId = null;
				for (int i = msOpen.size() - 1; i >= 0; --i)
				{
					if (conflictId.equals(msOpen.get(i).mConflictId))
						msOpen.remove(i);
				}
				result = new OpenSnapshotResult(0, opened(new Snapshot(snapshot.mName, slot.data, slot.modified, slot.version), null), null, null);
			}
		}
		return new PendingResult<OpenSnapshotResult>(result);
	}

	private static void checkClient(GoogleApiClient client)
	{
		if (!client.isSnapshotsEnabled())
		{
			throw new IllegalStateException("The client was built without saved games");
		}
	}

	private static long nextTimestamp()
	{
		msLastModified = Math.max(System.currentTimeMillis(), msLastModified + 1);
		return msLastModified;
	}
}
