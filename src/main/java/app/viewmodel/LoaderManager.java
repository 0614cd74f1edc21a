package app.viewmodel;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelStoreOwner;

import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.lifecycle.ViewModelProvider;
import app.errors.Errors;

/**
 * 加载器管理器：持有宿主，并从 ViewModel 存储中取得 {@link DefaultViewModel}。
 */
public final class LoaderManager extends BaseLoaderManager {

	public final LifecycleOwner host;

	/**
	 * The model is looked up under a key built from the class name, so it never depends on the
	 * host.
	 */
	public LoaderManager(final LifecycleOwner host, final ViewModelStoreOwner owner) {
		this.host = host;
		final ViewModelProvider provider = new ViewModelProvider(owner.getViewModelStore(), DefaultViewModel.FACTORY, CreationExtras.Empty.INSTANCE);
		final String canonicalViewModelKey = DefaultViewModel.class.getCanonicalName();
		// getCanonicalName is null only for local or anonymous classes. DefaultViewModel is
		// top-level, so this branch does not run.
		if (canonicalViewModelKey == null) {
			Errors.raise("Local and anonymous classes can not be ViewModels");
			// If Errors.raise returns, throwing null raises a NullPointerException instead of
			// continuing.
			throw null;
		}
		provider.get(
				"androidx.lifecycle.ViewModelProvider.DefaultKey:".concat(canonicalViewModelKey), DefaultViewModel.class);
	}


	@Override
	public final String toString() {
		final StringBuilder sb = new StringBuilder(128);
		sb.append("LoaderManager{");
		sb.append(Integer.toHexString(System.identityHashCode(this)));
		sb.append(' ');
		sb.append("in ");

		String clazzName = host.getClass().getSimpleName();
		// Anonymous classes have an empty simple name. The fallback takes the text after the last
		// dot of the full name, for example "a.b.Outer$1" becomes "Outer$1".
		if (clazzName.length() <= 0) {
			clazzName = host.getClass().getName();
			int k = clazzName.lastIndexOf('.');
			if (k > 0) {
				clazzName = clazzName.substring(k + 1);
			}
		}
		sb.append(clazzName);
		sb.append('{');
		sb.append(Integer.toHexString(System.identityHashCode(host)));
		sb.append("}}");
		return sb.toString();
	}

}
