// Stand-in for AndroidX's androidx.loader.app.LoaderManager (an AAR), the parent of app.viewmodel.LoaderManager;
// none of its members is called.
package app.viewmodel;

public abstract class BaseLoaderManager {
}
