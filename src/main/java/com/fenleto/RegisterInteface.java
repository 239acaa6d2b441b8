package com.fenleto;

import com.bleconver.bluetooth.HexUtils;
import com.zendatro.oauth.RsyncUtils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

public class RegisterInteface {

	// The k/a/h/v body of a check of the account acc: a is the RC4-encrypted joined parameters in
	// hex, h their signature.
	public static String checkRegister(String appKey, String appSecret, String acc,
			String user, String pwd) {
		// The TreeMap sorts the keys, so acc "a", user "u" and pwd "p" join as
		// "acc=a&pwd=p&user=u".
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("acc", acc);
		params.put("user", user);
		params.put("pwd", pwd);
		String param = joinString(params, false);
		// The RC4 key is appSecret cut to one byte per char.
		RC4 rc4 = new RC4(charToByteArray(appSecret.toCharArray()));
		return "k=" + appKey + "&a="
				+ RsyncUtils.stringToByteArray(rc4.encrypt(charToByteArray(param.toCharArray())))
				+ "&h=" + getSignature(param, appSecret, "") + "&v=1";
	}

	// One byte a char: the low eight bits.
	public static byte[] charToByteArray(char[] chars) {
		byte[] bytes = new byte[chars.length];
		for (int i = 0; i < chars.length; i++) {
			bytes[i] = (byte) chars[i];
		}
		return bytes;
	}

	// key=value pairs joined with & in the map's order; urlEncode escapes the values.
	public static String joinString(TreeMap<String, String> map, boolean urlEncode) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : map.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			String value = e.getValue();
			sb.append(e.getKey()).append('=')
					.append(urlEncode ? URLEncoder.encode(value, StandardCharsets.UTF_8) : value);
		}
		return sb.toString();
	}

	// MD5 of params, secret and extra, in hex.
	public static String getSignature(String params, String secret, String extra) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			return HexUtils.bytesToHexString(
					md5.digest(charToByteArray((params + secret + extra).toCharArray())));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this is not expected to be reached.
			throw new IllegalStateException(e);
		}
	}
}
