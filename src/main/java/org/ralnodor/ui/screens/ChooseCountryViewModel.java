/*
 * Exposes the interactor's country list as countries, a state stream tied to the view model's
 * scope that starts from EmptyValues.INSTANCE. The constructor wraps the interactor flow in
 * CatchingFlow with CountriesErrorHandler. A failure from upstream is then passed to
 * ErrorLogger.log, and the handler writes nothing into countries.
 */
package org.ralnodor.ui.screens;

import unnamed.BaseViewModel;
import unnamed.CatchingFlow;
import unnamed.ChooseCountryInteractor;
import unnamed.CoroutineDebugInfo;
import unnamed.EmptyValues;
import unnamed.ErrorLogger;
import unnamed.FlowSharing;
import unnamed.NullChecks;
import unnamed.ResultChecks;
import unnamed.ResumeCallback;
import unnamed.SharingPolicy;
import unnamed.StateStream;
import unnamed.SuspendBlock;
import unnamed.TriFunction;
import unnamed.UnitValue;
import unnamed.ViewModelScopes;

public final class ChooseCountryViewModel extends BaseViewModel {
    public final ChooseCountryInteractor interactor;
    public final StateStream countries;

    @CoroutineDebugInfo(c = "org.ralnodor.ui.screens.ChooseCountryViewModel$countries$1", f = "ChooseCountryViewModel.kt", l = {}, m = "invokeSuspend")
    public static final class CountriesErrorHandler extends SuspendBlock implements TriFunction {
        public Throwable error;

        public CountriesErrorHandler(ResumeCallback<? super CountriesErrorHandler> resumeCallback) {
            super(3, (ResumeCallback) resumeCallback);
        }

        @Override
        public final Object invoke(Object collector, Object error, Object resumeCallback) {
            // Each call builds a fresh handler that holds its own error. The instance created in
            // the constructor with a null callback only serves as a template.
            CountriesErrorHandler countriesErrorHandler = new CountriesErrorHandler((ResumeCallback) resumeCallback);
            countriesErrorHandler.error = (Throwable) error;
            return countriesErrorHandler.invokeSuspend(UnitValue.INSTANCE);
        }

        @Override
        public final Object invokeSuspend(Object result) {
            ResultChecks.throwOnFailure(result);
            // The block only logs and returns Unit. It ignores the collector argument, so it sends
            // no country data downstream.
            ErrorLogger.log(this.error);
            return UnitValue.INSTANCE;
        }
    }

    public ChooseCountryViewModel(ChooseCountryInteractor interactor) {
        NullChecks.checkParameter(interactor, "interactor");
        this.interactor = interactor;
        this.countries = FlowSharing.toState(new CatchingFlow(interactor.getCountries(), new CountriesErrorHandler(null)), ViewModelScopes.scopeOf(this), SharingPolicy.Defaults.whileSubscribed(5000L, 2), EmptyValues.INSTANCE);
    }
}
