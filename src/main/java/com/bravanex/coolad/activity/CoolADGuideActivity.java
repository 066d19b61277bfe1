/*
 * Title-less Activity hosting a CoolADGuideView. It closes through the view's finish listener,
 * because the back key is swallowed.
 */
package com.bravanex.coolad.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import com.bravanex.coolad.listener.OnFinishListener;
import com.bravanex.coolad.util.ADUtils;
import com.bravanex.coolad.view.CoolADGuideView;

public class CoolADGuideActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, which is why it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        CoolADGuideView coolADGuideView = new CoolADGuideView(this);
        coolADGuideView.setOnFinishListener(new OnFinishListener() {
            @Override
            public void onFinish() {
                CoolADGuideActivity.this.finish();
            }
        });

        // ADUtils is initialised with this Activity before the view is attached as content.
        ADUtils.init(this);

        setContentView(coolADGuideView);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) { //监控/拦截/屏蔽返回键
            //返回真表示返回键被屏蔽掉
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
