/*
 * Calls QuicSdk.NotifyMsg directly, as native code would, and checks what the three listeners
 * record and which figures the SDK keeps, with no connection behind it. Each test gets a fresh
 * QuicSdk whose listeners append plain strings to three lists. The tests cover streaming messages,
 * close filtering by status, release, bodies that are null or lack keys, and cleared or null
 * references. A listener set through one instance serves every instance, so tearDown clears all
 * three listeners to keep them from reaching later tests.
 */
package com.dorviria.quic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** NotifyMsg as the native side calls it, with no native connection behind it. */
@RunWith(RobolectricTestRunner.class)
public class QuicSdkNotifyTest
{
	/**
	 * Each entry is the message type in hex, a space, then the info string the listener received,
	 * so assertions can check type and field order together.
	 */
	private final List<String> json = new ArrayList<>();
	private final List<String> errors = new ArrayList<>();
	private final List<String> infos = new ArrayList<>();
	private QuicSdk sdk;

	@Before
	public void setUp()
	{
		sdk = new QuicSdk();
		sdk.setOnNotifyJsonCompleteListener((type, info, obj) -> json.add(Integer.toHexString(type) + " " + info));
		sdk.setOnErrorCompleteListener((type, error, info, obj) -> errors.add(error + " " + info));
		sdk.setOnInfoCompleteListener((type, msg, info) -> infos.add(msg + " " + info));
	}

	@After
	public void tearDown()
	{
		sdk.setOnNotifyJsonCompleteListener(null);
		sdk.setOnErrorCompleteListener(null);
		sdk.setOnInfoCompleteListener(null);
	}

	/**
	 * A null body becomes a null array with length 0, matching what native code passes for an
	 * empty notification.
	 */
	private static void notify(QuicSdk target, int type, int code, String body)
	{
		byte[] bytes = body == null ? null : body.getBytes();
		// The test keeps its own strong reference to target, so this fresh WeakReference stays set
		// for the call.
		QuicSdk.NotifyMsg(new WeakReference<>(target), type, code, bytes == null ? 0 : bytes.length, bytes);
	}

	private static String close(int status)
	{
		// For 205 this gives {"Status":205,"StatusStr":"s205","SendTotal":10}; the fixed SendTotal
		// lets error info be checked by its leading 10.
		return "{\"Status\":" + status + ",\"StatusStr\":\"s" + status + "\",\"SendTotal\":10}";
	}

	@Test
	public void streamingMessagesSetFiguresAndReachJsonListener()
	{
		// PARAMS goes first because the BEGIN info is expected to start with the server IP from
		// PARAMS, not from its own body.
		notify(sdk, QuicSdk.TYPE_LIVE_PARAMS, 0, "{\"ServerIp\":\"127.0.0.1\",\"ServerPort\":8443,\"AgentPort\":1935}");
		notify(sdk, QuicSdk.TYPE_LIVE_BEGIN, 0, "{\"ConnDelay\":12}");
		// The values are JSON strings; the assertions below expect getReceiveSize to take
		// SendSpeed (5000) and getSendSize to take LastSpeed (4000).
		notify(sdk, QuicSdk.TYPE_LIVE_UPLOAD, 0, "{\"SendSpeed\":\"5000\",\"Inflight\":\"7\",\"BufferLen\":\"3\","
				+ "\"Resend\":\"1\",\"Delay\":\"2\",\"LastSpeed\":\"4000\",\"NowBitrate\":\"40000\","
				+ "\"ConnectionId\":\"c1\",\"StreamId\":\"s1\"}");
		notify(sdk, QuicSdk.TYPE_LIVE_SPEED, 0, "{\"Bandwith\":40000,\"direction\":-1}");

		assertEquals(40000, sdk.getBandWidth());
		assertEquals(-1, sdk.getDirection());
		assertEquals(5000, sdk.getReceiveSize());
		assertEquals(4000, sdk.getSendSize());
		assertEquals(4, json.size());
		assertTrue(json.get(0), json.get(0).startsWith("fff7 {127.0.0.1,8443,1935,"));
		assertTrue(json.get(1), json.get(1).startsWith("fff0 {127.0.0.1,12,"));
		// The expected info lists NowBitrate, SendSpeed, BufferLen, Inflight, Resend and Delay, an
		// order that differs from the body.
		assertTrue(json.get(2), json.get(2).startsWith("fff6 {40000,5000,3,7,1,2,"));
		assertTrue(json.get(2), json.get(2).endsWith(",4000,s1,c1}"));
		assertEquals("fff5 {40000,-1}", json.get(3));
	}

	@Test
	public void closeReachesErrorListenerOnlyForRealErrorsBeforeRelease()
	{
		// Every close reaches the JSON listener, but only 205 reaches the error listener; 0 and
		// the two closed codes do not. The four closes plus the END make the five JSON entries.
		for (int code : new int[] { 205, 0, QuicSdk.QUIC_NORMAL_CLOSED, QuicSdk.QUIC_PUBLIC_CLOSED })
		{
			notify(sdk, QuicSdk.TYPE_LIVE_CLOSE, code, close(code));
		}
		notify(sdk, QuicSdk.TYPE_LIVE_END, 0, "{}");
		assertEquals(1, errors.size());
		// Error info starts with SendTotal, then 0, then the status and its text.
		assertTrue(errors.get(0), errors.get(0).startsWith("205 {10,0,205,s205,"));
		assertEquals(5, json.size());
		assertTrue(json.get(4), json.get(4).startsWith("fff1 {"));

		// After release, even a 205 close reaches neither listener.
		sdk.release();
		notify(sdk, QuicSdk.TYPE_LIVE_CLOSE, 205, close(205));
		assertEquals(1, errors.size());
		assertEquals(5, json.size());
	}

	@Test
	public void infoMissingKeysNullBodiesAndClearedReferences()
	{
		// The code becomes the message and the body is passed through unchanged as info.
		notify(sdk, QuicSdk.MSG_TYPE_INFO, 7, "{\"Info\":\"x\"}");
		assertEquals(Arrays.asList("7 {\"Info\":\"x\"}"), infos);

		// A close lacking StatusStr, a null body, a cleared reference and a null reference must
		// each reach neither the error nor the JSON listener.
		notify(sdk, QuicSdk.TYPE_LIVE_CLOSE, 205, "{\"Status\":205,\"SendTotal\":10}");
		notify(sdk, QuicSdk.TYPE_LIVE_CLOSE, 205, null);
		WeakReference<QuicSdk> cleared = new WeakReference<>(sdk);
		cleared.clear();
		QuicSdk.NotifyMsg(cleared, QuicSdk.TYPE_LIVE_CLOSE, 205, 0, close(205).getBytes());
		QuicSdk.NotifyMsg(null, QuicSdk.TYPE_LIVE_CLOSE, 205, 0, close(205).getBytes());
		assertEquals(1, infos.size());
		assertTrue(errors.isEmpty());
		assertTrue(json.isEmpty());
	}

	@Test
	public void releaseSendsOneEndOnlyWhenNoneCame()
	{
		// Two releases give a single END notification.
		sdk.release();
		sdk.release();
		assertEquals(1, json.size());
		assertTrue(json.get(0), json.get(0).startsWith("fff1 {"));

		QuicSdk ended = new QuicSdk();
		// A real END arrived first, so this release adds nothing and the count goes only from 1 to
		// 2.
		notify(ended, QuicSdk.TYPE_LIVE_END, 0, "{}");
		ended.release();
		assertEquals(2, json.size());
	}

	@Test
	public void listenersServeEveryInstance()
	{
		QuicSdk other = new QuicSdk();
		// The other instance's notification reaches the listener set on sdk in setUp.
		notify(other, QuicSdk.TYPE_LIVE_SPEED, 0, "{\"Bandwith\":8,\"direction\":1}");
		assertEquals(Arrays.asList("fff5 {8,1}"), json);

		// Clearing the listener through other also silences sdk.
		other.setOnNotifyJsonCompleteListener(null);
		notify(sdk, QuicSdk.TYPE_LIVE_SPEED, 0, "{\"Bandwith\":8,\"direction\":1}");
		assertEquals(1, json.size());
	}
}
