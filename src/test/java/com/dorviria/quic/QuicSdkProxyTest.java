/*
 * Drives QuicSdk over loopback sockets the way an app would: config, create, start, then release.
 * The JSON listener parses each body, adds the message type under "type" and queues it, so a test
 * can wait for a given type with next; the error and info listeners queue plain strings. Tests
 * check that libraries load once per process, that bytes written to the agent port reach a local
 * server unchanged along with upload, close and end reports, that config given before start
 * reaches the info listener, and that an unreachable server is reported as an error. tearDown
 * releases first, then clears the shared listeners.
 */
package com.dorviria.quic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** QuicSdk with the native stand-in from stubs/ loaded, driven as an app drives it. */
@RunWith(RobolectricTestRunner.class)
public class QuicSdkProxyTest
{
	private static final String LOOPBACK = "127.0.0.1";
	/**
	 * Blocking queues let the test thread wait, with a timeout, for notifications.
	 */
	private final BlockingQueue<JSONObject> json = new LinkedBlockingQueue<>();
	private final BlockingQueue<String> errors = new LinkedBlockingQueue<>();
	private final BlockingQueue<String> infos = new LinkedBlockingQueue<>();
	private QuicSdk sdk;

	@Before
	public void setUp()
	{
		sdk = new QuicSdk();
		sdk.setOnNotifyJsonCompleteListener((type, info, obj) -> {
			try
			{
				// A null body is recorded as an empty object with only its type; a parse failure
				// is rethrown as AssertionError.
				json.add(new JSONObject(obj == null ? "{}" : new String((byte[]) obj)).put("type", type));
			} catch (Exception e)
			{
				throw new AssertionError(e);
			}
		});
		sdk.setOnErrorCompleteListener((type, error, info, obj) -> errors.add(error + " " + info));
		sdk.setOnInfoCompleteListener((type, msg, info) -> infos.add(msg + " " + info));
	}

	@After
	public void tearDown()
	{
		sdk.release();
		sdk.setOnNotifyJsonCompleteListener(null);
		sdk.setOnErrorCompleteListener(null);
		sdk.setOnInfoCompleteListener(null);
	}

	private JSONObject next(int type) throws InterruptedException
	{
		// Notifications of other types are dropped while waiting, each poll waiting up to 5
		// seconds, so types must be awaited in the order they arrive.
		for (JSONObject j; (j = json.poll(5, TimeUnit.SECONDS)) != null;)
		{
			if (j.optInt("type") == type)
			{
				return j;
			}
		}
		throw new AssertionError("no notification of type " + Integer.toHexString(type));
	}

	/**
	 * The port is bound and then closed at once, so connecting to it afterwards is expected to be
	 * refused.
	 */
	private static int closedPort() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName(LOOPBACK)))
		{
			return s.getLocalPort();
		}
	}

	@Test
	public void librariesLoadOncePerProcess()
	{
		// The log line is expected because the libraries were already loaded earlier in this
		// process.
		new QuicSdk().start();
		assertTrue(ShadowLog.getLogsForTag("QuicSdk").stream().anyMatch(l -> l.msg.equals("loadlib: repeat")));
	}

	@Test(timeout = 30000)
	public void pushRelaysAgentBytesToServerAndReports() throws Exception
	{
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName(LOOPBACK)))
		{
			sdk.create(LOOPBACK, 0, 0, LOOPBACK, server.getLocalPort(), "qos");
			sdk.start();
			// The agent port is known only from PARAMS, which must be awaited before BEGIN because
			// next drops what it skips.
			int agentPort = next(QuicSdk.TYPE_LIVE_PARAMS).getInt(QuicSdk.AGENt_PORT);
			assertNotNull(next(QuicSdk.TYPE_LIVE_BEGIN));
			// Bytes run 0, 1, 2 and wrap after 255, so any loss or reordering shows in the
			// comparison.
			byte[] data = new byte[3000];
			for (int i = 0; i < data.length; i++)
			{
				data[i] = (byte) i;
			}
			// Resources open in order: accept must return from the SDK's own connection to the
			// server before the client connects.
			try (Socket accepted = server.accept(); Socket client = new Socket(LOOPBACK, agentPort))
			{
				OutputStream out = client.getOutputStream();
				out.write(data);
				out.flush();
				byte[] received = new byte[data.length];
				new DataInputStream(accepted.getInputStream()).readFully(received);
				assertArrayEquals(data, received);

				JSONObject upload = next(QuicSdk.TYPE_LIVE_UPLOAD);
				assertTrue(upload.toString(), Long.parseLong(upload.getString(QuicSdk.SEND_SPEED)) > 0);
				assertTrue(sdk.getReceiveSize() > 0);
				// Closing the client is expected to end the stream with the normal status and a
				// SendTotal of all 3000 bytes.
				client.close();
				JSONObject close = next(QuicSdk.TYPE_LIVE_CLOSE);
				assertEquals(QuicSdk.QUIC_NORMAL_CLOSED, close.getInt(QuicSdk.STATUS));
				assertEquals(data.length, close.getLong(QuicSdk.SEND_TOTAL));
				assertNotNull(next(QuicSdk.TYPE_LIVE_END));
			}
		}
	}

	@Test(timeout = 30000)
	public void configBeforeStartReachesInfoListener() throws Exception
	{
		sdk.config("max_bitrate=\"800k\"", 3);
		sdk.create(LOOPBACK, 0, 0, LOOPBACK, closedPort(), "qos");
		sdk.start();
		// Polling without a timeout requires the info to be queued by the time start returns; the
		// config quotes appear escaped in the info JSON.
		assertEquals("3 {\"Config\":\"max_bitrate=\\\"800k\\\"\"}", infos.poll());
	}

	@Test(timeout = 30000)
	public void unreachableServerReachesErrorListener() throws Exception
	{
		sdk.create(LOOPBACK, 0, 0, LOOPBACK, closedPort(), "qos");
		sdk.start();
		String error = errors.poll(5, TimeUnit.SECONDS);
		assertNotNull(error);
		// Error info is expected to begin with zero totals and status 205.
		assertTrue(error, error.startsWith(QuicSdk.PROXY_ERROR_CLIENT_CONNECT_FAIL + " {0,0,205,"));
	}
}
