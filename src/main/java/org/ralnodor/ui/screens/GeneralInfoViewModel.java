/*
 * Pairs the interactor's GeneralInfo with a screen status from GeneralInfoState and exposes the
 * pair as generalInfo, a state stream shared in the view-model scope. infoState holds the status;
 * it starts as null and is reset to null by clearState. GeneralInfoCombiner builds a
 * ValuePair(info, state) from the two inputs. CatchingFlow wraps that combine so errors go to
 * GeneralInfoErrorHandler, which only logs them. Before the first pair, collectors see
 * ValuePair(null, null).
 */
package org.ralnodor.ui.screens;

import kotlinx.coroutines.flow.MutableStateFlow;

import unnamed.BaseViewModel;
import unnamed.CatchingFlow;
import unnamed.CombiningFlow;
import unnamed.CoroutineDebugInfo;
import unnamed.ErrorLogger;
import unnamed.FlowSharing;
import unnamed.GeneralInfo;
import unnamed.GeneralInfoInteractor;
import unnamed.MutableStates;
import unnamed.NullChecks;
import unnamed.ResultChecks;
import unnamed.ResumeCallback;
import unnamed.SharingPolicy;
import unnamed.StateStream;
import unnamed.SuspendBlock;
import unnamed.TriFunction;
import unnamed.UnitValue;
import unnamed.ValuePair;
import unnamed.ViewModelScopes;

public final class GeneralInfoViewModel extends BaseViewModel {
    public final GeneralInfoInteractor interactor;
    /**
     * Null stands for no status, the same as after clearState. The GeneralInfoState values below
     * are what callers can put here.
     */
    public final MutableStateFlow infoState = MutableStates.create(null);
    public final StateStream generalInfo;

    /**
     * Error subtypes carry either a message, a numeric code, or nothing (Unauthorized, Offline).
     * Loading and Idle carry no data and are used through their INSTANCE singletons.
     */
    public abstract static class GeneralInfoState {
        public abstract static class Error extends GeneralInfoState {
            public static final class Failure extends Error {
                public final String message;

                public Failure(String message) {
                    this.message = message;
                }

                public final String getMessage() {
                    return this.message;
                }
            }

            public static final class ErrorCode extends Error {
                public final int code;

                public ErrorCode(int code) {
                    this.code = code;
                }

                public final int getCode() {
                    return this.code;
                }
            }

            public static final class Unauthorized extends Error {
                public static final Unauthorized INSTANCE = new Unauthorized();
            }

            public static final class Offline extends Error {
                public static final Offline INSTANCE = new Offline();
            }
        }

        public static final class Loading extends GeneralInfoState {
            public static final Loading INSTANCE = new Loading();
        }

        public static final class Idle extends GeneralInfoState {
            public static final Idle INSTANCE = new Idle();
        }
    }

    @CoroutineDebugInfo(c = "org.ralnodor.ui.screens.GeneralInfoViewModel$generalInfo$1", f = "GeneralInfoViewModel.kt", l = {}, m = "invokeSuspend")
    public static final class GeneralInfoCombiner extends SuspendBlock implements TriFunction {
        public GeneralInfo info;
        public GeneralInfoState state;

        public GeneralInfoCombiner(ResumeCallback<? super GeneralInfoCombiner> resumeCallback) {
            super(3, (ResumeCallback) resumeCallback);
        }

        @Override
        public final Object invoke(Object info, Object state, Object resumeCallback) {
            // Each call gets its own combiner, so the info and state fields are not shared between
            // calls.
            GeneralInfoCombiner generalInfoCombiner = new GeneralInfoCombiner((ResumeCallback) resumeCallback);
            generalInfoCombiner.info = (GeneralInfo) info;
            generalInfoCombiner.state = (GeneralInfoState) state;
            return generalInfoCombiner.invokeSuspend(UnitValue.INSTANCE);
        }

        @Override
        public final Object invokeSuspend(Object result) {
            ResultChecks.throwOnFailure(result);
            // The state is null whenever infoState holds null, so the pair's second element is
            // null after clearState.
            return new ValuePair(this.info, this.state);
        }
    }

    @CoroutineDebugInfo(c = "org.ralnodor.ui.screens.GeneralInfoViewModel$generalInfo$2", f = "GeneralInfoViewModel.kt", l = {}, m = "invokeSuspend")
    public static final class GeneralInfoErrorHandler extends SuspendBlock implements TriFunction {
        public Throwable error;

        public GeneralInfoErrorHandler(ResumeCallback<? super GeneralInfoErrorHandler> resumeCallback) {
            super(3, (ResumeCallback) resumeCallback);
        }

        @Override
        public final Object invoke(Object collector, Object error, Object resumeCallback) {
            GeneralInfoErrorHandler generalInfoErrorHandler = new GeneralInfoErrorHandler((ResumeCallback) resumeCallback);
            generalInfoErrorHandler.error = (Throwable) error;
            return generalInfoErrorHandler.invokeSuspend(UnitValue.INSTANCE);
        }

        @Override
        public final Object invokeSuspend(Object result) {
            ResultChecks.throwOnFailure(result);
            // Unlike the plan and consumables screens, no error status is set here. infoState is
            // not touched, so the status stays whatever was last written.
            ErrorLogger.log(this.error);
            return UnitValue.INSTANCE;
        }
    }

    public GeneralInfoViewModel(GeneralInfoInteractor interactor) {
        NullChecks.checkParameter(interactor, "interactor");
        this.interactor = interactor;
        // Here the catching wrapper surrounds the whole combine, including infoState. On the plan
        // and consumables screens, by contrast, errorState is combined outside the wrapper.
        this.generalInfo = FlowSharing.toState(new CatchingFlow(new CombiningFlow(interactor.getGeneralInfo(), this.infoState, new GeneralInfoCombiner(null)), new GeneralInfoErrorHandler(null)), ViewModelScopes.scopeOf(this), SharingPolicy.Defaults.whileSubscribed(0L, 3), new ValuePair(null, null));
    }

    public final void clearState() {
        // Writes null rather than Idle, so the pair's second element returns to the same null it
        // has at the start.
        this.infoState.setValue(null);
    }
}
