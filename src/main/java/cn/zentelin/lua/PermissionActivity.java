/*
 * Shows the SDK permission dialog when the activity is created. Only on success does it start
 * AppActivity and finish itself; onFail does nothing, so the activity stays open.
 */
package cn.zentelin.lua;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalbezo.gp.listener.OnPermissionListener;
import com.zalbezo.gp.permission.EyouPermission;

public class PermissionActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		//调用手机权限检测
				super.onCreate(savedInstanceState);
				EyouPermission.init()
				     .showPermissionDialog(PermissionActivity.this, new OnPermissionListener() {
				    	 @Override
				         public void onSuccess() {
				             // 启动游戏
				    		 Intent	intent = new Intent(PermissionActivity.this, AppActivity.class);
							 startActivity(intent);
							 finish();
				         }
				         @Override
				         public void onFail() {
				        	 
				         }
				     });
				
				 }



	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

}
