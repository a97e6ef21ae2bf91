// Stand-in for the game's server, for running and testing the client on this machine.
// GameServer is the game server's TCP side: it accepts the client's socket (the address the
// gateway's server list gives), runs one GameSession per connection, and sends every session
// the keep-alive -105 every 25 s (the client drops a connection silent for 60 s).
package standin;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class GameServer implements Runnable {
    static final long KEEP_ALIVE_MS = 25000;

    private final ServerSocket server;
    private final Store store;
    private final WorldMap map;
    private final List<GameSession> sessions = new CopyOnWriteArrayList<GameSession>();

    GameServer(ServerSocket server, Store store, WorldMap map) {
        this.server = server;
        this.store = store;
        this.map = map;
    }

    public void run() {
        Thread keepAlive = new Thread(new Runnable() {
            public void run() {
                while (!server.isClosed()) {
                    try {
                        Thread.sleep(KEEP_ALIVE_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                    for (GameSession s : sessions) {
                        s.keepAlive();
                    }
                }
            }
        }, "keep-alive");
        keepAlive.setDaemon(true);
        keepAlive.start();
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                socket.setTcpNoDelay(true);
                final GameSession session = new GameSession(socket, store, map, sessions);
                sessions.add(session);
                new Thread(new Runnable() {
                    public void run() {
                        session.run();
                        sessions.remove(session);
                    }
                }, "game").start();
            } catch (IOException e) {
                if (!server.isClosed()) {
                    System.out.println("game: " + e);
                }
            }
        }
        drop();
    }

    /** Closes every game connection, as a restart of the game server would. */
    void drop() {
        for (GameSession s : sessions) {
            s.close();
        }
    }
}
