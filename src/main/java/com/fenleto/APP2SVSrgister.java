/*
 * Runs a set of account calls in the background: checking whether a user is registered, requesting
 * a verification code, registering with that code, resetting a password and recovering a lost
 * password. Each call is an AsyncTask that POSTs a form body to a host chosen from a stored host
 * number, reads the reply, and parses an integer "state" field from the JSON. It hands back the
 * string responseCode + "l" + state to a caller's Handler, with a what value per task. The static
 * context must be set through newInstance before any task runs, because every task reads the host
 * preference through it. Only IsRegisterTask switches hosts on failure, and it saves the host that
 * answered so later calls through getBestHost reuse it.
 */
package com.fenleto;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zendatro.oauth.RsyncUtils;
import com.sl.util.SharepreUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class APP2SVSrgister {
	/**
	 * Shared by all tasks for SharepreUtils lookups; each call to newInstance replaces it, so the
	 * most recent caller's context is the one used.
	 */
	private static Context context;
	/**
	 * Created eagerly; newInstance hands out this same object every time rather than building a
	 * new one.
	 */
	private static APP2SVSrgister instance = new APP2SVSrgister();
	
	private APP2SVSrgister(){};
	public static APP2SVSrgister newInstance(Context context2){
		context = context2;
		return instance;
	}
	/**
	 * The task is returned so the caller can stop it with finishTask; on completion the Handler
	 * gets what 0 with the combined result string in obj.
	 */
	public IsRegisterTask isRegister(String user,Handler handler) {
		IsRegisterTask task = new IsRegisterTask(user,handler);
		task.execute("http://api.example:8102/3rd_reg");
		return task;
		
	}
	
	/**
	 * cancel(true) may interrupt the worker thread; once a task is cancelled, AsyncTask calls
	 * onCancelled instead of onPostExecute, so the Handler receives no message.
	 */
	public void finishTask(IsRegisterTask task) {
		task.cancel(true);
	}
	public void finishRegister2SVSTask(Register2SVSTask task) {
		task.cancel(true);
	}
	class IsRegisterTask extends AsyncTask<String, Void, String> {
        private String user;
        private Handler handler;
        /**
         * Counts failed attempts for the retry loop and is reset to 0 before returning.
         */
        private int switchHost = 0;

        public IsRegisterTask(String user, Handler handler) {
            this.user = user;
            this.handler = handler;
        }

        @Override
        protected String doInBackground(String... params) {
            InputStream is = null;
            OutputStream os = null;
            URL url = null;
            String j = null;
            int responseCode = -1;
            int state = -1;
            // The stored host number is the starting point; when a later attempt succeeds, the
            // loop writes the new host back to the preference.
            int hostNumber = SharepreUtils.getInstance(context).getHostNumber();
            // Tries up to four times, rotating through hosts 1 -> 2 -> 3 -> 1 on failure
            for (; switchHost < 4;) {
                try {
                    if (hostNumber == 1) {
                        url = new URL("http://api.example:8102/3rd_reg");
                    } else if (hostNumber == 2) {
                        url = new URL("http://api.example:8102/3rd_reg");
                    } else if (hostNumber == 3) {
                        url = new URL("http://api.example:8102/3rd_reg");
                    }
                    Log.e(hostNumber + "", url + "");
                    HttpURLConnection httpConnection = (HttpURLConnection) url
                            .openConnection();
                    httpConnection.setConnectTimeout(8000);
                    httpConnection.setDoInput(true);
                    httpConnection.setDoOutput(true);
                    httpConnection.setRequestMethod("POST");
                    httpConnection.setUseCaches(false);
                    // The body is written before getResponseCode, which is the call that actually
                    // sends the request and waits for the status.
                    os = httpConnection.getOutputStream();
                    // The account goes out with an "rj_" prefix, the same prefix that register,
                    // reSetPsw and reLosePsw add before starting their tasks.
                    String param = RegisterInteface.checkRegister(DemoApplication.getInstance().appKey,
                            DemoApplication.getInstance().appSecret, "rj_" + user, user, "*");
                    os.write(RegisterInteface.charToByteArray(param.toCharArray()));
                    responseCode = httpConnection.getResponseCode();
                    Log.e("HTTPCODE ", "response  " + responseCode);
                    is = httpConnection.getInputStream();
                    StringBuffer sb = new StringBuffer();
                    byte[] bt = new byte[4096];
                    int len = -1;
                    // Each chunk of up to 4096 bytes is decoded with the platform default charset
                    // and appended until read returns -1 at end of stream.
                    while ((len = is.read(bt)) != -1) {
                        sb.append(new String(bt, 0, len));
                    }
                    j = new String(sb);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Any status other than 200 counts as a failure, including -1 when no response
                // arrived. Starting at host 2, the attempts go 2, 3, 1, 2, and after the fourth
                // failure the loop ends because switchHost reaches 4.
                if (200 != responseCode) {
                    switchHost++;
                    if (hostNumber == 1) {
                        hostNumber = 2;
                    } else if (hostNumber == 2) {
                        hostNumber = 3;
                    } else if (hostNumber == 3) {
                        hostNumber = 1;
                    }
                } else {
                    // Persisting the host that answered 200 makes getBestHost pick it for the
                    // code, register, reset and lost-password calls.
                    SharepreUtils.getInstance(context).setHostNumber(hostNumber);
                    if (j != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(j);
                            // optString returns an empty string when "state" is absent; parseInt
                            // then throws NumberFormatException, which is caught, so state stays
                            // -1.
                            String s = jsonObject.optString("state");
                            state = Integer.parseInt(s);
                        } catch (JSONException | NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
            }
            Log.e("response:" + responseCode, "state:" + state);
            switchHost = 0;
            // A 200 reply with state "1" yields "200l1"; if every attempt fails with no response
            // at all, the result is "-1l-1".
            return responseCode + "l" + state;
        }

        @Override
        protected void onPostExecute(String result) {
            // This runs on the main thread. It uses what 0, the same value as SendNum2SVSTask, so
            // only obj tells the two results apart.
            Message msg = new Message();
            msg.what = 0;
            msg.obj = result;
            handler.sendMessage(msg);
        }
    }
	// RC4-encrypts the joined parameters with the app secret
	private String encryptParams(TreeMap<String, String> map) {
        // Because the map is a TreeMap, the keys are joined in sorted order, so the encrypted text
        // and the signature from getSignature cover the same string.
        String param = getParamString(map);
        // The RC4 key is the app secret converted char by char with charToByteArray, the same
        // conversion applied to the plaintext on the next line.
        RC4 rc4 = new RC4(RegisterInteface.charToByteArray(DemoApplication.getInstance().appSecret.toCharArray()));
        byte[] data = RegisterInteface.charToByteArray(param.toCharArray());
        byte[] result = rc4.encrypt(data);
        // The encrypted bytes are turned back into a String with RsyncUtils and then placed in the
        // "a" form field by the callers.
        return RsyncUtils.stringToByteArray(result);
    }

    private String getParamString(TreeMap<String, String> map) {
        return RegisterInteface.joinString(map, false);
    }

    /**
     * The signature is computed over the same joined string that encryptParams encrypts, using the
     * app secret and an empty third argument.
     */
    private String getSignature(TreeMap<String, String> map) {
        return RegisterInteface.getSignature(getParamString(map),
                DemoApplication.getInstance().appSecret, "");
    }

    /**
     * The task is not returned, so unlike the other calls this one cannot be cancelled by the
     * caller; its result arrives with what 0.
     */
    public void sendNum2SVS(String edUser,Handler handler) {
		SendNum2SVSTask num2svsTask = new SendNum2SVSTask(edUser,handler);
		num2svsTask.execute();
	}

	class SendNum2SVSTask extends AsyncTask<String, Void, String> {
		private String user;
		private Handler handler;

		public SendNum2SVSTask(String edUser, Handler handler) {
			this.user = edUser;
			this.handler = handler;
		}

		private String getPost() throws UnsupportedEncodingException {
			// Only the user part is URL-encoded, and the fixed suffix is appended after it; this
			// body is sent as plain form text without encryption or signature.
			return "account=" + URLEncoder.encode(user, "UTF-8") + "@accounts.example";
		}

		@Override
		protected String doInBackground(String... params) {
			InputStream is = null;
			OutputStream os = null;
			String j = null;
			// Starting at 0 rather than -1 means a request that never got a status reports "0l-1".
			int responseCode = 0;
			int state = -1;
			SharepreUtils.getInstance(context).getHostNumber();
			try {
				// There is a single attempt against the host from getBestHost, with no rotation on
				// failure.
				URL url = getBestHost("req_reg_val_code");
				HttpURLConnection hc = (HttpURLConnection) url.openConnection();
				hc.setConnectTimeout(8000);
				hc.setDoInput(true);
				hc.setDoOutput(true);
				hc.setRequestMethod("POST");
				hc.setUseCaches(false);
				os = hc.getOutputStream();
				String param = getPost();
				os.write(param.getBytes());
				responseCode = hc.getResponseCode();
				Log.e("response", "response:" + responseCode);
				is = hc.getInputStream();
				StringBuffer sb = new StringBuffer();
				byte bt[] = new byte[4096];
				int len = -1;
				while ((len = is.read(bt)) != -1) {
					sb.append(new String(bt, 0, len));
				}
				j = new String(sb);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The state is parsed only on a 200 reply; any other status leaves it at -1.
			if (200 == responseCode) {
				if (j != null) {
					try {
						JSONObject jsonObject = new JSONObject(j);
						String s = jsonObject.optString("state");
						state = Integer.parseInt(s);
					} catch (JSONException | NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}

			return responseCode + "l" + state;
		}

		@Override
		protected void onPostExecute(String result) {
			Message msg = new Message();
			msg.what = 0;
			msg.obj = result;
			handler.sendMessage(msg);
		}
	}

	/**
	 * The "rj_" prefix is added here, before the task is built; the returned task can be stopped
	 * with finishRegister2SVSTask, and its result arrives with what 10.
	 */
	public Register2SVSTask register(String edUser, String edPsw,
			String edCode2SVS,Handler handler) {
		Register2SVSTask register2svsTask = new Register2SVSTask(
				"rj_" + edUser, edPsw, edCode2SVS,handler);
		register2svsTask.execute();
		return register2svsTask;
	}

	class Register2SVSTask extends AsyncTask<String, Void, String> {
		private String user;
		private String psw;
		private String numCode;
		private Handler handler;

		public Register2SVSTask(String edUser, String edPsw,
				 String edCode2SVS,Handler handler) {
			this.user = edUser;
			this.psw = edPsw;
			this.numCode = edCode2SVS;
			this.handler = handler;
		}

		/**
		 * The TreeMap orders the keys as acc, code, pwd. The body carries the app key in k, the
		 * encrypted map in a, the signature in h and the fixed version 1 in v.
		 */
		private String getPostapv() {
			TreeMap<String, String> params = new TreeMap<String, String>();
			params.put("acc", user);
			params.put("pwd", psw);
			params.put("code", numCode);
			return "k=" + DemoApplication.getInstance().appKey + "&a="
					+ encryptParams(params) + "&h=" + getSignature(params)
					+ "&v=1";
		}

		@Override
		protected String doInBackground(String... params) {
			InputStream is = null;
			OutputStream os = null;
			String j = null;
			int responseCode = 0;
			int state = -1;
			try {
				// The host comes from the stored number, which IsRegisterTask updates after a
				// successful check.
				URL url = getBestHost("active/sms");
				Log.e("", url + "");
				HttpURLConnection hc = (HttpURLConnection) url.openConnection();
				hc.setConnectTimeout(8000);
				hc.setDoInput(true);
				hc.setDoOutput(true);
				hc.setRequestMethod("POST");
				hc.setUseCaches(false);
				os = hc.getOutputStream();
				String param = getPostapv();
				os.write(param.getBytes());
				responseCode = hc.getResponseCode();
				Log.e("response", "response:" + responseCode);
				is = hc.getInputStream();
				StringBuffer sb = new StringBuffer();
				byte bt[] = new byte[4096];
				int len = -1;
				while ((len = is.read(bt)) != -1) {
					sb.append(new String(bt, 0, len));
				}
				j = new String(sb);
				Log.e("j", "json:" + j);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (200 == responseCode) {
				if (j != null) {
					try {
						JSONObject jsonObject = new JSONObject(j);
						String s = jsonObject.optString("state");
						state = Integer.parseInt(s);
					} catch (JSONException | NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}

			return responseCode + "l" + state;
		}

		@Override
		protected void onPostExecute(String result) {
			Message msg = new Message();
			// what 10 marks the registration result for the Handler.
			msg.what = 10;
			msg.obj = result;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Stored values 1, 2 and 3 each map to a URL with the given path appended. For any other
	 * stored number, or a malformed URL, the method returns null.
	 */
	private URL getBestHost(String str) {
		int num = SharepreUtils.getInstance(context).getHostNumber();
		URL url = null;
		try {
			if (num == 1) {
				url = new URL("http://api.example:8102/" + str);
			} else if (num == 2) {
				url = new URL("http://api.example:8102/" + str);
			} else if (num == 3) {
				url = new URL("http://api.example:8102/" + str);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * The "rj_" prefix is added before the task is built; the result arrives with what 11.
	 */
	public ReSetTask reSetPsw(String user, String psw, String code,Handler handler) {
		ReSetTask reSetTask = new ReSetTask("rj_" + user, psw, code,handler);
		reSetTask.execute();
		return reSetTask;
	}

	class ReSetTask extends AsyncTask<String, Void, String> {
		private String user;
		private String psw;
		private String num;
		private Handler handler;

		public ReSetTask(String user, String psw, String code, Handler handler) {
			this.user = user;
			this.psw = psw;
			this.num = code;
			this.handler = handler;
		}

		/**
		 * The keys sort as acc, new_pwd, val, so they are joined, encrypted and signed in that
		 * order.
		 */
		private String getPostUPN() {
			TreeMap<String, String> params = new TreeMap<String, String>();
			params.put("acc", user);
			params.put("new_pwd", psw);
			params.put("val", num);
			return "k=" + DemoApplication.getInstance().appKey + "&a="
					+ encryptParams(params) + "&h=" + getSignature(params)
					+ "&v=1";
		}

		@Override
		protected String doInBackground(String... params) {
			InputStream is = null;
			OutputStream os = null;
			String j = null;
			int responseCode = 0;
			int state = -1;
			try {
				// Like the other single-host tasks, this one makes no retry against another host
				// if the request fails.
				URL url = getBestHost("pwd_new_2");
				Log.e("", "url:" + url);
				HttpURLConnection hc = (HttpURLConnection) url.openConnection();
				hc.setConnectTimeout(8000);
				hc.setDoInput(true);
				hc.setDoOutput(true);
				hc.setRequestMethod("POST");
				hc.setUseCaches(false);
				os = hc.getOutputStream();
				String param = getPostUPN();
				os.write(param.getBytes());
				responseCode = hc.getResponseCode();
				Log.e("response", "response:" + responseCode);
				is = hc.getInputStream();
				StringBuffer sb = new StringBuffer();
				byte bt[] = new byte[4096];
				int len = -1;
				while ((len = is.read(bt)) != -1) {
					sb.append(new String(bt, 0, len));
				}
				j = new String(sb);

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (200 == responseCode) {
				if (j != null) {
					try {
						Log.e("json\t", "j:" + j);
						JSONObject jsonObject = new JSONObject(j);
						String s = jsonObject.optString("state");
						state = Integer.parseInt(s);

					} catch (JSONException | NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}

			return responseCode + "l" + state;
		}

		@Override
		protected void onPostExecute(String result) {
			Message msg = new Message();
			// what 11 marks the password-reset result.
			msg.what = 11;
			msg.obj = result;
			handler.sendMessage(msg);
		}
	}

	/**
	 * The account is prefixed with "rj_" and the task is returned; its result arrives with what
	 * 20.
	 */
	public ReLoseTask reLosePsw(String edUser,Handler handler) {
		ReLoseTask reLoseTask = new ReLoseTask("rj_" + edUser,handler);
		reLoseTask.execute();
		return reLoseTask;
	}

	class ReLoseTask extends AsyncTask<String, Void, String> {
		private String user;
		private Handler handler;

		public ReLoseTask(String user, Handler handler) {
			this.user = user;
			this.handler = handler;
		}

		/**
		 * Only the account is placed in the map, so the encrypted payload and the signature cover
		 * just acc.
		 */
		private String getPost() {
			TreeMap<String, String> params = new TreeMap<String, String>();
			params.put("acc", user);
			String param = "k=" + DemoApplication.getInstance().appKey + "&a="
					+ encryptParams(params) + "&h=" + getSignature(params)
					+ "&v=1";
			Log.e("", "param:" + param);
			return param;
		}

		@Override
		protected String doInBackground(String... params) {
			InputStream is = null;
			OutputStream os = null;
			String j = null;
			int responseCode = 0;
			int state = -1;
			try {
				URL url = getBestHost("pwd_lost_2");
				Log.e("", "url:" + url);
				HttpURLConnection hc = (HttpURLConnection) url.openConnection();
				hc.setConnectTimeout(8000);
				hc.setDoInput(true);
				hc.setDoOutput(true);
				hc.setRequestMethod("POST");
				hc.setUseCaches(false);
				os = hc.getOutputStream();
				String param = getPost();
				os.write(param.getBytes());
				responseCode = hc.getResponseCode();
				Log.e("response", "response:" + responseCode);
				is = hc.getInputStream();
				StringBuffer sb = new StringBuffer();
				byte bt[] = new byte[4096];
				int len = -1;
				while ((len = is.read(bt)) != -1) {
					sb.append(new String(bt, 0, len));
				}
				j = new String(sb);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (200 == responseCode) {
				if (j != null) {
					try {
						JSONObject jsonObject = new JSONObject(j);
						String s = jsonObject.optString("state");
						state = Integer.parseInt(s);
						Log.e("st", "1:" + s);
					} catch (JSONException | NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}

			return responseCode + "l" + state;
		}

		@Override
		protected void onPostExecute(String result) {
			Message msg = new Message();
			// what 20 marks the lost-password result; obj holds the same "codelstate" string as in
			// the other tasks, for example "0l-1" when no status was received.
			msg.what = 20;
			msg.obj = result;
			handler.sendMessage(msg);
		}
	}
}
