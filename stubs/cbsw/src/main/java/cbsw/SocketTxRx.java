package cbsw;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Replaces the maker's library: the text link to the module test board (or TesterTester in its
 * place).
 */
public class SocketTxRx {

    Socket socket;

    /**
     * Connects to the URL's host and port; an empty host is this machine.
     */
    public void makeSocket(URL url) throws IOException {
        if (socket != null) {
            socket.close();
        }
        String host = url.getHost();
        socket = new Socket(host.isEmpty() ? InetAddress.getLoopbackAddress() : InetAddress.getByName(host), url.getPort());
    }

    public void tx(String text) throws IOException {
        socket.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
        socket.getOutputStream().flush();
    }

    /**
     * What one read brings within timeout ms; a timeout throws.
     */
    public String rx(int timeout) throws IOException {
        byte[] buffer = new byte[4096];
        socket.setSoTimeout(timeout);
        int n = socket.getInputStream().read(buffer);
        if (n < 0) {
            throw new IOException("SocketTxRx.rx(): connection closed");
        }
        return new String(buffer, 0, n, StandardCharsets.UTF_8);
    }

    /**
     * Drops what has arrived and not been read.
     */
    public void rxFlush() throws IOException {
        InputStream in = socket.getInputStream();
        while (in.available() > 0) {
            in.skip(in.available());
        }
    }
}
