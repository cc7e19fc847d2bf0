/*
 * Hosts the Cocos2d-x game as a landscape activity and exposes static methods that Lua calls
 * through Cocos2dxLuaJavaBridge to reach Android services and EyouSDK. onCreate stores the
 * instance in mainActivity, and most bridge methods dereference it, so they need onCreate to have
 * run first. Most SDK calls are posted to the UI thread. Results go back to Lua by calling a
 * stored Lua function handle once, releasing it and resetting its static field to 0, on the GL
 * thread for login and role. Local notifications are scheduled as ZENTELIN_CLOCK broadcast alarms
 * keyed by an integer id, which AppBroadcastReceiver turns into notifications.
 */
package cn.zentelin.lua;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

import com.zalbezo.gp.EyouSDK;
import com.zalbezo.gp.listener.OnActiveListener;
import com.zalbezo.gp.listener.OnLoginListener;
import com.zalbezo.gp.model.PayParam;
import com.zalbezo.gp.ui.SplashView;
import com.zalbezo.gp.utils.LogUtil;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;

/**
 * 应用入口
 * 
 */
public class AppActivity extends Cocos2dxActivity {
	public static final String LOG_TAG = "eyou";
	// 本Activity在java中的引用。
	public static AppActivity mainActivity = null;
	private Handler handler;
	/**
	 * Lua function handle waiting for the login result; 0 means no call is pending. It is set on
	 * the UI thread in login and cleared after one call on the GL thread.
	 */
	public static int luaFuncCallback = 0;
	/**
	 * Handle registered by destroy() and called with an empty string when the activity is
	 * destroyed; 0 means none is registered.
	 */
	public static int luaDestroyFuncCallback = 0;
	/**
	 * Handle waiting for the role activation result from role(); it is reset to 0 once it has been
	 * called.
	 */
	public static int luaRoleFuncCallback = 0;
	/**
	 * Last known battery level as a percentage, or -1 until a battery broadcast with a valid level
	 * and scale has been seen.
	 */
	public static int batteryPercent = -1;
	/**
	 * JSON text of the latest role activation result, built in role() and passed to Lua.
	 */
	public static String roleData = "";
	/**
	 * JSON text of the latest successful login, for example {"userid":"abc"}.
	 */
	public static String loginData = "";
	/**
	 * Created on the first getBattery call; a non-null value marks battery monitoring as already
	 * started.
	 */
	private static BroadcastReceiver batteryLevelRcvr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(LOG_TAG, toString() + "::onCreate");
		super.onCreate(savedInstanceState);
		
		// If the launcher starts this activity while a task already exists, the extra instance
		// finishes and returns before any setup. That way mainActivity keeps pointing at the
		// running instance and the SDKs are not initialized a second time.
		if (!isTaskRoot()) {
		    Intent mainIntent = getIntent();
		    String action = mainIntent.getAction();
		    if (mainIntent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {  
		        finish();
		        return;
		    }  
		}
		//设置横屏显示
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		/*
		 * ######  此处设置安装包名+渠道号
		 */
		CrashReport.setAppChannel(getApplicationContext(),"EyouJP");
		/*
		 * ###### 初始化崩溃收集 此处一定写appid 和AppKey
		 */
		CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
		/**
		 * 设置场景值
		 */
		 CrashReport.setUserSceneTag(getApplicationContext(), 26896); //上报后的Crash会显示该标签
		//获取Activity
		mainActivity = this;
		// The splash view and SDK initialization both receive this activity, and they come after
		// mainActivity is set, which the static bridge methods rely on.
		SplashView.show(this);
		EyouSDK.sdkInitialize(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Log.d(LOG_TAG, toString() + "::onWindowFocusChanged");
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Log.d(LOG_TAG, toString() + "::onKeyUp");
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onStart() {
		Log.d(LOG_TAG, toString() + "::onStart");
		super.onStart();
	}

	@Override
	protected void onRestart() {
		Log.d(LOG_TAG, toString() + "::onRestart");
		super.onRestart();
	}

	@Override
	protected void onPause() {
		Log.d(LOG_TAG, toString() + "::onPause");
		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.d(LOG_TAG, toString() + "::onResume");
		super.onResume();
	}

	@Override
	protected void onStop() {
		Log.d(LOG_TAG, toString() + "::onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.d(LOG_TAG, toString() + "::onDestroy");
		// The Lua handle is called on the UI thread. The inner check repeats the test because the
		// field may be cleared between posting and running. After the call the handle is released
		// and zeroed, so it fires only once.
		if (luaDestroyFuncCallback != 0) {
			mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (luaDestroyFuncCallback != 0){
						Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaDestroyFuncCallback, "");
						Cocos2dxLuaJavaBridge.releaseLuaFunction(luaDestroyFuncCallback);
						luaDestroyFuncCallback = 0;
					}
				}
			});
		}
		EyouSDK.getInstance().onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(LOG_TAG, toString() + "::onActivityResult");
		// Every activity result is forwarded to the SDK before the superclass sees it.
		EyouSDK.getInstance().onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
		protected void onNewIntent(Intent intent) {
		Log.d(LOG_TAG, toString() + "::onNewIntent");
		super.onNewIntent(intent);
	}
	
	//监听系统电池变更
		@SuppressLint("InlinedApi")
		private static void startMonitorBatteryState() {
			// Computes a percentage from the battery broadcast, for example level 45 with scale 50
			// gives 45*100/50 = 90. A broadcast that lacks either extra (-1 is returned) or has
			// scale 0 leaves the old value as it was, which also avoids dividing by zero.
			batteryLevelRcvr = new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) {
					int rawlevel = intent.getIntExtra("level", -1);
					int scale = intent.getIntExtra("scale", -1);
					if(rawlevel >= 0 && scale > 0)	batteryPercent = (rawlevel * 100) / scale;
				}
			};
			// Registers on the application context rather than on this activity. registerReceiver
			// returns the current sticky ACTION_BATTERY_CHANGED intent, and that intent is passed
			// straight to onReceive so batteryPercent is filled before the first reply.
			Intent battery = Cocos2dxActivity.getContext().getApplicationContext().registerReceiver(batteryLevelRcvr, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			if (battery != null)	batteryLevelRcvr.onReceive(Cocos2dxActivity.getContext(), battery);
		}
		
		/**
		 * Replies to Lua synchronously on the calling thread. The first call starts monitoring,
		 * and the reply is "-1" if no valid reading exists yet.
		 */
		public static void getBattery(final int luaFunc) {
			if (batteryLevelRcvr == null)	startMonitorBatteryState();
			Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFunc, String.valueOf(batteryPercent));
		}
		
		//设置剪切板内容
		public static void setClipboardContent(final String content){
			// Writes the clipboard on the UI thread after trimming leading and trailing whitespace
			// from the content.
			Runnable runnable = new Runnable() {
				@SuppressLint("NewApi")
				@Override
				public void run() {
					ClipboardManager mClipboardManager = (ClipboardManager) Cocos2dxActivity.getContext().getSystemService(
							Context.CLIPBOARD_SERVICE);
					mClipboardManager.setText(content.trim());
				}
			};			
			mainActivity.runOnUiThread(runnable);
		}
		
		//推送
		public static void setAlias(final String alias){
			Log.d("JPush", "setAlias -> alias = " + alias);				
		}
				
		/**
		 * Parses JSON with id, title, content and timeout in seconds, then schedules a one-shot
		 * RTC alarm that broadcasts ZENTELIN_CLOCK with id, title, content and packageName as
		 * extras. For example, a timeout of 3600 fires about an hour from now. Any parse or
		 * service failure is logged and nothing is scheduled.
		 */
		public static void addLocalNotification(final String jsonStr){			
			try {
				JSONObject data = new JSONObject(jsonStr);
				Log.d("JPush", "addLocalNotification -> \nid = " + data.getLong("id")
						+ "\ntitle = " + data.getString("title") + "\ncontent = " + data.getString("content") + "\ntimeout = " + data.getString("timeout"));
				AlarmManager localAlarmManager = (AlarmManager) mainActivity
						.getSystemService(ALARM_SERVICE);
				Intent localIntent = new Intent("ZENTELIN_CLOCK");
				Bundle localBundle=new Bundle();
				localBundle.putInt("id", data.getInt("id"));
				localBundle.putString("packageName", mainActivity.getPackageName());
				localBundle.putString("title", data.getString("title"));
				localBundle.putString("content", data.getString("content"));
				localIntent.putExtras(localBundle);
				
				// The id serves as the PendingIntent request code. FLAG_CANCEL_CURRENT cancels any
				// earlier pending intent for the same id before creating the new one, so the
				// newest extras are used.
				PendingIntent localPendingIntent=PendingIntent.getBroadcast(mainActivity,
						data.getInt("id"), localIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				// RTC uses wall-clock time. Writing 1000L makes the seconds-to-milliseconds
				// product a long, so large timeouts do not overflow int.
				localAlarmManager.set(AlarmManager.RTC, System.currentTimeMillis()
							+ 1000L *  data.getLong("timeout"), localPendingIntent); 
			} catch (Exception e) {
				Log.d("NotificationManager", "NotificationManager Error:"+e.getMessage());
			}
		}
				
		/**
		 * Cancels both a shown notification and a scheduled alarm for the numeric id. A
		 * non-numeric id makes parseInt throw; the error is logged and both are left in place.
		 */
		public static void removeLocalNotification(final String id){
			Log.d("removeLocalNotification", "removeLocalNotification -> id = " + id);
			try {
				NotificationManager mNotifyMgr = (NotificationManager) mainActivity
						.getSystemService(NOTIFICATION_SERVICE);
				mNotifyMgr.cancel(Integer.parseInt(id));
				
				
				// Rebuilds a PendingIntent with the same action and request code as
				// addLocalNotification. Extras are ignored when pending intents are matched, so
				// this one matches the scheduled alarm and cancel removes it.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(mainActivity, Integer.parseInt(id), new Intent("ZENTELIN_CLOCK"), PendingIntent.FLAG_UPDATE_CURRENT);
				AlarmManager localAlarmManager = (AlarmManager) mainActivity
						.getSystemService(ALARM_SERVICE);
				try {
					localAlarmManager.cancel(pendingIntent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				Log.e("eyou", "取消通知失败", e);
			}	
		}
		
		/**
		 * Removes every notification the app is showing but cancels no alarms, so notifications
		 * already scheduled will still be posted later.
		 */
		public static void clearLocalNotifications(){
			try {
				NotificationManager mNotifyMgr = (NotificationManager) mainActivity
						.getSystemService(NOTIFICATION_SERVICE);
				mNotifyMgr.cancelAll();
				
			} catch (Exception e) {
				Log.e("eyou", "取消通知失败", e);
			}
		}
		
		/**
		 * Only stores the handle; onDestroy calls it later.
		 */
		public static void destroy(final int luaFunc) {
			luaDestroyFuncCallback = luaFunc;
		}
		
		//SDK

		public static void login(final int luaFunc) {
			mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					luaFuncCallback = luaFunc;
					try {
						EyouSDK.getInstance().login(mainActivity, new OnLoginListener() {

							public void onLoginSuccessful(String sdkUid) {
								// call login interface  Success
								//sdkUid 返回当前登入用户标示
								LogUtil.d("sdkUid======" + sdkUid);
								Map<String, String> mapTwo = new HashMap<String, String>();
								mapTwo.put("userid", sdkUid);
								JSONObject json = new JSONObject(mapTwo);
								loginData = json.toString();
								// The Lua call is made on the GL thread, where the Cocos2d-x Lua
								// state runs; the handle is then released and zeroed.
								mainActivity.runOnGLThread(new Runnable() {
									@Override
									public void run() {
										if (luaFuncCallback != 0 && loginData != "") {
											Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFuncCallback, loginData.toString());
											Cocos2dxLuaJavaBridge.releaseLuaFunction(luaFuncCallback);
											luaFuncCallback = 0;
										}
									}
								});
							}
							
							@Override
							public void onLoginFailed(String reason) {
								// call login interface Failed; 
								//登入失败
								mainActivity.runOnGLThread(new Runnable() {
									@Override
									public void run() {
										if (luaFuncCallback != 0) {
											Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFuncCallback, "");
											Cocos2dxLuaJavaBridge.releaseLuaFunction(luaFuncCallback);
											luaFuncCallback = 0;
										}
									}
								});
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}

		/**
		 * Only clears the SDK auto-login status; nothing is sent back to Lua.
		 */
		public static void logout() {
			EyouSDK.getInstance().setAutoLoginStauts(mainActivity, false);
		}

		public static void exit() {
		}

		/**
		 * Expects JSON with the capitalized keys Serverid, Roleid and Sdkuid, unlike the
		 * camel-case keys of doPay. It activates the role with the SDK; on success Lua receives a
		 * JSON object with the booleans isFBshow, isMorePayShow, isFbEffectShow and isEvalShow. A
		 * missing key throws, is logged, and Lua is not called.
		 */
		public static void role(final int luaFunc, final String jsonStr) {
			mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					luaRoleFuncCallback = luaFunc;
					try {
						JSONObject data = new JSONObject(jsonStr);
						EyouSDK.getInstance().initEyouServiceInfo(mainActivity, data.getString("Serverid"), data.getString("Roleid"), data.getString("Sdkuid"), new OnActiveListener() {
							@Override
							public void onSuccess(boolean isFbShow, boolean isMorePayShow, boolean isFbEffectShow, boolean isEvalShow) {
								// call Active Success;
								//isFBshow 返回是否显示关注FB按钮 （true false）；
								//FbEffectShow 返回是否需要内购完成UI切换成关注返礼品按钮（true false）；
								//isMorePayShow 返回是否显示更多储值入口；
							
								LogUtil.d("isFBshow :" + isFbShow + "＋ isMorePayShow :"
										+ isMorePayShow + " isFbEffectShow :" + isFbEffectShow + " isEvalShow :" + isEvalShow);
								
								Map<String, Boolean> mapTwo = new HashMap<String, Boolean>();
								mapTwo.put("isFBshow", isFbShow);
								mapTwo.put("isMorePayShow", isMorePayShow);
								mapTwo.put("isFbEffectShow", isFbEffectShow);
								mapTwo.put("isEvalShow", isEvalShow);
								JSONObject json = new JSONObject(mapTwo);
								roleData = json.toString();
								mainActivity.runOnGLThread(new Runnable() {
									@Override
									public void run() {
										if (luaRoleFuncCallback != 0 && roleData != "") {
											Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaRoleFuncCallback, roleData);
											Cocos2dxLuaJavaBridge.releaseLuaFunction(luaRoleFuncCallback);
											luaRoleFuncCallback = 0;
										}
									}
								});
							
							}
						});
					} catch(Exception e){
						Log.e("role", e.getMessage());
					}
				}
			});
		}

		/**
		 * Builds the SDK payment request from the JSON keys serverId, roleid, sdkuid, product,
		 * amount, googleSku and cpOrderId; ctext is set to an empty string here. No result is sent
		 * back to Lua from this method, and a missing key aborts the payment with only a log
		 * entry.
		 */
		public static void doPay(final String jsonStr) {
			mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						JSONObject data = new JSONObject(jsonStr);
						/*
						 * serverId 服务器Id
						 * roleid 角色ID
						 * sdkuid 登录时服务器返回的userid
						 * product 商品名称
						 * amount 商品价格（元）
						 * googleSku google后台 SKU ID
						 * cpOrderId cp自己生成的订单号（必传）
						 * Ctext cp扩展字段 如不需要传空字符串""
						 */
						PayParam payParam = new PayParam();
						payParam.serverId = data.getString("serverId");
						payParam.roleid = data.getString("roleid");
						payParam.sdkuid = data.getString("sdkuid");
						payParam.product = data.getString("product");
						payParam.amount = data.getString("amount");
						payParam.googleSku = data.getString("googleSku");
						payParam.cpOrderId = data.getString("cpOrderId");
						payParam.ctext = "";
						EyouSDK.getInstance().eyouPay(mainActivity, payParam);
					} catch(Exception e){
						Log.e("doPay", e.getMessage());
					}
				}
			});
		}

		public static void queryPrice(final String jsonStr) {
			
		}

		public static void share(final String jsonStr, final int luaFunc) {
		}

		/**
		 * Passes serverId, roleid and sdkuid from the JSON to the SDK's morePay with an empty
		 * extension string.
		 */
		public static void morepay(final String jsonStr) {
			mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						JSONObject data = new JSONObject(jsonStr);
						EyouSDK.getInstance().morePay(mainActivity, data.getString("serverId"), data.getString("roleid"), data.getString("sdkuid"),"");
					} catch(Exception e){
						Log.e("morepay", e.getMessage());
					}
				}
			});
		}

		/**
		 * Uses the same keys as morepay, but the last argument is the literal text "Ctext" rather
		 * than an empty string.
		 */
		public static void fb(final String jsonStr) {
			mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						JSONObject data = new JSONObject(jsonStr);
						EyouSDK.getInstance().startForGift(mainActivity, data.getString("serverId"), data.getString("roleid"), data.getString("sdkuid"),"Ctext");
					} catch(Exception e){
						Log.e("fb", e.getMessage());
					}
				}
			});
	    }
		
		/**
		 * The JSON argument is ignored; only this app's package name is passed to the SDK's
		 * goGooglePlay.
		 */
		public static void eva(final String jsonStr){
			mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						EyouSDK.getInstance().goGooglePlay(mainActivity, mainActivity.getPackageName());
					} catch(Exception e){
						Log.e("eva", e.getMessage());
					}
				}
			});
		}
		
		/**
		 * Runs synchronously on the caller's thread and replies "1" if the SDK reports the TWD
		 * currency, otherwise "0".
		 */
		public static void getLocalCurrency(final int luaFunc){
			boolean	ret = EyouSDK.getInstance().isTWDCurrency(getContext());
			Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFunc, ret ?"1":"0");
		}
		
		/**
		 * Forwards to the SDK directly on the calling thread, without posting to the UI thread.
		 */
		public static void openCustomerService(String Serverid, String Roleid, String Sdkuid){
			EyouSDK.getInstance().openCustomerService(Serverid, Roleid, Sdkuid);
		}
}
