package app.callbacks;

import kotlin.Function;

/**
 * 不接受参数、返回一个值的函数式接口。
 */
@SuppressWarnings("StaticInitializerReferencesSubClass")
public interface Supplier extends Function {

	/**
	 * Produces a value on each call and takes no input.
	 */
	Object get();
}
