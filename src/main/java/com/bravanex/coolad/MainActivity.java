/*
 * Sample host Activity showing the intended lifecycle: CoolAD.init in onCreate of the first
 * Activity, and CoolAD.release when the back key closes it.
 */
package com.bravanex.coolad;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //初始化，在需要的地方初始化，而不要在所有Activity中进行初始化，
        //可以在欢迎界面或者主界面等第一个打开的Activity中进行初始化，
        //对应的要记得在最终切换或者退出判断的地方调用CoolAD.release()
        //进行资源的释放。
        CoolAD.init(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Release runs before finish so appOpened is cleared and init does its work again on
            // the next launch.
            CoolAD.release(this);
            finish();
            return true;//返回真表示返回键被屏蔽掉
        }
        return super.onKeyDown(keyCode, event);
    }
}
