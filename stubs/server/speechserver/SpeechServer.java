/*
 * Stand-in for the speech engine that SpeechSocketClient talks to; it is not a recogniser. It
 * speaks the engine's wire format (every int 4 bytes big-endian) on loopback and answers each
 * session with what it received: frames, seconds of 16 kHz mono 16-bit audio and their RMS level.
 * Run by hand: java stubs/server/speechserver/SpeechServer.java [port]   (3001 by default)
 */
package speechserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public final class SpeechServer implements Runnable
{
	private final ServerSocket  server;
	private final AtomicInteger sessions = new AtomicInteger();

	public SpeechServer(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 3001;
		System.out.println("speech engine stand-in on port " + port);
		new SpeechServer(port).run();
	}

	public void run() {
		try {
			while (true) {
				final Socket socket = server.accept();
				new Thread(() -> serve(socket)).start();
			}
		} catch (IOException e) {
			// closed
		}
	}

	public void close() throws IOException {
		server.close();
	}

	private void serve(Socket socket) {
		int id = sessions.incrementAndGet();
		int frames = 0;
		long bytes = 0;
		double sumOfSquares = 0;
		System.out.println("session " + id + " opened");
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			for (int command = in.readInt(); command != 4; command = in.readInt()) {
				if (command == 1) {
					out.writeInt(id);
				} else if (command == 2) {
					byte[] audio = new byte[in.readInt()];
					in.readFully(audio);
					in.readInt(); // frame id
					frames++;
					bytes += audio.length;
					for (int i = 0; i + 1 < audio.length; i += 2) {
						int sample = (short) ((audio[i] & 0xff) | (audio[i + 1] << 8));
						sumOfSquares += (double) sample * sample;
					}
					out.writeInt(frames);
				} else if (command == 3) {
					byte[] text = frames == 0 ? new byte[0] : String.format(Locale.ROOT, "%d frames, %.2f s, RMS %.1f",
							frames, bytes / 32000.0, Math.sqrt(sumOfSquares / (bytes / 2))).getBytes(StandardCharsets.UTF_8);
					out.writeInt(text.length);
					out.write(text);
				}
				out.flush();
			}
			out.writeInt(0);
			out.flush();
		} catch (EOFException e) {
			// the client closed without ending the session
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.out.println("session " + id + " ended after " + frames + " frames");
	}
}
