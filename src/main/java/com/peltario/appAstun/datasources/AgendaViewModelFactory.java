/*
 * Builds an AgendaViewModel with the application, which its constructor needs.
 */
package com.peltario.appAstun.datasources;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.peltario.appAstun.MainApplication;

public class AgendaViewModelFactory implements ViewModelProvider.Factory {

    private final MainApplication mainApplication;

    public AgendaViewModelFactory(MainApplication mainApplication) {
        this.mainApplication = mainApplication;
    }

    /**
     * modelClass is ignored: any requested class gets an AgendaViewModel.
     */
    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        return (T) new AgendaViewModel(mainApplication);
    }
}
