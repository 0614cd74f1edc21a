package app.callbacks;

import kotlin.Function;

/**
 * 没有方法的回调标记接口。
 */
public interface MarkerCallback extends Function { }
