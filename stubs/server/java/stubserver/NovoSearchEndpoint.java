/*
 * Stand-in for the drug-search (Novo) back end: not the real service. GET /api/novo/search?term=&drug_id=
 * answers {"Results": [...]} with the entries of novo/index.json for that drug whose title or
 * snippet holds the term. A signed request (Authorization "HMAC base64(public:hex)",
 * x-haymarket-date, x-haymarket-algorithm) is checked against the keys of the app's config;
 * a wrong signature gets 401.
 */
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public final class NovoSearchEndpoint implements StubServer.Endpoint {
    private final StubServer server;

    public NovoSearchEndpoint(StubServer server) {
        this.server = server;
    }

    @Override
    public boolean handle(Exchange ex) throws IOException {
        String term = ex.param("term");
        if (term == null) {
            ex.json(400, new JSONObject("error", "term is required").toString());
            return true;
        }
        String failure = ex.header("Authorization") == null ? null : checkSignature(ex);
        if (failure != null) {
            ex.json(401, new JSONObject("error", failure).toString());
            return true;
        }
        JSONArray entries = new JSONObject(server.readText("novo/index.json")).optJSONArray(String.valueOf(ex.param("drug_id")));
        JSONArray results = new JSONArray();
        String t = term.toLowerCase(Locale.ROOT);
        for (JSONObject entry : entries == null ? new JSONArray().toJSONList() : entries.toJSONList()) {
            if ((entry.optString("Title") + " " + entry.optString("Snippet")).toLowerCase(Locale.ROOT).contains(t)) {
                results.add(entry);
            }
        }
        ex.json(200, new JSONObject("Results", results).toString());
        return true;
    }

    /** Why the signature fails, or null when it is right. */
    private static String checkSignature(Exchange ex) throws IOException {
        JSONObject config = new JSONObject(Files.readString(Paths.get(System.getProperty("stub.app.config", "src/main/assets/config.json"))));
        String publicKey = config.searchString("controllers.novosearch.api_public_key");
        String privateKey = config.searchString("controllers.novosearch.api_private_key");
        String auth = ex.header("Authorization");
        String date = ex.header("x-haymarket-date");
        if (!"SHA1".equals(ex.header("x-haymarket-algorithm")) || date == null || !auth.startsWith("HMAC ")) {
            return "unsupported signature";
        }
        String pair;
        try {
            pair = new String(Base64.getDecoder().decode(auth.substring(5)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "bad authorization";
        }
        int colon = pair.lastIndexOf(':');
        if (colon < 0 || !pair.substring(0, colon).equals(publicKey)) return "unknown key";
        try {
            SimpleDateFormat header = eastern("MM/dd/yyyy HH:mm:ss.SSSZZ");
            Date when = header.parse(date);
            String source = eastern("MMddyyyyHHmmssSSS").format(when) + ' ' + publicKey + " SHA1";
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(privateKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(source.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString().equalsIgnoreCase(pair.substring(colon + 1)) ? null : "wrong signature";
        } catch (ParseException e) {
            return "bad date";
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static SimpleDateFormat eastern(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("US/Eastern"));
        return format;
    }
}
