/*
 * Stand-in for the course login service and device registry (not the real ones). Users live in a
 * small user file (a copy of content login/users.json made at start; passwords as SHA-256):
 * /api/login/login finds the user, /api/login/register creates one, each then redirecting to its
 * form page with #SuccessfulLogin?SubscriberId=<id> (or #SuccessfulRegistration...), or with
 * ?error= and no such fragment. /api/login/user/<id> answers the user's data, /api/login/account/<id>
 * a page of it. POST /api/device stores a device's data by its device_id; GET /api/device/<id> answers it.
 */
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

final class LoginEndpoint implements StubServer.Endpoint {
    private final StubServer server;
    private final Map<String, JSONObject> devices = new HashMap<>();
    private Path usersFile;

    LoginEndpoint(StubServer server) { this.server = server; }

    @Override
    public boolean handle(Exchange ex) throws IOException {
        String path = ex.path();
        if (path.equals("/api/device") && ex.method().equals("POST")) {
            JSONObject data = new JSONObject(ex.bodyText());
            devices.put(data.optString("device_id"), data);
            ex.json(200, new JSONObject("stored", data.optString("device_id")).toString());
        } else if (path.startsWith("/api/device/")) {
            JSONObject data = devices.get(path.substring(12));
            ex.json(data == null ? 404 : 200, data == null ? "{\"error\":\"unknown device\"}" : data.toString());
        } else if (path.equals("/api/login/login") || path.equals("/api/login/register")) {
            submit(ex, path.endsWith("register"));
        } else if (path.startsWith("/api/login/user/") || path.startsWith("/api/login/account/")) {
            JSONObject user = find("haymarket_id", path.substring(path.lastIndexOf('/') + 1));
            if (user == null) {
                ex.json(404, "{\"error\":\"unknown user\"}");
                return true;
            }
            JSONObject data = new JSONObject();
            data.putAll(user);
            data.remove("password_sha256");
            if (path.startsWith("/api/login/user/")) {
                ex.json(200, data.toString());
            } else {
                ex.send(200, "text/html; charset=utf-8", "<html><body style=\"font-family:sans-serif;padding:16px\"><h2>"
                        + data.get("email") + "</h2><p>Profession: " + data.get("profession") + "</p><p>Specialties: "
                        + String.join(", ", data.getJSONObject("specialties").values().stream().filter(v -> v != null)
                                .map(String::valueOf).toArray(String[]::new)) + "</p><p>Courses: " + data.getJSONArray("courses").size() + "</p></body></html>");
            }
        } else {
            return false;
        }
        return true;
    }

    private void submit(Exchange ex, boolean register) throws IOException {
        String email = ex.param("email") == null ? "" : ex.param("email").trim().toLowerCase(), password = ex.param("password");
        JSONObject user = find("email", email);
        String page = server.expand(register ? "{{server}}/login/register.html" : "{{server}}/login/form.html");
        String error = null;
        if (email.isEmpty() || password == null || password.isEmpty()) {
            error = "missing";
        } else if (register && user != null) {
            error = "exists";
        } else if (register) {
            user = new JSONObject("email", email, "password_sha256", sha256(password),
                    "haymarket_id", "hm-" + UUID.randomUUID().toString().substring(0, 8),
                    "profession", ex.param("profession"), "specialties", new JSONObject("primary", ex.param("specialty")),
                    "courses", new JSONArray());
            JSONObject all = users();
            all.getJSONArray("users").add(user);
            Files.writeString(usersFile, all.toString());
        } else if (user == null || !sha256(password).equals(user.getString("password_sha256"))) {
            error = "login";
        }
        ex.setHeader("Location", error != null ? page + "?error=" + error
                : page + (register ? "#SuccessfulRegistration" : "#SuccessfulLogin") + "?SubscriberId=" + user.get("haymarket_id"));
        ex.send(302, null, new byte[0]);
    }

    private JSONObject users() throws IOException {
        if (usersFile == null) {
            usersFile = Files.createTempFile("stub-users", ".json");
            usersFile.toFile().deleteOnExit();
            Files.writeString(usersFile, server.readText("login/users.json"));
        }
        return new JSONObject(Files.readString(usersFile));
    }

    private JSONObject find(String key, String value) throws IOException {
        for (JSONObject user : users().getJSONArray("users").toJSONList()) {
            if (value.equalsIgnoreCase(user.optString(key))) return user;
        }
        return null;
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
