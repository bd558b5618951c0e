/*
 * Listens on a TCP port and turns each accepted connection into a JniorSession. The constructor
 * binds a blocking server channel, and start runs the accept loop on a new thread. stop ends that
 * loop by clearing the run flag and closing the channel, which makes the blocked accept throw.
 */
package JalvoVo;

import JalvoVo.Helpers.Debug.Debug;
import JalvoVo.Listeners.ConnectionListener;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Vector;

public class SessionServer implements Runnable {
    private ServerSocketChannel svrSocketChannel;
    private Vector connections;
    private boolean bServerRun = true;
    private Vector m_connectionListeners;

    public SessionServer(int port) {
        connections = new Vector();
        m_connectionListeners = new Vector();

        try {
            svrSocketChannel = ServerSocketChannel.open();
            svrSocketChannel.configureBlocking(true);
            svrSocketChannel.socket().bind(new InetSocketAddress(port));
        } catch (IOException e) {
            // a port that can't be bound, such as one in use, fails the construction
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Listeners are copied into each session as it is accepted, so one added later reaches only
     * sessions accepted after it.
     */
    public void addConnectionListener(ConnectionListener l) {
        m_connectionListeners.add(l);
    }

    public void start() {
        Thread t = new Thread(this);
        t.start();
    }

    public void stop() {
        bServerRun = false;
        try {
            svrSocketChannel.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public void run() {
        try {
            while(bServerRun) {
                SocketChannel sktCh = svrSocketChannel.accept();
                int port = svrSocketChannel.socket().getLocalPort();

                // so far so good, we now have a SocketChannel open to the JNIOR
                Debug.log("Connection received on port " + port);

                JniorSession session = new JniorSession();

                for(int i = 0; i < m_connectionListeners.size(); i++)
                    session.addConnectionListener((ConnectionListener)m_connectionListeners.get(i));

                // Listeners are attached before the channel is handed over, so they are in place
                // for whatever setSocketChannel sets going.
                session.setSocketChannel(sktCh);

                connections.addElement(session);
            }
        }
        catch(IOException i) {
            // After stop, the closed channel makes accept throw; because the flag is already
            // false, that exception is expected and not printed.
            if(bServerRun) i.printStackTrace();
            bServerRun = false;
        }
    }
}
