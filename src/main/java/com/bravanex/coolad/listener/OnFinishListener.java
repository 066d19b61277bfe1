/*
 * A single no-argument callback meant to signal that a task has finished.
 */
package com.bravanex.coolad.listener;

/**
 * 任务完成回调接口
 */
public interface OnFinishListener {

    void onFinish();

}
