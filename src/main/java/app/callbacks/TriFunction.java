package app.callbacks;

import kotlin.coroutines.Continuation;
import kotlin.Function;

/**
 * 接受两个参数和一个 {@link Continuation} 并产生结果的函数。
 */
public interface TriFunction extends Function {

	/**
	 * Like BiFunction, but also receives the Continuation for the call.
	 */
	Object apply(Object first, Object second, Continuation continuation);
}
