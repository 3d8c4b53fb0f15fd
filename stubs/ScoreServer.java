// Stand-in for the game's score server, which can't be had: serves chart.aspx, recvGS.aspx and
// signup.aspx over HTTP on this machine, keeping users and best scores in memory.
// Start: java -cp target/classes ScoreServer [port]   (port 8642 by default)
// Point the game at it: -Dscore.server=127.0.0.1:8642

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer implements HttpHandler {

    /** user name to password */
    private final Map<String, String> users = new HashMap<String, String>();
    /** game id to (user name to best score) */
    private final Map<String, Map<String, Integer>> bests = new HashMap<String, Map<String, Integer>>();

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new ScoreServer());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        start(port);
        System.out.println("score server on 127.0.0.1:" + port);
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        String path = exchange.getRequestURI().getPath();
        String answer = "0";
        try {
            if (path.endsWith("/chart.aspx")) {
                answer = chart(query.get("gameId"), Integer.parseInt(query.get("top")));
            } else if (path.endsWith("/recvGS.aspx")) {
                answer = upload(query.get("gameId"), query.get("userName"), query.get("userPass"),
                        Integer.parseInt(query.get("userScore")));
            } else if (path.endsWith("/signup.aspx")) {
                answer = signup(query.get("userName"), query.get("userPass"));
            }
        } catch (RuntimeException e) {
            answer = "0";
        }
        byte[] body = answer.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** The names of one game, best first. */
    private List<String> ranking(String gameId) {
        final Map<String, Integer> scores = bests.containsKey(gameId) ? bests.get(gameId) : new HashMap<String, Integer>();
        List<String> names = new ArrayList<String>(scores.keySet());
        names.sort((a, b) -> scores.get(b) - scores.get(a));
        return names;
    }

    /** "rank name score " for the first top entries; a lone space when there are none. */
    private String chart(String gameId, int top) {
        List<String> names = ranking(gameId);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < names.size() && i < top; i++) {
            out.append(i + 1).append(' ').append(names.get(i)).append(' ')
                    .append(bests.get(gameId).get(names.get(i))).append(' ');
        }
        return out.length() == 0 ? " " : out.toString();
    }

    /** The user's rank once the score is kept as a best; 0 for an unknown user or wrong password. */
    private String upload(String gameId, String name, String password, int score) {
        if (!users.containsKey(name) || !users.get(name).equals(password)) {
            return "0";
        }
        if (!bests.containsKey(gameId)) {
            bests.put(gameId, new HashMap<String, Integer>());
        }
        Integer best = bests.get(gameId).get(name);
        if (best == null || best.intValue() < score) {
            bests.get(gameId).put(name, Integer.valueOf(score));
        }
        return String.valueOf(ranking(gameId).indexOf(name) + 1);
    }

    /** 1 when the name was free and is now registered, else 0. */
    private String signup(String name, String password) {
        if (name == null || name.length() == 0 || password == null || users.containsKey(name)) {
            return "0";
        }
        users.put(name, password);
        return "1";
    }
}
