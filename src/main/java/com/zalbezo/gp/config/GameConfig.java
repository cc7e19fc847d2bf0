/*
 * Holds the SDK's shared configuration in a lazily created singleton. Its init() reads the game
 * URL, ids, secrets, currency and Twitter keys from string resources looked up by name. It also
 * sets the relative endpoint paths that callers append to gameUrl, and registers Twitter with
 * Fabric. Every path field stays null until init() runs. fetchGoogleKey can later replace gmKey
 * with a key from the server, falling back to a value cached in shared preferences or to the
 * resource default.
 */
package com.zalbezo.gp.config;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import com.zalbezo.gp.utils.HttpCallback;
import com.zalbezo.gp.utils.HttpUtil;
import com.zalbezo.gp.utils.LogUtil;
import com.zalbezo.gp.utils.MResource;
import com.zalbezo.gp.utils.SpUtil;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;

import io.fabric.sdk.android.Fabric;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class GameConfig {

	/**
	 * Marked volatile so the double-checked locking in getInstance publishes a fully constructed
	 * object to other threads.
	 */
	private static volatile GameConfig instance = null;
	public String gameUrl;
	public String currency;
	public String gameId;
	public String clientSecret;
	public String gmKey;
	public String twitterKey;
	public String twitterSecret;
	public String authorizePath;
	public String registerPath;
	public String paycallbackPath;
	public String pushHdInfoPath;
	public String checkFacebookPath;
	public String checkGooglePayPath;
	public String storeFacebookPath;
	public String facebookLikePath;
	public String facebookSharePath;
	public String facebookInvitePath;
	public String paymentFixPath;
	public String googleVerifyPath;
	public String localCurrencyPath;
	public String twitterLoginPath;
	public String googleLoginPath;
	public String googleKeyPath;
	public String upgradePath;
	public String activeInfoPath;
	public String payBlPath;
	public String userPayDataPath;
	public String phoneCodePath;
	public String bindPhonePath;
	public String editPwdPath;
	public String checkBindPhonePath;
	public String coverPath;
	public String signInDevicePath;
	public String googlePaymentCallbackPath;
	public String getPwdPath;
	public String bindUserPath;
	private Context context;
	/**
	 * Set to three fixed base addresses by init(), in index order 0 to 2. setUrls can replace the
	 * list.
	 */
	public ArrayList<String> urls;

	public void setUrls(ArrayList<String> urls) {
		this.urls = urls;
	}
	public ArrayList<String> getUrls() {
		return this.urls;
	}

	public void setGameUrl(String gameUrl) {
		this.gameUrl = gameUrl;
	}

	public String getGameUrl() {
		return gameUrl;
	}

	public GameConfig(Context context) {
		this.context = context;
	}

	public String defaultSdkUrl = "https://sdkapi.sdk-alpha.example/stapiurl.php?area=jp";

	/**
	 * Only the first caller's context is kept. Later calls return the same instance and ignore
	 * their argument. The lock is taken on ZalbeZoApi.class, not on GameConfig.
	 */
	public static GameConfig getInstance(Context context) {
		if (instance == null) {
			synchronized (ZalbeZoApi.class) {
				if (instance == null) {
					instance = new GameConfig(context);
				}
			}
		}
		return instance;
	}

	public void init() {
		// Each call to init() rebuilds this list from scratch, so repeated calls don't pile up
		// duplicate entries.
		urls = new ArrayList<>();
		urls.add(0,"https://apijp.sdk-main.example/");
		urls.add(1,"https://sdkapijp.sdk-alpha.example/");
		urls.add(2,"https://sdkapijp.sdk-beta.example/");

		// Swaps the stored context for the application context before resources are read and
		// Fabric is set up, dropping the reference to the context first passed in.
		context = context.getApplicationContext();
		logKeyHashes(context);
		// Every value is fetched through a resource name resolved at runtime, so the host app must
		// define each of these string names.
		gameUrl=context.getResources().getString(
				MResource.getIdByName(context, "string",
						"zalbezo_url"));
		gameId=context.getResources().getString(
				MResource.getIdByName(context, "string",
						"zalbezo_id"));
		clientSecret=context.getResources().getString(
				MResource.getIdByName(context, "string",
						"zalbezo_client_secret"));
		gmKey=context.getResources().getString(
				MResource.getIdByName(context, "string",
						"zalbezo_gm_key"));
		String curStr=context.getResources().getString(
				MResource.getIdByName(context, "string",
						"currency_code"));
		
		// An empty currency_code resource falls back to "USD".
		currency=curStr.isEmpty()?"USD":curStr;

		twitterKey=context.getResources().getString(
				MResource.getIdByName(context, "string",
						"zalbezo_twkey"));
		twitterSecret=context.getResources().getString(
				MResource.getIdByName(context, "string",
						"zalbezo_twsecret"));
		// -----------接口请求位置-------------------------
		authorizePath = "authorize.php"; // 授权
		registerPath = "reg.php"; // 注册
		paycallbackPath = "android_paycallback.php"; // 支付订单接口
		pushHdInfoPath = "pushHdInfo.php";
		checkFacebookPath = "checkfacebook.php"; // 第一次facebook登陆检测是否绑定的接口。
		storeFacebookPath = "storefacebook.php"; // facebook关联接口
		facebookLikePath = "fblike.php"; // facebook点赞
		facebookSharePath = "fbshare.php"; // facebook分享
		facebookInvitePath = "fbinvite.php"; // facebook游戏内邀请
		paymentFixPath = "android_paymentfix.php"; // 补单接口
		googleVerifyPath = "googleverification.php"; // 谷歌订阅查询接口
		checkGooglePayPath = "checkgooglepay.php";
		localCurrencyPath = "getlocalcurrency.php"; // 获取实时汇率
		getPwdPath = "getmypwd.php";
		bindUserPath = "binduser.php";
		twitterLoginPath = "twitterlogin.php"; // 推特登录
		googleLoginPath = "googlelogin.php"; // google登录
		googleKeyPath = "googlekey.php"; // 获取googlekey
		upgradePath = "upgrade.php"; // 获取更新状态
		activeInfoPath = "activeinfo.php"; // 官网活动
		payBlPath = "paybl"; // 黑名单接口支付鉴权
		userPayDataPath = "getuserpaydata.php"; // 用户累计充值信息
		checkBindPhonePath = "checkbindphone.php";// 检测手机号已绑定接口
		editPwdPath = "editpwd.php";
		phoneCodePath = "getPhonecode.php";// 获取手机验证码
		bindPhonePath = "bindphone.php";// 绑定手机接口
		coverPath = "cover.php";// 游戏封面接口
		googlePaymentCallbackPath = "v2/payment/google_callback.php";// google_subs支付回调接口
		signInDevicePath = "v2/slg/sign_in_device.php";
		// ------------------------------------------------------------------------------------------------------

		TwitterAuthConfig authConfig = new TwitterAuthConfig(twitterKey,
				twitterSecret);
		// Must stay after twitterKey and twitterSecret are read, because the auth config is built
		// from them.
		Fabric.with(context, new Twitter(authConfig));

	}

	/**
	 * Posts gameid, os "1" and the app's package name as buildid to googleKeyPath. It then sets
	 * gmKey asynchronously from the reply.
	 */
	public void fetchGoogleKey(final Context context, String gameid) {
		HashMap<String, String> map = new HashMap<>();
		map.put("gameid", gameid);
		map.put("os", "1");
		map.put("buildid", context.getPackageName());
		HttpUtil.post(getGameUrl() + googleKeyPath, map,
				new HttpCallback() {
					@Override
					public void onResponse(String response, int id) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							String status = jsonObject.optString("Status");
							// With Status "1" and a non-empty key, the key is cached under "key"
							// and used. With Status "1" and an empty key, the cached value is
							// used, or the resource default if none is cached. Any other status
							// uses the resource default and ignores the cache.
							if ("1".equals(status)) {
								String googlekey = jsonObject
										.optString("googlekey");
								if (!googlekey.isEmpty()) SpUtil.put(context, "key", googlekey);
								gmKey = googlekey.isEmpty() ? (String) SpUtil.get(
										context, "key",
										context.getResources().getString(

												MResource.getIdByName(context,
														"string",
														 "zalbezo_gm_key")))
										: googlekey;
							} else {
								gmKey = context.getResources().getString(

										MResource.getIdByName(context,
												"string",
												"zalbezo_gm_key"));
							}
						} catch (JSONException e) {
							// A malformed reply leaves gmKey at whatever value it had before.
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Call call, Exception e, int id) {
						LogUtil.d("getGoogleKey error" + e);
						// On a network failure, the last cached key is preferred over the resource
						// default.
						gmKey = (String) SpUtil.get(
								context, "key",
								context.getResources().getString(

										MResource.getIdByName(context,
												"string",
												"zalbezo_gm_key")));
					}
				});

	}


	/**
	 * 输出秘钥
	 *
	 * @param context
	 */
	public void logKeyHashes(Context context) {
		// Takes a SHA digest of each signing certificate, Base64-encodes it and logs it. A missing
		// package or digest algorithm is caught and ignored, so this step never stops init().
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getApplicationContext().getPackageName(),
					PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				LogUtil.d("KeyHash:"
						+ Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		} catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
		}
	}

}
