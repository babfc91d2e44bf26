/*
 * Checks the socket client against the local server. Before any server runs, every call returns
 * its failure value; once a session is open, the session id, frame counts, result text and end
 * code match what the server computes.
 */
package com.dalvario.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import speechserver.SpeechServer;

public class SpeechSocketClientTest
{
	@Test
	public void sessionFramesResultAndEnd() throws Exception {
		SpeechSocketClient unconnected = new SpeechSocketClient("127.0.0.1");
		assertEquals(-1L, unconnected.getSessionId());
		assertEquals(-1, unconnected.sendAudio(new byte[2], 2, 1));
		assertEquals("", unconnected.getResult());
		assertEquals(-1, unconnected.endSession());
		SpeechServer server = new SpeechServer(3001);
		new Thread(server).start();
		try {
			SpeechSocketClient client = new SpeechSocketClient("127.0.0.1");
			assertNotEquals(-1L, client.getSessionId());
			// Before any frame is sent the server answers a result request with empty text.
			assertEquals("", client.getResult());
			// 16-bit little-endian samples +1000 and -1000
			byte[] pcm = {(byte) 0xe8, 0x03, 0x18, (byte) 0xfc};
			assertEquals(1, client.sendAudio(pcm, pcm.length, 1));
			assertEquals(2, client.sendAudio(pcm, pcm.length, 2));
			// Two frames of 4 bytes make 8 bytes, and 8/32000 s prints as 0.00. Four samples of
			// ±1000 give an RMS of sqrt(4,000,000/4) = 1000.0.
			assertEquals("2 frames, 0.00 s, RMS 1000.0", client.getResult());
			assertEquals(0, client.endSession());
		} finally {
			server.close();
		}
	}
}
