/*
 * Activity that appears over the lock screen, turns the screen on and dismisses the keyguard. The
 * "TYPE" extra picks the action. A missing extra or "WAKEUP_OFF" reschedules alarms and finishes
 * at once without drawing anything. Any other value shows the catchloclibs_main layout and
 * finishes after 3000 ms.
 */
package com.vellario.android.catchloc.libs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

public class WakeUpActivity extends Activity {
	
    @SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		AppUtils.init();
		
		// 잠금 상태면 테마 변경
        KeyguardManager myKM = (KeyguardManager) super.getSystemService(Activity.KEYGUARD_SERVICE);
        // The black theme is set only while the keyguard restricts input, and before any content
        // view exists.
        if (myKM.inKeyguardRestrictedInputMode()) {
        	super.setTheme(android.R.style.Theme_Black);
        }
        
		// AsyncTask 클래스를 미리 로드한다.
		try {
			// Loads and initializes AsyncTask on the thread running onCreate.
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
        
		// 윈도우 상단의 타이틀 제거
        Window win = super.getWindow();
		// requestFeature must come before setContentView, which is why all window setup precedes
		// the layout in the else branch.
		win.requestFeature(Window.FEATURE_NO_TITLE);

		// 잠금화면 위에 나타나도록
		win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		// Activity가 시작하며 설정된 명령을 확인한다.
		Intent intent = super.getIntent();
        String cmd = intent.getStringExtra("TYPE");
		
        // 타입이 전달되지 않은 경우에는 기본적으로 끄기로 한다.
		if (cmd == null) cmd = "WAKEUP_OFF";

		// 명령 타입별 실행 부분
		if (cmd.equals("WAKEUP_OFF")) {
			AppUtils.restartAlarm(WakeUpActivity.this);
			WakeUpActivity.this.finish();
		}
		else {
			// 화면을 보여준 뒤 3초 후 종료
			setContentView(AppUtils.getResourceId(WakeUpActivity.this, "layout", "catchloclibs_main"));

			Handler mHandler = new Handler();
			// The delayed finish runs on this thread's looper 3000 ms later, closing the activity
			// even with no user action.
			mHandler.postDelayed(new Runnable() {
				public void run() {
					WakeUpActivity.this.finish();
				}
			}, 3000);
		}
    }
}
