/*
 * Runs the online login check in the background. It first clears the stored member code, then
 * builds a JSON-RPC 2.0 request for the at_point_of_sale method from core settings, the device id
 * and the stored login and password. The request is sent as a single form field named jsonrpc. On
 * success it stores the member code found at result.value.member. Any failure, including a reply
 * that carries an error object, is emitted as a warning and leaves the member cleared; mSuccess
 * and the owner's mDidAuthenticate record the outcome for later readers.
 */
package com.evdarix.plugin.authexpress;

import android.net.http.AndroidHttpClient;

import com.evdarix.api.task.AsyncTaskWithCallback;
import com.evdarix.api.util.device.DeviceUtil;
import com.evdarix.api.util.string.StringUtil;
import com.evdarix.plugin.stand.model.ModelManager;
import net.arnx.jsonic.JSON;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class AuthenticateTask extends AsyncTaskWithCallback<Object, Object, Boolean> {
	/**
	 * A static counter shared by all tasks: the first request in the process gets id 0, the next
	 * 1, and so on.
	 */
	private static int sQueryId = 0;

	protected AuthPlugin mOwner;

	private boolean mSuccess;

	public AuthenticateTask(AuthPlugin owner, Runnable callback) {
		super(callback);
		mOwner = owner;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected Boolean doInBackground(Object... params) {
		mSuccess = false;
		// Reset before sending, so a failed attempt leaves the owner unauthenticated even if an
		// earlier attempt succeeded.
		mOwner.mDidAuthenticate = false;
		mOwner.setMember(null);

		// Configures HTTP POST.
		HttpPost httpPost = new HttpPost(ModelManager.AUTHENTICATE_API_URL);
		HashMap<String, Object> jsonrpc = new HashMap<String, Object>();
		jsonrpc.put("jsonrpc", "2.0");
		jsonrpc.put("method", "at_point_of_sale");
		// The final shape is {jsonrpc, method, id, params: {business, basic_auth, params:
		// {point_of_sale, device_id, format, proxy_param: {user_name, password}}}}.
		jsonrpc.put("id", sQueryId++);

		HashMap<String, Object> rpcParams = new HashMap<String, Object>();
		rpcParams.put("business", mOwner.getCore().getString("point_of_sale"));
		rpcParams.put("basic_auth", mOwner.getCore().getString("basic_auth"));

		HashMap<String, Object> nested = new HashMap<String, Object>();

		nested.put("point_of_sale", mOwner.getCore().getString("point_of_sale"));
		nested.put("device_id", DeviceUtil.getId(mOwner.getContext()));
		nested.put("format", "android-tablet");

		// Prepares query.
		Map<String, String> infos = mOwner.getAccountInfos();

		if (infos == null) {
			return false;
		}

		HashMap<String, String> proxyParam = new HashMap<String, String>();
		proxyParam.put("user_name", infos.get("login"));
		proxyParam.put("password", infos.get("password"));
		nested.put("proxy_param", proxyParam);

		rpcParams.put("params", nested);
		jsonrpc.put("params", rpcParams);

		// Encodes the query.
		String jsonrpcString = JSON.encode(jsonrpc);

		// Configures the form.
		List<NameValuePair> form = new ArrayList<NameValuePair>(2);
		form.add(new BasicNameValuePair("jsonrpc", jsonrpcString));

		// Sends the form.
		try {
			// If encoding fails, the error is emitted and execution continues, so the POST is sent
			// with no body.
			httpPost.setEntity(new UrlEncodedFormEntity(form));

		} catch (UnsupportedEncodingException error) {
			mOwner.emit("error", error);
		}

		mOwner.emit("info", "authenticate");

		AndroidHttpClient client = null;

		try {
			String userAgent = DeviceUtil.getUserAgent(mOwner.getContext());
			client = AndroidHttpClient.newInstance(userAgent, mOwner.getContext());
			HttpResponse response = client.execute(httpPost);
			// The whole reply body is read into a string and also emitted as info.
			String content = StringUtil.convertStreamToString(response.getEntity().getContent());
			mOwner.emit("info", content);
			Map<String, Object> result = (Map<String, Object>) JSON.decode(content);
			// A reply carrying an "error" object is turned into an exception so that it takes the
			// same warning path as network failures.
			if (result.containsKey("error")) {
				throw new Exception("remote error when authenticating: " + ((Map<String, Object>) result.get("error")).get("code") + " " + ((Map<String, Object>) result.get("error")).get("message"));
			}

			// Each cast follows result.value.member; a missing or wrongly typed level throws, is
			// caught below, and leaves the member null.
			mOwner.setMember((String) ((Map<String, Object>) ((Map<String, Object>) result.get("result")).get("value")).get("member"));
			mOwner.mDidAuthenticate = true;
			mSuccess = true;
			client.close();
			return true;

		} catch (Throwable error) {
			// Catches Throwable, so any failure ends with a warning event and the task returns
			// false.
			mOwner.emit("warning", error);

			try {
				client.close();

			} catch (Throwable ignore) {}
		}

		return false;
	}

	public boolean isSuccessful() {
		return mSuccess;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Runs after doInBackground and emits the outcome as a debug event before handing the
		// result to the base class, which holds the callback given to the constructor.
		mOwner.emit("debug", "authenticated: " + (mSuccess ? "yes" : "no"));
		super.onPostExecute(result);
	}
}
