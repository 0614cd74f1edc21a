package app.callbacks;

import app.callbacks.BaseCallback;

/**
 * 不接受参数、返回一个值的函数式接口。
 */
@SuppressWarnings("StaticInitializerReferencesSubClass")
public interface Supplier extends BaseCallback {

	/**
	 * Produces a value on each call and takes no input.
	 */
	Object get();
}
