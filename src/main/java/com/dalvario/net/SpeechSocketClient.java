/*
 * Talks to a speech engine server over one TCP socket, where every command is a 4-byte big-endian
 * opcode. The constructor sends opcode 1 and keeps the reply as the session id. sendAudio (2),
 * getResult (3) and endSession (4) each write a request and then block until they read the reply,
 * so calls must not overlap. Failures are logged and returned as -1 or an empty string instead of
 * being thrown.
 */
package com.dalvario.net;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public class SpeechSocketClient
{
	private Socket           socket;
	private OutputStream     output;
	private BufferedInputStream input;
	/**
	 * Stays -1 if the connection or the handshake fails; callers compare against it to decide
	 * whether the engine is usable.
	 */
	private long sessionId = -1;

	public SpeechSocketClient(String host)
	{
		try
		{

			// 做连接
			socket = new Socket(host, 3001);

			output = socket.getOutputStream();
			input = new BufferedInputStream(socket.getInputStream());
			// 第一个命令是初始化引擎
			output.write(intToBytes(1));
			// readInt gives -1 if the stream ends before four bytes arrive, so sessionId is -1 in
			// that case too.
			sessionId = readInt(input);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private static int readInt(BufferedInputStream input)
	{
		byte[] tmp = new byte[4];
		int read = 0;
		int ret;
		try
		{
			// A single read may deliver fewer than four bytes, so the loop continues until the
			// word is complete.
			while (read < 4)
			{
				int n = input.read(tmp, read, 4 - read);
				if (n < 0)
				{
					return -1;
				}
				read += n;
			}
			ret = bytesToInt(tmp);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			ret = -1;
		}
		return ret;
	}

	private static int bytesToInt(byte[] raw)
	{
		int r0 = raw[3] & 0xff;
		int r1 = raw[2] & 0xff;
		int r2 = raw[1] & 0xff;
		int r3 = raw[0] & 0xff;
		// Big-endian: the bytes {0, 0, 1, 2} give 0x0102 = 258.
		return r0 | (r1 << 8) | (r2 << 16) | (r3 << 24);
	}

	private static byte[] intToBytes(int raw)
	{
		byte[] result = new byte[4];
		result[3] = (byte) (raw & 0xFF);
		result[2] = (byte) ((raw >> 8) & 0xFF);
		result[1] = (byte) ((raw >> 16) & 0xFF);
		result[0] = (byte) ((raw >> 24) & 0xFF);
		return result;
	}

	private static byte[] readBytes(BufferedInputStream in, int count)
	{
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		// The chunk is capped at 8192 bytes, so a count of 10000 takes reads of 8192 and then
		// 1808. A count of 0 returns an empty array, and a stream that ends early returns fewer
		// than count bytes.
		byte[] chunk = new byte[Math.min(count, 8192)];
		int total = 0;
		while (total < count)
		{
			int n = Math.min(count - total, chunk.length);
			try
			{
				n = in.read(chunk, 0, n);
				if (n < 0)
				{
					break;
				}
				content.write(chunk, 0, n);
				total += n;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				break;
			}
		}
		return content.toByteArray();
	}

	public int sendAudio(byte[] sound, int bufferSize, int frameId)
	{
		try
		{
			if (output == null)
			{
				return -1;
			}
			// Request layout is opcode 2, bufferSize, the whole sound array, then frameId; the
			// reply is one int.
			output.write(intToBytes(2));
			output.write(intToBytes(bufferSize));
			output.write(sound);
			output.write(intToBytes(frameId));
			return readInt(input);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return -1;
		}
	}

	public String getResult()
	{
		try
		{
			if (output == null)
			{
				return "";
			}
			output.write(intToBytes(3));
			int len = readInt(input);
			if (len <= 0)
			{
				return "";
			}
			byte[] rawResult = readBytes(input, len);
			// Decoded with the platform default charset.
			return new String(rawResult);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return "";
		}
	}

	public int endSession()
	{
		// Try-with-resources closes the socket on every exit, including the early -1 return and an
		// IOException.
		try (Socket closing = socket)
		{
			if (output == null)
			{
				return -1;
			}
			output.write(intToBytes(4));
			return readInt(input);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return -1;
		}
	}

	public long getSessionId()
	{
		return sessionId;
	}
}
