package app.proxy;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import app.errors.Errors;

/**
 * 对所有地址都返回直连（{@link Proxy#NO_PROXY}）的代理选择器。
 */
public final class NoProxySelector extends ProxySelector {

	/**
	 * A single shared instance is enough because the selector holds no state.
	 */
	public static final NoProxySelector INSTANCE = new NoProxySelector();

	@Override
	public final List select(final URI uri) {
		// A null URI goes to Errors.raise. If that returns, the caller gets null instead of a list.
		if (uri != null) {
			return Collections.singletonList(Proxy.NO_PROXY);
		}
		Errors.raise("uri must not be null");
		return null;
	}

	/**
	 * Nothing is recorded, because a direct connection never has a proxy to mark as failed.
	 */
	@Override
	public final void connectFailed(final URI uri, final SocketAddress sa, final IOException exc) {
	}
}
