package app.callbacks;

import async.ResumeHandle;
import app.callbacks.BaseCallback;

/**
 * 接受两个参数和一个 {@link ResumeHandle} 并产生结果的函数。
 */
public interface TriFunction extends BaseCallback {

	/**
	 * Like BiFunction, but also receives the ResumeHandle for the call.
	 */
	Object apply(Object first, Object second, ResumeHandle handle);
}
