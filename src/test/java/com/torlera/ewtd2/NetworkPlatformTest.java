package com.torlera.ewtd2;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;
import com.evriren.GSRequest;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import standin.ShadowAMTRoot;

/** The engine's network requests against a server on 127.0.0.1, and platform info. */
@RunWith(RobolectricTestRunner.class)
public class NetworkPlatformTest
{
	private final Map<String, Headers> mHeaders = new ConcurrentHashMap<>();
	private final Map<String, byte[]> mBodies = new ConcurrentHashMap<>();
	private final CountDownLatch mRelease = new CountDownLatch(1);
	private final ExecutorService mThreads = Executors.newCachedThreadPool();
	private final Locale mLocale = Locale.getDefault();
	private final TimeZone mZone = TimeZone.getDefault();
	private HttpServer mServer;
	private String mBase;
	private AMTActivity mActivity;

	static byte[] bytes(int n)
	{
		byte[] b = new byte[n];
		for (int i = 0; i < n; ++i)
			b[i] = (byte) (i % 251);
		return b;
	}

	/** /known: 50000 bytes; /chunked: 70000 of no declared length; /slow: 1000 of 100000, the rest once released; /echo; /missing: 404. */
	private void answer(HttpExchange ex)
	{
		String path = ex.getRequestURI().getPath();
		try
		{
			mHeaders.put(path, ex.getRequestHeaders());
			mBodies.put(path, ex.getRequestBody().readAllBytes());
			ex.getResponseHeaders().add("Content-Type", "text/plain");
			OutputStream out = ex.getResponseBody();
			if (path.equals("/slow"))
			{
				ex.sendResponseHeaders(200, 100000);
				out.write(bytes(1000));
				out.flush();
				mRelease.await(10, TimeUnit.SECONDS);
				out.write(bytes(99000));
			}
			else
			{
				byte[] body = path.equals("/echo") ? ("got " + new String(mBodies.get(path), UTF_8)).getBytes(UTF_8)
						: path.equals("/missing") ? "not here".getBytes(UTF_8) : bytes(path.equals("/chunked") ? 70000 : 50000);
				ex.sendResponseHeaders(path.equals("/missing") ? 404 : 200, path.equals("/chunked") ? 0 : body.length);
				out.write(body);
			}
		}
		catch (Exception e)
		{
		}
		ex.close();
	}

	@Before
	public void setUp() throws Exception
	{
		ShadowAMTRoot.loadingMillis = 100;
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		mServer.createContext("/", this::answer);
		mServer.setExecutor(mThreads);
		mServer.start();
		mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
		mActivity = GameHost.start(EWTD2Activity_16bit.class);
	}

	@After
	public void tearDown()
	{
		mRelease.countDown();
		mServer.stop(0);
		mThreads.shutdownNow();
		GSRequest.shutdown();
		Locale.setDefault(mLocale);
		TimeZone.setDefault(mZone);
	}

	/** The last arguments of an engine call, once it has come. */
	private static Object[] last(String name) throws InterruptedException
	{
		assertTrue(name, GameHost.runUntil(() -> ShadowAMTRoot.count(name) > 0, 10000));
		List<Object[]> all = ShadowAMTRoot.argsOf(name);
		return all.get(all.size() - 1);
	}

	// The engine's positions: onDownloadComplete(url, callback, data, size),
	// onDownloadProgress(url, callback, percent, bytes), onDownloadStreaming(url, callback, chunk, size).
	@Test
	public void loadDataFromURL() throws Exception
	{
		String url = mBase + "/known";
		AMTRoot.loadDataFromURLAsync(url, 11, 12, 0, "X-Game|v1|X-Empty|");
		Object[] done = last("onDownloadComplete");
		assertArrayEquals(new Object[] {url, 11, 50000}, new Object[] {done[0], done[1], done[3]});
		assertArrayEquals(bytes(50000), (byte[]) done[2]);
		assertArrayEquals(new Object[] {url, 12, 100, 50000}, last("onDownloadProgress"));
		assertEquals("v1", mHeaders.get("/known").getFirst("X-Game"));
		assertEquals("", mHeaders.get("/known").getFirst("X-Empty"));
	}

	@Test
	public void loadDataOfUnknownLengthOrStreamed() throws Exception
	{
		String url = mBase + "/chunked";
		AMTRoot.loadDataFromURLAsync(url, 21, 22, 0, "");
		Object[] done = last("onDownloadComplete");
		assertEquals(70000, done[3]);
		assertArrayEquals(bytes(70000), Arrays.copyOf((byte[]) done[2], 70000));
		assertEquals(0, ShadowAMTRoot.count("onDownloadProgress"));

		ShadowAMTRoot.clear();
		url = mBase + "/known";
		AMTRoot.loadDataFromURLAsync(url, 31, 0, 33, "");
		assertArrayEquals(new Object[] {url, 31, null, 50000}, last("onDownloadComplete"));
		ByteArrayOutputStream streamed = new ByteArrayOutputStream();
		for (Object[] chunk : ShadowAMTRoot.argsOf("onDownloadStreaming"))
		{
			assertArrayEquals(new Object[] {url, 33, ((byte[]) chunk[2]).length}, new Object[] {chunk[0], chunk[1], chunk[3]});
			streamed.write((byte[]) chunk[2]);
		}
		assertArrayEquals(bytes(50000), streamed.toByteArray());
	}

	@Test
	public void loadDataCancelledByEngine() throws Exception
	{
		ShadowAMTRoot.downloadAnswer = false;
		String url = mBase + "/slow";
		AMTRoot.loadDataFromURLAsync(url, 41, 42, 0, "");
		last("onDownloadProgress");
		GameHost.runUntil(() -> false, 300);
		mRelease.countDown();
		assertArrayEquals(new Object[] {url, 41, null, 0}, last("onDownloadComplete"));
	}

	@Test
	public void requestDataSizeAndSendData() throws Exception
	{
		String url = mBase + "/known";
		AMTRoot.requestDataSizeFromURLAsync(url, 51);
		assertArrayEquals(new Object[] {url, 51, 50000}, last("onRequestDataSizeComplete"));
		AMTRoot.sendDataAsync(mBase + "/echo", "score=7".getBytes(UTF_8), 52);
		Object[] sent = last("onSendComplete");
		assertEquals("score=7", new String(mBodies.get("/echo"), UTF_8));
		assertEquals("got score=7", new String((byte[]) sent[0], UTF_8));
		assertArrayEquals(new Object[] {11, 52}, new Object[] {sent[1], sent[2]});
	}

	@Test
	public void unreachableServerReachesEngineAsFailure() throws Exception
	{
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		closed.close();
		String url = "http://127.0.0.1:" + closed.getLocalPort() + "/none";
		AMTRoot.loadDataFromURLAsync(url, 61, 62, 0, "");
		AMTRoot.requestDataSizeFromURLAsync(url, 63);
		AMTRoot.sendDataAsync(url, new byte[] {1}, 64);
		assertArrayEquals(new Object[] {url, 61, null, 0}, last("onDownloadComplete"));
		assertArrayEquals(new Object[] {url, 63, -1}, last("onRequestDataSizeComplete"));
		assertArrayEquals(new Object[] {null, 0, 64}, last("onSendComplete"));

		// The connection breaks after the first bytes: the download fails, with no data.
		ShadowAMTRoot.clear();
		ServerSocket breaking = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		mThreads.execute(() -> {
			try (Socket s = breaking.accept())
			{
				s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\n".getBytes(UTF_8));
				s.getOutputStream().write(bytes(1000));
				s.getOutputStream().flush();
				Thread.sleep(300);
				s.setSoLinger(true, 0);
			}
			catch (Exception e)
			{
			}
		});
		url = "http://127.0.0.1:" + breaking.getLocalPort() + "/broken";
		AMTRoot.loadDataFromURLAsync(url, 65, 66, 0, "");
		assertArrayEquals(new Object[] {url, 65, null, 0}, last("onDownloadComplete"));
		breaking.close();
	}

	@Test
	public void openURL() throws Exception
	{
		AMTRoot.openURL("https://127.0.0.1/page", false);
		Intent view = shadowOf(mActivity).getNextStartedActivity();
		assertArrayEquals(new Object[] {Intent.ACTION_VIEW, "https://127.0.0.1/page"}, new Object[] {view.getAction(), view.getDataString()});
		AMTRoot.openURL("127.0.0.1/page", true);
		assertTrue(GameHost.runUntil(() -> shadowOf(mActivity).peekNextStartedActivity() != null, 5000));
		view = shadowOf(mActivity).getNextStartedActivity();
		assertArrayEquals(new Object[] {Intent.ACTION_VIEW, "http://127.0.0.1/page"}, new Object[] {view.getAction(), view.getDataString()});
	}

	@Test
	public void gsRequest() throws Exception
	{
		GSRequest.init("GameAgent/1", "application/octet-stream");
		GSRequest.setCookie("a", "1");
		GSRequest.setCookie("b", "2");
		String url = mBase + "/echo";
		GSRequest.makeRequest(url, "k|v|k2|v2", 71, null);
		Object[] result = last("onGSRequestResult");
		Headers h = mHeaders.get("/echo");
		for (String[] sent : new String[][] {{"User-Agent", "GameAgent/1"}, {"Accept", "application/octet-stream"}, {"Cookie", "a=1; b=2"}})
		{
			assertEquals(sent[1], h.getFirst(sent[0]));
			assertEquals(sent[1], h.getFirst("X-GS-" + sent[0]));
		}
		String form = new String(mBodies.get("/echo"), UTF_8);
		assertEquals(new HashSet<>(Arrays.asList("k=v", "k2=v2")), new HashSet<>(Arrays.asList(form.split("&"))));
		assertArrayEquals(new Object[] {url, 200, 71, 4 + form.length()}, new Object[] {result[0], result[1], result[2], result[4]});
		assertEquals("got " + form, new String((byte[]) result[3], UTF_8));
	}

	@Test
	public void gsRequestErrorOrCancelled() throws Exception
	{
		GSRequest.init("GameAgent/1", "*/*");
		String missing = mBase + "/missing";
		GSRequest.makeRequest(missing, "", 81, null);
		assertArrayEquals(new Object[] {missing, 404, 81, null, 0}, last("onGSRequestResult"));
		GSRequest.makeRequest(mBase + "/known", "", 82, null);
		GSRequest.cancelRequest(mBase + "/known");
		assertTrue(GameHost.runUntil(() -> mHeaders.containsKey("/known"), 5000));
		GameHost.runUntil(() -> false, 500);
		assertEquals(1, ShadowAMTRoot.count("onGSRequestResult"));
	}

	@Test
	public void platformParams() throws Exception
	{
		Locale.setDefault(new Locale("de", "AT"));
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		ShadowBuild.setModel("Tab (2)");
		ShadowBuild.setManufacturer("Maker");
		ShadowBuild.setVersionRelease("7.1");
		String[] expected = {"Tab [2]", "androidOS", "7.1", "Asia/Kolkata", "+5", "de_AT", mActivity.getPackageName(), "Maker", "AT", ""};
		for (int id = 0; id < expected.length; ++id)
			assertEquals("param " + id, expected[id], AMTRoot.getPlatformParam(id));
		assertEquals("de", AMTRoot.getLanguage());
		TimeZone.setDefault(TimeZone.getTimeZone("America/St_Johns"));
		assertEquals("-3", AMTRoot.getPlatformParam(4));
	}

	@Test
	public void netType() throws Exception
	{
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE));
		int[] types = {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE};
		for (int type : types)
			cm.setNetworkInfo(type, ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED, type, 0, true, State.DISCONNECTED));
		assertEquals(0, AMTRoot.getNetType());
		cm.setNetworkInfo(types[1], ShadowNetworkInfo.newInstance(DetailedState.CONNECTING, types[1], 0, true, State.CONNECTING));
		assertEquals(2, AMTRoot.getNetType());
		cm.setNetworkInfo(types[0], ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, types[0], 0, true, State.CONNECTED));
		assertEquals(1, AMTRoot.getNetType());
	}

	@Test
	public void deviceInfo() throws Exception
	{
		String mem = Files.readAllLines(new File("/proc/meminfo").toPath()).get(0);
		assertEquals(Long.parseLong(mem.replaceAll("\\D", "")), AMTRoot.getTotalRAMkB());
		File freq = new File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
		assertEquals(freq.exists() ? Files.readAllLines(freq.toPath()).get(0) : "", AMTRoot.getCpuFrequency());
		File dir = mActivity.getFilesDir();
		ShadowStatFs.registerStats(dir, 1000, 600, 500);
		assertEquals(500L * ShadowStatFs.BLOCK_SIZE, AMTRoot.getAvailableStorageSpace(dir.getPath()));
		assertEquals(-1L, AMTRoot.getAvailableStorageSpace(new File(dir, "none").getPath()));

		assertTrue(AMTRoot.sendEmail("help@example.org", "Subject", "Body"));
		Intent chooser = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new Object[] {Intent.ACTION_SEND, "message/rfc822", "help@example.org", "Subject", "Body"}, new Object[] {mail.getAction(),
				mail.getType(), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0], mail.getStringExtra(Intent.EXTRA_SUBJECT), mail.getStringExtra(Intent.EXTRA_TEXT)});

		String uid = AMTRoot.appsFlyerGetUID();
		assertFalse(uid.isEmpty());
		assertEquals(uid, AMTRoot.appsFlyerGetUID());
	}
}
