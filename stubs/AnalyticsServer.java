// Stands in for the analytics server, which can't be had here: it checks each report's sign and
// answers the JSON that EmptyInfo.parse reads. Run: java stubs/AnalyticsServer.java PORT APPKEY
import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class AnalyticsServer {

    public static void main(String[] args) throws Exception {
        String appKey = args[1];
        Set<String> seen = new HashSet<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            Map<String, String> params = new TreeMap<>();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                int eq = pair.indexOf('=');
                params.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
            }
            String sign = params.remove("sign");
            params.remove("click_id");
            if (path.endsWith("/payment")) {
                params.remove("sid");
            } else if (path.endsWith("/role_info")) {
                params.remove("role");
                params.remove("vip_level");
            }
            int code;
            String message;
            if (sign == null || !sign.equals(md5(String.join("&", params.entrySet().stream()
                    .map(e -> e.getKey() + "=" + e.getValue()).toArray(String[]::new)) + appKey))) {
                code = -101;
                message = "sign does not hold";
            } else if (!seen.add(path + " " + sign)) {
                code = -103;
                message = "repeated report";
            } else {
                code = 200;
                message = "ok";
            }
            System.out.println(path + " " + code + " " + query);
            byte[] body = ("{\"code\":" + code + ",\"message\":\"" + message + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    static String md5(String text) throws java.io.IOException {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new java.io.IOException(e);
        }
    }
}
