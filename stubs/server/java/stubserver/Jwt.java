/*
 * Stand-in for the app's back-end servers: the JSON web tokens (HMAC-SHA signed) that the
 * course sign-in and the store's order service issue and check.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.jsonmap.JSONObject;

final class Jwt {
    private Jwt() {
    }

    /** claims signed HS256 with key. */
    static String sign(JSONObject claims, byte[] key) {
        String signed = b64(new JSONObject("alg", "HS256", "typ", "JWT").getBytes()) + "." + b64(claims.getBytes());
        return signed + "." + b64(mac("HS256", key, signed));
    }

    /** The claims of a token signed HS256/384/512 with key and not expired, else null. */
    static JSONObject verify(String token, byte[] key) {
        String[] parts = token == null ? new String[0] : token.trim().split("\\.");
        if (parts.length != 3) return null;
        try {
            Base64.Decoder b64 = Base64.getUrlDecoder();
            String alg = new JSONObject(new String(b64.decode(parts[0]), StandardCharsets.UTF_8)).optString("alg");
            if (!alg.matches("HS(256|384|512)")
                    || !MessageDigest.isEqual(mac(alg, key, parts[0] + "." + parts[1]), b64.decode(parts[2]))) return null;
            JSONObject claims = new JSONObject(new String(b64.decode(parts[1]), StandardCharsets.UTF_8));
            return claims.optLong("exp", 0) > System.currentTimeMillis() / 1000 ? claims : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static byte[] mac(String alg, byte[] key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA" + alg.substring(2));
            mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
            return mac.doFinal(text.getBytes(StandardCharsets.US_ASCII));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
