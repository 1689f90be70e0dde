// Stand-in for the Aliyun Drive servers, for local runs and tests; not the real service. java stubs/AliyunDrive.java PORT FOLDER TTL
// lists FOLDER on 127.0.0.1:PORT, issues JWTs that live TTL seconds and prints: token=<access token> refreshToken=<refresh token>
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.*;
import java.util.regex.*;

public class AliyunDrive {
    static long ttl, expiry;
    static String accessToken, refreshToken;

    public static void main(String[] args) throws IOException {
        File folder = new File(args[1]);
        ttl = Long.parseLong(args[2]);
        issueTokens();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/token/refresh", exchange -> {
            if (refreshToken.equals(field(read(exchange), "refresh_token"))) {
                issueTokens();
                answer(exchange, 200, "{\"access_token\":\"" + accessToken + "\",\"refresh_token\":\"" + refreshToken + "\"}");
            } else {
                answer(exchange, 400, "{\"message\":\"refresh_token is not valid\"}");
            }
        });
        server.createContext("/v2/file/list", exchange -> {
            String body = read(exchange);
            if (!("Bearer " + accessToken).equals(exchange.getRequestHeaders().getFirst("Authorization"))
                    || Instant.now().getEpochSecond() >= expiry) {
                answer(exchange, 401, "{\"message\":\"AccessToken is invalid\"}");
                return;
            }
            File[] files = folder.listFiles();
            Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
            String limit = field(body, "limit");
            int count = limit == null ? files.length : Math.min(files.length, Integer.parseInt(limit));
            String ids = "{\"drive_id\":\"" + field(body, "drive_id") + "\",\"parent_file_id\":\"" + field(body, "parent_file_id");
            StringJoiner items = new StringJoiner(",", "{\"items\":[", "]}");
            for (int i = 0; i < count; i++) {
                File file = files[i];
                items.add(ids + "\",\"file_id\":\"" + UUID.nameUUIDFromBytes(file.getName().getBytes(StandardCharsets.UTF_8))
                        + "\",\"name\":\"" + file.getName().replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"type\":\"" + (file.isDirectory() ? "folder" : "file")
                        + "\",\"size\":" + (file.isDirectory() ? 0 : file.length())
                        + ",\"updated_at\":\"" + Instant.ofEpochMilli(file.lastModified()) + "\"}");
            }
            answer(exchange, 200, items.toString());
        });
        server.start();
        System.out.println("token=" + accessToken + " refreshToken=" + refreshToken);
    }

    // a new pair; the old one stops working
    static void issueTokens() {
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        expiry = Instant.now().getEpochSecond() + ttl;
        accessToken = base64.encodeToString("{\"typ\":\"JWT\"}".getBytes()) + "."
                + base64.encodeToString(("{\"exp\":" + expiry + "}").getBytes()) + "." + UUID.randomUUID();
        refreshToken = UUID.randomUUID().toString();
    }

    // a string or number field of a flat JSON body
    static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }

    static String read(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
