package app.callbacks;

import kotlin.Function;

/**
 * 接受两个参数并产生结果的函数式接口。
 */
public interface BiFunction extends Function {

	/**
	 * Combines two input objects into one result object.
	 */
	Object apply(Object first, Object second);
}
