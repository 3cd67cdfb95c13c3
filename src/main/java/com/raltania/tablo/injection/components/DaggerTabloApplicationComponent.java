/*
 * Implements TabloApplicationComponent through a private builder. Callers get the builder from
 * builder(), set both a TabloManager and a TabloManagerViewModel, then call build. The component
 * keeps nothing from the builder, since its constructor body is empty.
 */
package com.raltania.tablo.injection.components;

import com.raltania.tablo.model.pvr.TabloManager;
import com.raltania.tablo.viewmodel.tablomanagement.TabloManagerViewModel;

import dagger.internal.Preconditions;

public final class DaggerTabloApplicationComponent implements TabloApplicationComponent {
    private DaggerTabloApplicationComponent(Builder builder) {

    }

    /**
     * Returns the interface type, because the Builder class itself is private.
     */
    public static TabloApplicationComponent.Builder builder() {
        return new DaggerTabloApplicationComponent.Builder();
    }

    private static final class Builder implements TabloApplicationComponent.Builder {
        private TabloManagerViewModel tabloManagerViewModel;
        private TabloManager tabloManager;

        @Override
        public TabloApplicationComponent build() {
            // The checks run in order, so when both values are missing the error names
            // TabloManager first.
            if (this.tabloManager == null) {
                String managerName = TabloManager.class.getCanonicalName();
                // The message is the class's canonical name followed by "must be set".
                throw new IllegalStateException(String.format("%s must be set", new Object[]{managerName}));
            } else if (this.tabloManagerViewModel == null) {
                String viewModelName = TabloManagerViewModel.class.getCanonicalName();
                throw new IllegalStateException(String.format("%s must be set", new Object[]{viewModelName}));
            } else {
                return new DaggerTabloApplicationComponent(this);
            }
        }

        @Override
        public DaggerTabloApplicationComponent.Builder tabloManager(TabloManager manager) {
            // Null is rejected here by Dagger's precondition check, so it fails at the setter
            // rather than at build.
            this.tabloManager = Preconditions.checkNotNull(manager);
            return this;
        }

        @Override
        public DaggerTabloApplicationComponent.Builder tabloManagerViewModel(TabloManagerViewModel model) {
            // Same null rejection as the manager setter.
            this.tabloManagerViewModel = Preconditions.checkNotNull(model);
            return this;
        }
    }
}
