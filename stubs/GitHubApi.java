// Stand-in for GitHub's REST API, serving only the call this project makes:
// POST /repos/OWNER/REPO/pulls. It is not GitHub: branches are looked up in a local bare repo
// and pull requests are kept in memory. Start: java stubs/GitHubApi.java PORT BARE_REPO
// It listens on 127.0.0.1 only; its base for config.json is http://127.0.0.1:PORT/repos/

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GitHubApi {
    private static final Pattern PULLS = Pattern.compile("/repos/([^/]+)/([^/]+)/pulls");

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String bareRepo = args[1];
        AtomicInteger lastNumber = new AtomicInteger();

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Matcher path = PULLS.matcher(exchange.getRequestURI().getPath());
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (!exchange.getRequestMethod().equals("POST") || !path.matches()) {
                send(exchange, 404, "{\"message\":\"Not Found\"}");
                return;
            }
            // Only the word is checked: any value after "token " passes here, whereas GitHub
            // rejects an invalid token with 401.
            if (auth == null || !auth.startsWith("token ")) {
                send(exchange, 401, "{\"message\":\"Bad credentials\"}");
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String head = field(body, "head");
            String base = field(body, "base");
            int ahead = head == null || base == null ? -1 : commitsAhead(bareRepo, base, head);
            if (ahead <= 0) {
                String error = ahead < 0 ? "head and base must be branches" : "No commits between " + base + " and " + head;
                send(exchange, 422, "{\"message\":\"Validation Failed\",\"errors\":[{\"resource\":\"PullRequest\",\"message\":\"" + error + "\"}]}");
                return;
            }
            int number = lastNumber.incrementAndGet();
            String url = "http://127.0.0.1:" + port + "/" + path.group(1) + "/" + path.group(2) + "/pull/" + number;
            System.out.println("PR #" + number + " " + head + " -> " + base + ": " + field(body, "title") + " " + url);
            send(exchange, 201, "{\"number\":" + number + ",\"html_url\":\"" + url + "\",\"state\":\"open\"}");
        });
        server.start();
        System.out.println("GitHub API stand-in on http://127.0.0.1:" + port + "/repos/ for " + bareRepo);
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    /** Commits on head that base lacks, or -1 when either is no branch of the bare repo. */
    private static int commitsAhead(String bareRepo, String base, String head) throws IOException {
        Process git = new ProcessBuilder("git", "-C", bareRepo, "rev-list", "--count",
                "refs/heads/" + base + "..refs/heads/" + head).redirectErrorStream(true).start();
        String out = new String(git.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        try {
            return git.waitFor() == 0 ? Integer.parseInt(out) : -1;
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
