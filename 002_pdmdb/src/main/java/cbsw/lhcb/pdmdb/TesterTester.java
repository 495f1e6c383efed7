/*
 * Runs a small TCP test server on port 7999 that acknowledges each message it reads. main binds
 * the port with makeServerSocket and accepts one client at a time. Each read is split on '|', and
 * the reply is "<first field>|ACK_OK", so "42|PING" gets "42|ACK_OK". Channels and buffers are
 * static fields shared by all methods, and each new connection replaces them. A failed read or a
 * non-numeric first field closes the connection, and the server then waits for the next one.
 */
package cbsw.lhcb.pdmdb;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;
import java.time.LocalTime;
import java.util.prefs.Preferences;

public class TesterTester {
	Preferences prefs;

	static final int bufferSize = 4096;
	static ByteBuffer readBuffer = ByteBuffer.allocate(bufferSize);
	static ByteBuffer writeBuffer;

	static ServerSocketChannel serverSocketChannel;
	static SocketChannel socketChannel;
	static ReadableByteChannel ichannel;
	static WritableByteChannel ochannel;

	static {
		readBuffer.order(ByteOrder.LITTLE_ENDIAN);
		writeBuffer = ByteBuffer.allocate(bufferSize);
		writeBuffer.order(ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * Waits up to timeout ms (0 waits without limit) for a single read of at most 4096 bytes and
	 * splits the text on '|'. Any failure, including a timeout, is rethrown as a RuntimeException.
	 */
	static public String[] readMessage(int timeout) {
		try {
			socketChannel.socket().setSoTimeout(timeout);
			readBuffer.clear();
			ichannel.read(readBuffer);
			readBuffer.flip();
			byte[] b = new byte[readBuffer.limit()];
			readBuffer.get(b);
			String message = new String(b);
			System.err.println("<[" + LocalTime.now().toString() + "] " + message);
			return message.split("\\|");
		} catch (Exception e) {
			throw new RuntimeException("TesterTester.readMessage(): " + e.toString());
		}
	}

	/**
	 * readMessage throws instead of returning null, so this loop ends when a 500 ms read times out
	 * or fails and the exception reaches the caller.
	 */
	static public void readFlush() {
		while (true) {
			String[] message;
			message = readMessage(500);
			if (message == null) return;
			StringBuffer msg = new StringBuffer();
			for (String s: message) {
				msg.append(s + " ");
			}
			msg.append("\n");
			System.err.println("TesterTester.readFlush(): " + msg);				
		}
	}

	static public void makeServerSocket(URL url) {
		try {
			int port = url.getPort();
			// A URL without a port gives -1, so it returns without binding, as does any port below
			// 1024.
			if (port < 1024) return;
			serverSocketChannel = ServerSocketChannel.open();
			serverSocketChannel.bind(new InetSocketAddress(port));
		} catch (Exception e) {
			System.err.println("TesterTester.makeServerSocket(): [" + url.toString() + "] " + e.toString());
		}		
	}

	public static void main(String[] args) {
		try {
			new TesterTester();
			makeServerSocket(new URL("http://:" + "7999"));
			// A port that could not be bound ends the server.
			while (serverSocketChannel.socket().isBound()) {
				try {
					socketChannel = serverSocketChannel.accept();     	
					ichannel = Channels.newChannel(socketChannel.socket().getInputStream());
					ochannel = Channels.newChannel(socketChannel.socket().getOutputStream());
					while (true) {
						String[] tokens;
						// A timeout of 0 blocks until the client sends data.
						tokens  = readMessage(0);
						// The first '|' field must be an integer. Otherwise the exception drops to
						// the outer loop, which closes this connection and waits for a new one.
						int seq = Integer.valueOf(tokens[0]);
						writeBuffer.clear();
						writeBuffer.put((seq + "|ACK_OK").getBytes());
						writeBuffer.flip();
						ochannel.write(writeBuffer);
					}
				} catch (Exception e1) {
					System.err.println("TesterTester.main(): [while] " + e1.toString());
					try {
						socketChannel.close();
					} catch (Exception e2) {
					}
				}
			}
		} catch (Exception e0) {
			System.err.println("TesterTester.main(): " + e0.toString());
		}
	}
}
