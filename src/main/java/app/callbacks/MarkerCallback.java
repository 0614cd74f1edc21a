package app.callbacks;

import app.callbacks.BaseCallback;

/**
 * 没有方法的回调标记接口。
 */
public interface MarkerCallback extends BaseCallback { }
