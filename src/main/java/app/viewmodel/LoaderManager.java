package app.viewmodel;

import androidx.fragment.app.n0_2;
import androidx.lifecycle.x0_2;

import extras.CreationArgs;
import factory.ModelFactory;
import provider.ModelProvider;
import util.Errors;

/**
 * 加载器管理器：持有宿主，并从 ViewModel 存储中取得 {@link DefaultViewModel}。
 */
public final class LoaderManager extends BaseLoaderManager {

	public final n0_2 host;

	/**
	 * The model is looked up under a key built from the class name, so it never depends on the
	 * host.
	 */
	public LoaderManager(final n0_2 host, final x0_2 owner) {
		this.host = host;
		final CreationArgs extras = CreationArgs.EMPTY;
		final ModelFactory factory = DefaultViewModel.FACTORY;
		final ModelProvider provider = new ModelProvider(owner, factory, extras);
		final String canonicalViewModelKey = DefaultViewModel.class.getCanonicalName();
		// getCanonicalName is null only for local or anonymous classes. DefaultViewModel is
		// top-level, so this branch does not run.
		if (canonicalViewModelKey == null) {
			Errors.fail("Local and anonymous classes can not be ViewModels");
			// If Errors.fail returns, throwing null raises a NullPointerException instead of
			// continuing.
			throw null;
		}
		final DefaultViewModel viewModel = (DefaultViewModel) provider.get(DefaultViewModel.class,
				"androidx.lifecycle.ViewModelProvider.DefaultKey:".concat(canonicalViewModelKey));
	}


	@Override
	public final String toString() {
		final StringBuilder sb = new StringBuilder(128);
		sb.append("LoaderManager{");
		sb.append(Integer.toHexString(System.identityHashCode(this)));
		sb.append(' ');
		sb.append("in ");

		final n0_2 object = this.host;
		String clazzName = object.getClass().getSimpleName();
		// Anonymous classes have an empty simple name. The fallback takes the text after the last
		// dot of the full name, for example "a.b.Outer$1" becomes "Outer$1".
		if (clazzName.length() <= 0) {
			clazzName = object.getClass().getName();
			int k = clazzName.lastIndexOf('.');
			if (k > 0) {
				clazzName = clazzName.substring(k + 1);
			}
		}
		sb.append(clazzName);
		sb.append('{');
		sb.append(Integer.toHexString(System.identityHashCode(object)));
		sb.append("}}");
		return sb.toString();
	}

}
