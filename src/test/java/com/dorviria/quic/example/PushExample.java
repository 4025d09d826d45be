/*
 * Pushes about three seconds of data through QuicSdk to a loopback server, printing every
 * notification, the SDK's figures and how many bytes the server got. A background thread accepts
 * one connection and counts bytes until that connection ends. The JSON listener stores the agent
 * port from the PARAMS message, and the main thread reads it after start to open the encoder
 * connection, so that message must have arrived by then or the port is still 0.
 */
package com.dorviria.quic.example;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.dorviria.quic.QuicSdk;

/**
 * An app's part: pushes a few seconds of data through QuicSdk to a loopback server and prints
 * what it hears. Run it with: mvn -B test -Dtest=PushExample
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample
{
	@Test
	public void run() throws Exception
	{
		QuicSdk sdk = new QuicSdk();
		// Atomic so the port written inside the listener is seen by the main thread.
		AtomicInteger agentPort = new AtomicInteger();
		sdk.setOnInfoCompleteListener((type, msg, info) -> System.out.println("info  " + msg + " " + info));
		sdk.setOnErrorCompleteListener((type, error, info, obj) -> System.out.println("error " + error + " " + info));
		sdk.setOnNotifyJsonCompleteListener((type, info, obj) -> {
			String body = obj == null ? "" : new String((byte[]) obj);
			System.out.println("json  " + Integer.toHexString(type) + " " + info + " " + body);
			try
			{
				if (type == QuicSdk.TYPE_LIVE_PARAMS)
				{
					agentPort.set(new JSONObject(body).getInt(QuicSdk.AGENt_PORT));
				}
			} catch (JSONException e)
			{
				System.out.println("json: " + e);
			}
		});
		sdk.config("bitrate=800k", 1);

		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			AtomicLong received = new AtomicLong();
			Thread pushServer = new Thread(() -> {
				try (Socket s = server.accept(); InputStream in = s.getInputStream())
				{
					byte[] buf = new byte[65536];
					// read returns -1 at end of stream, ending the count when the SDK closes its
					// side.
					for (int n; (n = in.read(buf)) > 0;)
					{
						received.addAndGet(n);
					}
				} catch (Exception e)
				{
					System.out.println("server: " + e);
				}
			});
			pushServer.start();

			sdk.create("127.0.0.1", 0, 0, "127.0.0.1", server.getLocalPort(), "default");
			sdk.start();
			// the agent took a free port, which TYPE_LIVE_PARAMS gave; the encoder connects to it
			try (Socket encoder = new Socket("127.0.0.1", agentPort.get()))
			{
				OutputStream out = encoder.getOutputStream();
				byte[] frame = new byte[20000];
				for (int i = 0; i < 15; i++)
				{
					// Writes alternate 10000 and 20000 bytes: 8 even and 7 odd passes give 220000
					// bytes over about 3 seconds.
					out.write(frame, 0, 10000 * (1 + i % 2));
					Thread.sleep(200);
				}
				System.out.println("bandwidth=" + sdk.getBandWidth() + " direction=" + sdk.getDirection()
						+ " sendSize=" + sdk.getSendSize() + " receiveSize=" + sdk.getReceiveSize());
			}
			Thread.sleep(300);
			sdk.release();
			// The 5-second cap lets the example finish even if the server connection never ends.
			pushServer.join(5000);
			System.out.println("server received " + received.get() + " bytes");
		}
	}
}
