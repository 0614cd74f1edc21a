package app.callbacks;

import kotlin.Function;

/**
 * 接受一个参数并返回结果的函数式接口。
 */
@SuppressWarnings({"unused", "StaticInitializerReferencesSubClass"})
public interface Transformer extends Function {

	// Maps one input object to one result object.
	Object apply(Object input);
}
