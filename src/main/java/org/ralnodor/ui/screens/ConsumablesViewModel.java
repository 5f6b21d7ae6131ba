/*
 * Builds the consumables screen state from the interactor's product list, the inapps string held
 * by this view model, and errorState. InappsDataMapper turns each (Product, ProductDetails) pair
 * into a SubscriptionItem and stores the list with the current inapps value. InappsErrorHandler
 * marks errorState as Failed for errors that ErrorChecks.shouldDisplay accepts. InappsDataMerger
 * copies the items and inapps and attaches the current error. The result is exposed as
 * screenStateData, shared in the view-model scope.
 */
package org.ralnodor.ui.screens;

import com.android.billingclient.api.ProductDetails;

import java.util.ArrayList;
import java.util.List;

import kotlinx.coroutines.flow.MutableStateFlow;

import unnamed.BaseViewModel;
import unnamed.CatchingFlow;
import unnamed.CollectionSizes;
import unnamed.CombiningFlow;
import unnamed.ConsumablesData;
import unnamed.ConsumablesInteractor;
import unnamed.CoroutineDebugInfo;
import unnamed.ErrorChecks;
import unnamed.FlowSharing;
import unnamed.MainInteractor;
import unnamed.MutableStates;
import unnamed.NullChecks;
import unnamed.PlanModels;
import unnamed.ResultChecks;
import unnamed.ResumeCallback;
import unnamed.SharingPolicy;
import unnamed.StateStream;
import unnamed.SubscriptionItem;
import unnamed.SuspendBlock;
import unnamed.TriFunction;
import unnamed.UnitValue;
import unnamed.ValuePair;
import unnamed.ViewModelScopes;

/**
 * Follows the same pipeline shape as the plan screen. Products are combined with the inapps
 * string, the error handler wraps that, and the result is combined with errorState.
 */
public final class ConsumablesViewModel extends BaseViewModel {
    public final ConsumablesInteractor interactor;
    public final MainInteractor mainInteractor;
    /**
     * Starts as null. Any later string written here reaches InappsDataMapper as its second
     * argument and is carried through to ConsumablesData.inapps unchanged.
     */
    public final MutableStateFlow inapps = MutableStates.create(null);
    /**
     * Null means no error; InappsErrorHandler is the one writer in this class and only ever sets
     * Failed.
     */
    public final MutableStateFlow errorState = MutableStates.create(null);
    public final StateStream screenStateData;

    @CoroutineDebugInfo(c = "org.ralnodor.ui.screens.ConsumablesViewModel$screenStateData$1", f = "ConsumablesViewModel.kt", l = {}, m = "invokeSuspend")
    public static final class InappsDataMapper extends SuspendBlock implements TriFunction {
        public List products;
        public String inapps;

        public InappsDataMapper(ResumeCallback<? super InappsDataMapper> resumeCallback) {
            super(3, (ResumeCallback) resumeCallback);
        }

        @Override
        public final Object invoke(Object products, Object inapps, Object resumeCallback) {
            // A fresh mapper per call holds that call's arguments, leaving the constructor's
            // null-callback instance as a template.
            InappsDataMapper inappsDataMapper = new InappsDataMapper((ResumeCallback) resumeCallback);
            inappsDataMapper.products = (List) products;
            inappsDataMapper.inapps = (String) inapps;
            return inappsDataMapper.invokeSuspend(UnitValue.INSTANCE);
        }

        @Override
        public final Object invokeSuspend(Object result) {
            ResultChecks.throwOnFailure(result);
            List products = this.products;
            String inapps = this.inapps;
            // The size value only picks the ArrayList's initial capacity.
            ArrayList<SubscriptionItem> items = new ArrayList<>(CollectionSizes.sizeOrDefault(products, 10));
            // The unchecked cast assumes every element is a (Product, ProductDetails) pair. A list
            // of two pairs yields two items in the same order, and an empty list yields an empty
            // item list.
            for (ValuePair data : (Iterable<ValuePair>) products) {
                NullChecks.checkParameter(data, "data");
                PlanModels.Product product = (PlanModels.Product) data.first;
                ProductDetails details = (ProductDetails) data.second;
                items.add(new SubscriptionItem(product.getId(), product.getName(), product.isAvailable(), details));
            }
            // The error is null here and is replaced downstream by InappsDataMerger, so this value
            // alone never reports a failure.
            return new ConsumablesData(items, inapps, null);
        }
    }

    @CoroutineDebugInfo(c = "org.ralnodor.ui.screens.ConsumablesViewModel$screenStateData$2", f = "ConsumablesViewModel.kt", l = {}, m = "invokeSuspend")
    public static final class InappsDataMerger extends SuspendBlock implements TriFunction {
        public ConsumablesData data;
        public ConsumablesData.ErrorState error;

        public InappsDataMerger(ResumeCallback<? super InappsDataMerger> resumeCallback) {
            super(3, (ResumeCallback) resumeCallback);
        }

        @Override
        public final Object invoke(Object data, Object error, Object resumeCallback) {
            InappsDataMerger inappsDataMerger = new InappsDataMerger((ResumeCallback) resumeCallback);
            inappsDataMerger.data = (ConsumablesData) data;
            inappsDataMerger.error = (ConsumablesData.ErrorState) error;
            return inappsDataMerger.invokeSuspend(UnitValue.INSTANCE);
        }

        @Override
        public final Object invokeSuspend(Object result) {
            ResultChecks.throwOnFailure(result);
            ConsumablesData data = this.data;
            ConsumablesData.ErrorState error = this.error;
            List<SubscriptionItem> items = data.availableInappsData;
            NullChecks.checkParameter(items, "availableInappsData");
            // Rebuilding copies items and inapps as they are and swaps in the errorState value it
            // received. The products are not remapped in this step.
            return new ConsumablesData(items, data.inapps, error);
        }
    }

    @CoroutineDebugInfo(c = "org.ralnodor.ui.screens.ConsumablesViewModel$screenStateData$3", f = "ConsumablesViewModel.kt", l = {}, m = "invokeSuspend")
    final class InappsErrorHandler extends SuspendBlock implements TriFunction {
        public Throwable error;

        public InappsErrorHandler(ResumeCallback<? super InappsErrorHandler> resumeCallback) {
            super(3, (ResumeCallback) resumeCallback);
        }

        @Override
        public final Object invoke(Object collector, Object error, Object resumeCallback) {
            InappsErrorHandler inappsErrorHandler = new InappsErrorHandler((ResumeCallback) resumeCallback);
            inappsErrorHandler.error = (Throwable) error;
            return inappsErrorHandler.invokeSuspend(UnitValue.INSTANCE);
        }

        @Override
        public final Object invokeSuspend(Object result) {
            ResultChecks.throwOnFailure(result);
            // Other errors leave errorState untouched. The collector argument is ignored, so this
            // block sends nothing downstream.
            if (ErrorChecks.shouldDisplay(this.error)) {
                ConsumablesViewModel.this.errorState.setValue(ConsumablesData.ErrorState.Failed.INSTANCE);
            }
            return UnitValue.INSTANCE;
        }
    }

    public ConsumablesViewModel(ConsumablesInteractor interactor, MainInteractor mainInteractor) {
        NullChecks.checkParameter(interactor, "interactor");
        NullChecks.checkParameter(mainInteractor, "mainInteractor");
        this.interactor = interactor;
        this.mainInteractor = mainInteractor;
        // The start value is null, so collectors see null before the first ConsumablesData
        // arrives.
        this.screenStateData = FlowSharing.toState(new CombiningFlow(new CatchingFlow(new CombiningFlow(interactor.getProducts(), this.inapps, new InappsDataMapper(null)), new InappsErrorHandler(null)), this.errorState, new InappsDataMerger(null)), ViewModelScopes.scopeOf(this), SharingPolicy.Defaults.whileSubscribed(0L, 3), null);
    }
}
