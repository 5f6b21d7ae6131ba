/*
 * Builds the plan-selection screen state from three inputs: the interactor's plan data, a map of
 * billing product details held in productDetails, and errorState. PlanDataMapper turns a plan
 * triple plus that map into a ChoosePlanData. It formats each free plan's duration into at most
 * two labelled parts and pairs each subscription product with its billing details. That result
 * passes through CatchingFlow with PlanErrorHandler, and then PlanDataMerger copies it with the
 * current errorState value attached. The outcome is shared as choosePlanData in the view-model
 * scope.
 */
package org.ralnodor.ui.screens;

import com.android.billingclient.api.ProductDetails;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlinx.coroutines.flow.MutableStateFlow;

import org.ralnodor.R;

import unnamed.ArrayUtils;
import unnamed.BaseViewModel;
import unnamed.CatchingFlow;
import unnamed.ChoosePlanData;
import unnamed.ChoosePlanInteractor;
import unnamed.CollectionSizes;
import unnamed.CombiningFlow;
import unnamed.CoroutineDebugInfo;
import unnamed.ErrorChecks;
import unnamed.FlowSharing;
import unnamed.FreePlanItem;
import unnamed.ListUtils;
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
import unnamed.ValueTriple;
import unnamed.ViewModelScopes;

public final class ChoosePlanViewModel extends BaseViewModel {
    public final ChoosePlanInteractor interactor;
    /**
     * Starts as an empty LinkedHashMap. PlanDataMapper reads only the entries under the keys
     * "free" and "paid", and it receives each map value as its second argument.
     */
    public final MutableStateFlow productDetails = MutableStates.create(new LinkedHashMap<>());
    /**
     * Null means no error. PlanErrorHandler is the one writer in this class, and it only ever sets
     * ErrorState.Failed.
     */
    public final MutableStateFlow errorState = MutableStates.create(null);
    public final StateStream choosePlanData;

    @CoroutineDebugInfo(c = "org.ralnodor.ui.screens.ChoosePlanViewModel$choosePlanData$1", f = "ChoosePlanViewModel.kt", l = {}, m = "invokeSuspend")
    public static final class PlanDataMapper extends SuspendBlock implements TriFunction {
        public ValueTriple planData;
        public Map productDetails;

        public PlanDataMapper(ResumeCallback<? super PlanDataMapper> resumeCallback) {
            super(3, (ResumeCallback) resumeCallback);
        }

        @Override
        public final Object invoke(Object planData, Object productDetails, Object resumeCallback) {
            // A new mapper per call gives each call its own fields. The constructor's
            // null-callback instance is only the template.
            PlanDataMapper planDataMapper = new PlanDataMapper((ResumeCallback) resumeCallback);
            planDataMapper.planData = (ValueTriple) planData;
            planDataMapper.productDetails = (Map) productDetails;
            return planDataMapper.invokeSuspend(UnitValue.INSTANCE);
        }

        @Override
        public final Object invokeSuspend(Object result) {
            ResultChecks.throwOnFailure(result);
            ValueTriple planData = this.planData;
            Map productDetails = this.productDetails;
            // The triple holds the plan value as a Number, the free plans, and (Product,
            // ProductDetails) pairs for subscriptions. A first element that is not a Number makes
            // this cast throw ClassCastException.
            int value = ((Number) planData.first).intValue();
            List<PlanModels.FreePlan> freePlans = (List<PlanModels.FreePlan>) planData.second;
            List<ValuePair> subscriptions = (List<ValuePair>) planData.third;
            // The size value only sets the ArrayList's initial capacity, not its contents.
            ArrayList freePlanItems = new ArrayList(CollectionSizes.sizeOrDefault(freePlans, 10));
            for (PlanModels.FreePlan plan : freePlans) {
                NullChecks.checkParameter(plan, "plan");
                String id = plan.getId();
                String name = plan.getName();
                // Splits the duration into calendar units and keeps the two largest non-zero ones.
                int totalMinutes = plan.getDurationSeconds() / 60;
                int minutes = totalMinutes % 60;
                int totalHours = totalMinutes / 60;
                int hours = totalHours % 24;
                int totalDays = totalHours / 24;
                int days = totalDays % 365 % 30 % 7;
                // Weeks count only what is left after whole 365-day years and 30-day months. For
                // example, 40 days gives 1 week from the 10 remaining days.
                int weeks = totalDays % 365 % 30 / 7;
                int years = totalDays / 365;
                // Months come from the days left after whole years. For example, 400 days gives 1
                // year, 1 month (35 / 30), 0 weeks and 5 days.
                int months = (totalDays - years * 365) / 30;
                ValuePair[] parts = new ValuePair[6];
                parts[0] = new ValuePair(Integer.valueOf(years), Integer.valueOf(R.plurals.year));
                parts[1] = new ValuePair(Integer.valueOf(months), Integer.valueOf(R.plurals.month));
                parts[2] = new ValuePair(Integer.valueOf(weeks), Integer.valueOf(R.plurals.week));
                parts[3] = new ValuePair(Integer.valueOf(days), Integer.valueOf(R.plurals.day));
                parts[4] = new ValuePair(Integer.valueOf(hours), Integer.valueOf(R.plurals.hour));
                parts[5] = new ValuePair(Integer.valueOf(minutes), Integer.valueOf(R.plurals.minute));
                ArrayList nonZeroParts = new ArrayList();
                for (ValuePair part : ArrayUtils.toList(parts)) {
                    // Zero counts are skipped before the first two parts are taken. So 367 days (1
                    // year, 0 months, 0 weeks, 2 days) yields year and day.
                    if (((Number) part.first).intValue() > 0) {
                        nonZeroParts.add(part);
                    }
                }
                // For example, 277200 seconds is 3 days 5 hours and ends as [(3, day), (5, hour)].
                // For 400 days the day part is dropped after year and month. The plan limit is
                // passed through unchanged.
                freePlanItems.add(new FreePlanItem(id, name, ListUtils.take(nonZeroParts, 2), plan.getLimit()));
            }
            // If the map has no "free" entry, the pair's second element is null; the same holds
            // for "paid" below.
            ValuePair freePlansData = new ValuePair(freePlanItems, productDetails.get("free"));
            ArrayList subscriptionItems = new ArrayList(CollectionSizes.sizeOrDefault(subscriptions, 10));
            for (ValuePair data : subscriptions) {
                NullChecks.checkParameter(data, "data");
                PlanModels.Product product = (PlanModels.Product) data.first;
                ProductDetails details = (ProductDetails) data.second;
                // Each subscription pair becomes one SubscriptionItem in list order, and an empty
                // list yields an empty item list.
                subscriptionItems.add(new SubscriptionItem(product.getId(), product.getName(), product.isAvailable(), details));
            }
            // The error slot is left null here; PlanDataMerger fills it from errorState further
            // down the chain.
            return new ChoosePlanData(value, freePlansData, new ValuePair(subscriptionItems, productDetails.get("paid")), null);
        }
    }

    @CoroutineDebugInfo(c = "org.ralnodor.ui.screens.ChoosePlanViewModel$choosePlanData$2", f = "ChoosePlanViewModel.kt", l = {}, m = "invokeSuspend")
    public static final class PlanDataMerger extends SuspendBlock implements TriFunction {
        public ChoosePlanData data;
        public ChoosePlanData.ErrorState error;

        public PlanDataMerger(ResumeCallback<? super PlanDataMerger> resumeCallback) {
            super(3, (ResumeCallback) resumeCallback);
        }

        @Override
        public final Object invoke(Object data, Object error, Object resumeCallback) {
            PlanDataMerger planDataMerger = new PlanDataMerger((ResumeCallback) resumeCallback);
            planDataMerger.data = (ChoosePlanData) data;
            planDataMerger.error = (ChoosePlanData.ErrorState) error;
            return planDataMerger.invokeSuspend(UnitValue.INSTANCE);
        }

        @Override
        public final Object invokeSuspend(Object result) {
            ResultChecks.throwOnFailure(result);
            ChoosePlanData data = this.data;
            ChoosePlanData.ErrorState error = this.error;
            int value = data.value;
            ValuePair<List<FreePlanItem>, String> freePlansData = data.availableFreePlansData;
            NullChecks.checkParameter(freePlansData, "availableFreePlansData");
            ValuePair<List<SubscriptionItem>, String> subsData = data.availableSubsData;
            NullChecks.checkParameter(subsData, "availableSubsData");
            // The merger rebuilds ChoosePlanData instead of passing it on. Value and both pairs
            // are copied unchanged, while the error part takes the errorState value it was handed.
            return new ChoosePlanData(value, freePlansData, subsData, error);
        }
    }

    @CoroutineDebugInfo(c = "org.ralnodor.ui.screens.ChoosePlanViewModel$choosePlanData$3", f = "ChoosePlanViewModel.kt", l = {}, m = "invokeSuspend")
    final class PlanErrorHandler extends SuspendBlock implements TriFunction {
        public Throwable error;

        public PlanErrorHandler(ResumeCallback<? super PlanErrorHandler> resumeCallback) {
            super(3, (ResumeCallback) resumeCallback);
        }

        @Override
        public final Object invoke(Object collector, Object error, Object resumeCallback) {
            PlanErrorHandler planErrorHandler = new PlanErrorHandler((ResumeCallback) resumeCallback);
            planErrorHandler.error = (Throwable) error;
            return planErrorHandler.invokeSuspend(UnitValue.INSTANCE);
        }

        @Override
        public final Object invokeSuspend(Object result) {
            ResultChecks.throwOnFailure(result);
            // Errors for which ErrorChecks.shouldDisplay returns false leave errorState as it was.
            // The collector argument is ignored, so this handler sends no ChoosePlanData
            // downstream.
            if (ErrorChecks.shouldDisplay(this.error)) {
                ChoosePlanViewModel.this.errorState.setValue(ChoosePlanData.ErrorState.Failed.INSTANCE);
            }
            return UnitValue.INSTANCE;
        }
    }

    public ChoosePlanViewModel(ChoosePlanInteractor interactor) {
        NullChecks.checkParameter(interactor, "interactor");
        this.interactor = interactor;
        // The catching wrapper surrounds the first combine step, so the error state that
        // PlanErrorHandler sets still reaches the second one. Collectors must handle the null start
        // value until the first combined result.
        this.choosePlanData = FlowSharing.toState(new CombiningFlow(new CatchingFlow(new CombiningFlow(interactor.getPlans(false), this.productDetails, new PlanDataMapper(null)), new PlanErrorHandler(null)), this.errorState, new PlanDataMerger(null)), ViewModelScopes.scopeOf(this), SharingPolicy.Defaults.whileSubscribed(0L, 3), null);
    }
}
