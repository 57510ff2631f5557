/*
 * Base class for functions that store a fixed argument count, report it through getArity and hand
 * their text form to the shared rendering helper.
 */
package unnamed;

import java.io.Serializable;

/**
 * 带有固定参数个数的函数的抽象基类。
 */
public abstract class AbstractArityFunction<R>
	implements Function2<R>, Serializable {

	/**
	 * 此函数的参数个数
	 */
	public final int arity;

	/**
	 * 创建具有给定参数个数的 {@link AbstractArityFunction}
	 *
	 * @param arity 此函数的参数个数
	 */
	public AbstractArityFunction(int arity) {
		this.arity = arity;
	}

	@Override
	public String toString() {
		return RenderingHelper.factory.renderLambdaToString(this);
	}

	@Override
	public int getArity() {
		return arity;
	}
}
