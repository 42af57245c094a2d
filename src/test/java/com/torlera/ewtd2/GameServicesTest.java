package com.torlera.ewtd2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;
import com.evriren.game_center.GameCenter_impl_base;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.example.games.basegameutils.GameHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.Arrays;
import java.util.List;

import standin.ShadowAMTRoot;

/** Game services: the engine's AMTRoot.gameCenter* calls on a started game. */
@RunWith(RobolectricTestRunner.class)
public class GameServicesTest
{
	/** A build that offers no game services implementation. */
	public static class NoGamesActivity extends EWTD2Activity_16bit
	{
		@Override
		public GameCenter_impl_base getGameCenterImpl()
		{
			return null;
		}
	}

	private static final String STATUS = "onGameCenterLoggedInStatusChanged";
	private ActivityController<? extends AMTActivity> mController;
	private AMTActivity mActivity;

	private void start(Class<? extends AMTActivity> variant) throws Exception
	{
		ShadowAMTRoot.loadingMillis = 100;
		mController = GameHost.launch(variant, true);
		mActivity = mController.get();
		assertTrue(GameHost.runUntil(() -> GameHost.loaded(mActivity), 10000));
	}

	private static boolean reached(String name, int n) throws InterruptedException
	{
		return GameHost.runUntil(() -> ShadowAMTRoot.count(name) >= n, 5000);
	}

	private static Object[] last(String name)
	{
		List<Object[]> all = ShadowAMTRoot.argsOf(name);
		return all.get(all.size() - 1);
	}

	/** The screen the game opened for result; the user closes it with the given answer. */
	private IntentForResult opened()
	{
		return shadowOf(mActivity).getNextStartedActivityForResult();
	}

	private void close(IntentForResult screen, int resultCode, Intent data)
	{
		shadowOf(mActivity).receiveResult(screen.intent, resultCode, data);
	}

	private void signIn(String id, String name, int callback) throws Exception
	{
		int before = ShadowAMTRoot.count(STATUS);
		AMTRoot.gameCenterSetStatusChecker(callback);
		AMTRoot.gameCenterLogin();
		IntentForResult screen = opened();
		assertEquals("games.standin.SIGN_IN", screen.intent.getAction());
		assertEquals(9001, screen.requestCode);
		close(screen, Activity.RESULT_OK, new Intent().putExtra(GameHelper.EXTRA_PLAYER_ID, id).putExtra(GameHelper.EXTRA_PLAYER_NAME, name));
		assertTrue(reached(STATUS, before + 1));
		assertArrayEquals(new Object[] { true, false, callback }, last(STATUS));
	}

	private void restart() throws Exception
	{
		mController.pause().stop().restart().start().resume();
		GameHost.runUntil(() -> false, 300);
	}

	private static int indexOf(Object[] args, String id)
	{
		return Arrays.asList((String[]) args[1]).indexOf(id);
	}

	@Test
	public void signInAndOut() throws Exception
	{
		start(EWTD2Activity_16bit.class);
		assertTrue(AMTRoot.gameCenterIsSupported());
		signIn("gs.me", "Ann", 71);
		assertTrue(AMTRoot.gameCenterIsLoggedIn());
		assertEquals("Ann", AMTRoot.gameCenterGetPlayerName());
		assertEquals("gs.me", AMTRoot.gameCenterGetPlayerId());
		// Back from the background the player is signed in again; after a logout no longer.
		restart();
		assertTrue(reached(STATUS, 2));

		AMTRoot.gameCenterLogout();
		assertTrue(reached(STATUS, 3));
		assertArrayEquals(new Object[] { false, false, 71 }, last(STATUS));
		assertEquals("", AMTRoot.gameCenterGetPlayerName());
		restart();
		assertEquals(3, ShadowAMTRoot.count(STATUS));
		assertFalse(AMTRoot.gameCenterIsLoggedIn());
	}

	@Test
	public void cancelledSignIn() throws Exception
	{
		start(EWTD2Activity_16bit.class);
		AMTRoot.gameCenterSetStatusChecker(72);
		AMTRoot.gameCenterLogin();
		close(opened(), Activity.RESULT_CANCELED, null);
		assertTrue(reached(STATUS, 1));
		assertArrayEquals(new Object[] { false, true, 72 }, last(STATUS));
		assertFalse(AMTRoot.gameCenterIsLoggedIn());
	}

	@Test
	public void withoutImplementation() throws Exception
	{
		start(NoGamesActivity.class);
		assertFalse(AMTRoot.gameCenterIsSupported());
		assertFalse(AMTRoot.gameCenterLoadAchievements(73));
		assertEquals("", AMTRoot.gameCenterGetPlayerId());
	}

	@Test
	public void aManifestWithoutMetaDataLeavesGamesUnsupported() throws Exception
	{
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.torlera.ewtd2").applicationInfo.metaData = null;
		start(EWTD2Activity_16bit.class);
		assertFalse(AMTRoot.gameCenterIsSupported());
		assertFalse(AMTRoot.gameCenterLoadAchievements(74));
	}

	@Test
	public void loadAchievements() throws Exception
	{
		Achievements.addAchievement("gs.run", "Runner", "Run far", Achievement.TYPE_INCREMENTAL, 4, 3, Achievement.STATE_REVEALED);
		Achievements.addAchievement("gs.win", "Winner", "Win once", Achievement.TYPE_STANDARD, 0, 0, Achievement.STATE_UNLOCKED);
		Achievements.addAchievement("gs.secret", "Secret", "Find it", Achievement.TYPE_STANDARD, 0, 0, Achievement.STATE_HIDDEN);
		start(EWTD2Activity_16bit.class);
		signIn("gs.me", "Ann", 80);
		assertTrue(AMTRoot.gameCenterLoadAchievements(81));
		assertFalse(AMTRoot.gameCenterLoadAchievements(82));
		assertTrue(reached("onGameCenterLoadAchievementsComplete", 1));
		Object[] a = last("onGameCenterLoadAchievementsComplete");
		assertEquals(true, a[0]);
		assertEquals(81, a[7]);
		int run = indexOf(a, "gs.run"), win = indexOf(a, "gs.win"), secret = indexOf(a, "gs.secret");
		boolean[] completed = (boolean[]) a[5], hidden = (boolean[]) a[6];
		assertEquals("Runner", ((String[]) a[2])[run]);
		assertEquals("Run far", ((String[]) a[3])[run]);
		assertEquals(0.75, ((double[]) a[4])[run], 1e-9);
		assertArrayEquals(new boolean[] { false, true, false }, new boolean[] { completed[run], completed[win], completed[secret] });
		assertArrayEquals(new boolean[] { false, false, true }, new boolean[] { hidden[run], hidden[win], hidden[secret] });
	}

	@Test
	public void achievementLoadRetriesNetworkErrors() throws Exception
	{
		start(EWTD2Activity_16bit.class);
		signIn("gs.me", "Ann", 83);
		Achievements.failNextLoads(6, 3);
		assertTrue(AMTRoot.gameCenterLoadAchievements(84));
		assertTrue(reached("onGameCenterLoadAchievementsComplete", 1));
		assertEquals(true, last("onGameCenterLoadAchievementsComplete")[0]);

		Achievements.failNextLoads(15, 4);
		assertTrue(AMTRoot.gameCenterLoadAchievements(85));
		assertTrue(reached("onGameCenterLoadAchievementsComplete", 2));
		Object[] a = last("onGameCenterLoadAchievementsComplete");
		assertEquals(false, a[0]);
		assertEquals(0, ((String[]) a[1]).length);
		assertEquals(85, a[7]);
	}

	@Test
	public void updateAchievementProgress() throws Exception
	{
		Achievements.addAchievement("gs.steps", "Steps", "Walk", Achievement.TYPE_INCREMENTAL, 10, 0, Achievement.STATE_REVEALED);
		Achievements.addAchievement("gs.once", "Once", "Do it", Achievement.TYPE_STANDARD, 0, 0, Achievement.STATE_REVEALED);
		start(EWTD2Activity_16bit.class);
		signIn("gs.me", "Ann", 90);
		assertFalse(AMTRoot.gameCenterUpdateAchievementProgress("gs.steps", 0.5, 91));
		assertTrue(AMTRoot.gameCenterLoadAchievements(92));
		assertTrue(reached("onGameCenterLoadAchievementsComplete", 1));

		assertTrue(AMTRoot.gameCenterUpdateAchievementProgress("gs.steps", 0.5, 93));
		assertTrue(AMTRoot.gameCenterUpdateAchievementProgress("gs.once", 100, 94));
		assertTrue(reached("onGameCenterAchievementUpdated", 2));
		List<Object[]> updated = ShadowAMTRoot.argsOf("onGameCenterAchievementUpdated");
		assertArrayEquals(new Object[] { true, "gs.steps", 93 }, updated.get(0));
		assertArrayEquals(new Object[] { true, "gs.once", 94 }, updated.get(1));

		assertTrue(AMTRoot.gameCenterLoadAchievements(95));
		assertTrue(reached("onGameCenterLoadAchievementsComplete", 2));
		Object[] a = last("onGameCenterLoadAchievementsComplete");
		assertEquals(0.5, ((double[]) a[4])[indexOf(a, "gs.steps")], 1e-9);
		assertTrue(((boolean[]) a[5])[indexOf(a, "gs.once")]);
	}

	@Test
	public void gamesScreensAndScores() throws Exception
	{
		start(EWTD2Activity_16bit.class);
		signIn("gs.me", "Ann", 100);
		assertTrue(AMTRoot.gameCenterShowAchievementsUI());
		IntentForResult screen = opened();
		assertEquals("games.standin.SHOW_ACHIEVEMENTS", screen.intent.getAction());
		assertFalse(AMTRoot.gameCenterShowLeaderboardsUI(""));
		close(screen, Activity.RESULT_OK, null);

		assertTrue(AMTRoot.gameCenterSubmitScoreToLeaderboard(500, "gs.board"));
		assertFalse(AMTRoot.gameCenterSubmitScoreToLeaderboard(0, "gs.board"));
		assertFalse(AMTRoot.gameCenterSubmitScoreToLeaderboard(600, ""));
		assertTrue(AMTRoot.gameCenterShowLeaderboardsUI("gs.board"));
		screen = opened();
		assertEquals("games.standin.SHOW_LEADERBOARD", screen.intent.getAction());
		assertArrayEquals(new String[] { "gs.me" }, screen.intent.getStringArrayExtra("playerIds"));
		assertArrayEquals(new long[] { 500 }, screen.intent.getLongArrayExtra("scores"));
		close(screen, Activity.RESULT_OK, null);

		// All leaderboards; the screen asks for a new sign-in (10001), which signs the player out.
		assertTrue(AMTRoot.gameCenterShowLeaderboardsUI(""));
		screen = opened();
		assertEquals("games.standin.SHOW_ALL_LEADERBOARDS", screen.intent.getAction());
		close(screen, 10001, null);
		assertTrue(reached(STATUS, 2));
		assertArrayEquals(new Object[] { false, false, 100 }, last(STATUS));
		assertFalse(AMTRoot.gameCenterIsLoggedIn());
	}

	@Test
	public void friends() throws Exception
	{
		start(EWTD2Activity_16bit.class);
		signIn("gs.friend", "Bob", 110);
		AMTRoot.gameCenterLogout();
		signIn("gs.me", "Ann", 110);
		assertTrue(AMTRoot.gameCenterGetFriends(111));
		assertTrue(reached("onGameCenterGetFriendsComplete", 1));
		List<String> ids = Arrays.asList(((String) last("onGameCenterGetFriendsComplete")[0]).split("\\|"));
		assertTrue(ids.contains("gs.friend"));
		assertFalse(ids.contains("gs.me"));
		assertEquals(111, last("onGameCenterGetFriendsComplete")[1]);
	}

	@Test
	public void saveAndLoadGame() throws Exception
	{
		start(EWTD2Activity_16bit.class);
		signIn("gs.me", "Ann", 120);
		int open = Snapshots.openSnapshotCount();
		assertTrue(AMTRoot.gameCenterSaveGame("level 3".getBytes(), "gs.slot1", 121));
		assertTrue(reached("onGameCenterSaveGameFinished", 1));
		assertArrayEquals(new Object[] { true, "gs.slot1", 121 }, last("onGameCenterSaveGameFinished"));
		assertTrue(AMTRoot.gameCenterLoadGame("gs.slot1", 122));
		assertTrue(reached("onGameCenterLoadGameFinished", 1));
		Object[] a = last("onGameCenterLoadGameFinished");
		assertArrayEquals("level 3".getBytes(), (byte[]) a[0]);
		assertEquals("gs.slot1", a[1]);
		assertEquals(122, a[2]);
		// Both snapshots were closed again.
		assertEquals(open, Snapshots.openSnapshotCount());
	}

	@Test
	public void savedGameConflictAndBadName() throws Exception
	{
		start(EWTD2Activity_16bit.class);
		signIn("gs.me", "Ann", 130);
		assertFalse(AMTRoot.gameCenterSaveGame("x".getBytes(), "", 131));
		assertFalse(AMTRoot.gameCenterLoadGame("", 132));

		// Another device opens the slot, the game saves, then the other device saves over it.
		GoogleApiClient device = new GoogleApiClient(true);
		device.connect(new Player("gs.me", "Ann"));
		Snapshot stale = Games.Snapshots.open(device, "gs.slot2", true).await().getSnapshot();
		assertTrue(AMTRoot.gameCenterSaveGame("from game".getBytes(), "gs.slot2", 133));
		assertTrue(reached("onGameCenterSaveGameFinished", 1));
		stale.getSnapshotContents().writeBytes("from device".getBytes());
		Games.Snapshots.commitAndClose(device, stale, SnapshotMetadataChange.EMPTY_CHANGE).await();

		assertTrue(AMTRoot.gameCenterLoadGame("gs.slot2", 134));
		assertTrue(reached("onGameCenterLoadGameFinished", 1));
		assertArrayEquals("from device".getBytes(), (byte[]) last("onGameCenterLoadGameFinished")[0]);
	}
}
