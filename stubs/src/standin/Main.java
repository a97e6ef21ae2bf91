// Stand-in for the game's server, for running and testing the client on this machine.
// Main starts both parts: the gateway over HTTP (the client reaches it through the JVM's
// http.proxyHost/http.proxyPort) and the game server over TCP on 127.0.0.1, whose port the
// gateway's server list names. Usage: java -cp <classes> standin.Main [httpPort] [gamePort]
// (defaults 8080 and 9090). Accounts, roles and positions live in memory until it stops.
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public final class Main {
    private final ServerSocket http;
    private final ServerSocket game;
    private final GameServer gameServer;

    /** Binds both ports on 127.0.0.1 (0 picks a free port) and starts serving. */
    public Main(int httpPort, int gamePort) throws IOException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        http = new ServerSocket(httpPort, 50, local);
        game = new ServerSocket(gamePort, 50, local);
        Store store = new Store();
        WorldMap map = new WorldMap("field", 40, 80);
        start(new HttpFront(http, new Gateway(store, game.getLocalPort())), "http-accept");
        gameServer = new GameServer(game, store, map);
        start(gameServer, "game-accept");
    }

    public int httpPort() {
        return http.getLocalPort();
    }

    public int gamePort() {
        return game.getLocalPort();
    }

    /**
     * Closes every game connection, as a restart of the game server would; accounts, tickets
     * and the roles in the world stay, so the clients can reconnect (110).
     */
    public void dropConnections() {
        gameServer.drop();
    }

    public void stop() throws IOException {
        http.close();
        game.close();
    }

    private static void start(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int gamePort = args.length > 1 ? Integer.parseInt(args[1]) : 9090;
        Main m = new Main(httpPort, gamePort);
        System.out.println("stand-in: gateway http://127.0.0.1:" + m.httpPort() + "/ , game server 127.0.0.1:" + m.gamePort());
        Thread.currentThread().join();
    }
}
