// Stand-in for the account server at api.example:8102, which can't be had here. A small HTTP server
// on 127.0.0.1:8102 that answers the five paths APP2SVSrgister posts to with {"state":"N"},
// computed from each request and the accounts registered since it started:
//   0 done, 1 refused (wrong k, a or h, a missing or empty value), 2 unknown account,
//   3 account already registered.
// Runs alone: java stubs/AccountServer.java [appKey appSecret]  (the app's pair by default)
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AccountServer {
	static final int DONE = 0, REFUSED = 1, UNKNOWN_ACCOUNT = 2, REGISTERED = 3;
	static final Map<String, String> passwords = new HashMap<>();
	static String appKey = "demo-app-key", appSecret = "demo-app-secret";

	public static void main(String[] args) throws Exception {
		if (args.length == 2) {
			appKey = args[0];
			appSecret = args[1];
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8102), 0);
		server.createContext("/", exchange -> {
			Map<String, String> body = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
			int state = answer(exchange.getRequestURI().getPath(), body);
			byte[] out = ("{\"state\":\"" + state + "\"}").getBytes(StandardCharsets.ISO_8859_1);
			exchange.sendResponseHeaders(200, out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		});
		server.start();
		System.out.println("account stand-in listening on 127.0.0.1:8102");
	}

	static Map<String, String> form(String text) {
		Map<String, String> values = new HashMap<>();
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				values.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		return values;
	}

	// The parameters of a k/a/h body: a decrypted with RC4 and the secret, or null when k or h is wrong.
	static Map<String, String> signedParams(Map<String, String> body) throws Exception {
		if (!appKey.equals(body.get("k")) || body.get("a") == null) {
			return null;
		}
		Cipher rc4 = Cipher.getInstance("ARCFOUR");
		rc4.init(Cipher.DECRYPT_MODE, new SecretKeySpec(appSecret.getBytes(StandardCharsets.ISO_8859_1), "ARCFOUR"));
		String joined = new String(rc4.doFinal(HexFormat.of().parseHex(body.get("a"))), StandardCharsets.ISO_8859_1);
		byte[] md5 = MessageDigest.getInstance("MD5").digest((joined + appSecret).getBytes(StandardCharsets.ISO_8859_1));
		return HexFormat.of().formatHex(md5).equals(body.get("h")) ? form(joined) : null;
	}

	static synchronized int answer(String path, Map<String, String> body) {
		if (path.equals("/req_reg_val_code")) {
			return body.getOrDefault("account", "").matches("[^@]+@[^@]+") ? DONE : REFUSED;
		}
		Map<String, String> p;
		try {
			p = signedParams(body);
		} catch (Exception e) {
			p = null;
		}
		if (p == null || p.get("acc") == null || p.containsValue("")) {
			return REFUSED;
		}
		String acc = p.get("acc");
		switch (path) {
		case "/3rd_reg":
			return passwords.containsKey(acc) ? REGISTERED : DONE;
		case "/active/sms":
			if (p.get("pwd") == null || p.get("code") == null) {
				return REFUSED;
			}
			return passwords.putIfAbsent(acc, p.get("pwd")) == null ? DONE : REGISTERED;
		case "/pwd_lost_2":
			return passwords.containsKey(acc) ? DONE : UNKNOWN_ACCOUNT;
		case "/pwd_new_2":
			if (p.get("new_pwd") == null || p.get("val") == null) {
				return REFUSED;
			}
			return passwords.replace(acc, p.get("new_pwd")) != null ? DONE : UNKNOWN_ACCOUNT;
		default:
			return REFUSED;
		}
	}
}
