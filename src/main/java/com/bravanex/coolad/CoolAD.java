/*
 * Static entry point of the ad library. init prepares ADUtils and logs an app open. On a
 * background task it then fetches an advertisement and its image, and launches CoolADGuideActivity
 * when an ad was found and guard ads are enabled. release, and the exit dialog's negative button,
 * undo init by clearing the opened flag and releasing LogUtils and ADUtils. So init must come
 * before them, and a later init does its work again only after a release. The only state shared
 * between calls is the appOpened flag.
 */
package com.bravanex.coolad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import com.bravanex.coolad.activity.CoolADGuideActivity;
import com.bravanex.coolad.bean.Advertisement;
import com.bravanex.coolad.listener.OnFinishListener;
import com.bravanex.coolad.util.ADUtils;
import com.bravanex.coolad.util.LogUtils;
import com.bravanex.coolad.view.CoolADExitView;

public final class CoolAD {


    /**
     * 程序是否打开
     */
    private static volatile boolean appOpened = false;


    public static void init(final Activity context){
        // A second call before release does nothing, so no second fetch or guide screen is
        // started.
        if(!appOpened){
            appOpened = true;
            //初始化ADUtils
            ADUtils.init(context);
            //记录App打开
            LogUtils.appOpen();
            // Fetching the ad and setting its image file run off the main thread; the result
            // reaches onPostExecute on the main thread, where the Activity can be started.
            new AsyncTask<Boolean, Boolean, Advertisement>(){
                @Override
                protected Advertisement doInBackground(Boolean... params) {
                    //在准备时尝试获得广告信息
                    Advertisement ad = ADUtils.getAdvertisement(context);
                    //初始化广告图片
                    ADUtils.setImgFile(ad);
                    return ad;
                }
                @Override
                protected void onPostExecute(Advertisement ad) {
                    //如果获得了广告信息——即应该显示广告
                    //并且用户选择了显示守护广告
                    boolean show = (ad != null) && (ADUtils.isShowGuardAD());
                    // Both a non-null ad and ADUtils.isShowGuardAD() must hold; otherwise init
                    // ends without showing anything.
                    if(show){
                        //run guide activity
                        Intent intent = new Intent(context, CoolADGuideActivity.class);
                        context.startActivity(intent);
                    }
                }
            }.execute(true);
        }
    }
    /**
     * 释放资源，会设appOpened为false
     * @param context 上下文
     */
    public static void release(Context context){
        appOpened = false;
        LogUtils.release();
        ADUtils.release(context);
    }
    /**
     * 显示退出广告
     * 用户点击"退出"按钮会调用release方法并回调退出监听器，点击"继续"会再次进入游戏
     * @param context 上下文
     * @param onFinishListener 退出事件监听器
     */
    public static void showExitAD(final Context context, final OnFinishListener onFinishListener){
        // Supplies the default button texts; the next overload then passes release=true.
        showExitAD(context, "退出", "继续", onFinishListener);
    }
    /**
     * 显示退出广告
     * 用户点击"退出"按钮会调用release方法并回调退出监听器，点击"继续"会再次进入游戏
     * @param context 上下文
     * @param negative 退出按钮上的文字
     * @param positive 继续游戏按钮上的文字
     * @param onFinishListener 退出事件监听器
     */
    public static void showExitAD(final Context context, String negative, String positive, final OnFinishListener onFinishListener){
        showExitAD(context, negative, positive, onFinishListener, true);
    }
    /**
     * 显示退出广告
     * 用户点击"退出"按钮会回调退出监听器，点击"继续"会再次进入游戏
     * @param context 上下文
     * @param negative 退出按钮上的文字
     * @param positive 继续游戏按钮上的文字
     * @param onFinishListener 退出事件监听器
     * @param release 点击退出时是否调用release
     */
    public static void showExitAD(final Context context, final String negative, final String positive, final OnFinishListener onFinishListener, final boolean release){
        //builder
        new AlertDialog.Builder(context)
                .setView(new CoolADExitView(context))
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //释放资源
                        if(release){
                            // Same three steps as release(context), done inline; skipped when the
                            // caller passed release=false.
                            appOpened = false;
                            LogUtils.release();
                            ADUtils.release(context);
                        }
                        //回调退出
                        if(onFinishListener != null){
                            // The listener is optional; with null the dialog just closes after the
                            // release step.
                            onFinishListener.onFinish();
                        }
                    }
                })
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    // Empty handler: the positive button only dismisses the dialog, leaving
                    // appOpened and the app untouched.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }
}
