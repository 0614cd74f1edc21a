/*
 * ViewModelProvider factory that makes a new DefaultViewModel only when kind is 7 and throws
 * IllegalArgumentException for every other request.
 */
package factory;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import app.viewmodel.DefaultViewModel;

/**
 * View-model factory; kind 7 creates the loader manager's {@link DefaultViewModel}.
 */
public final class ModelFactory implements ViewModelProvider.Factory {
    public final int kind;

    public ModelFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // isAssignableFrom means a request for ViewModel itself also receives a DefaultViewModel.
        if (kind == 7 && modelClass.isAssignableFrom(DefaultViewModel.class)) {
            return modelClass.cast(new DefaultViewModel());
        }
        throw new IllegalArgumentException("Unknown model class " + modelClass);
    }
}
