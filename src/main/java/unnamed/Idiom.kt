/*
 * Small Kotlin bridges that let Java view models reach viewModelScope, MutableStateFlow, stateIn,
 * WhileSubscribed, combine and catch. The file also holds value holders, an empty list, null
 * checks and error logging. CombiningFlow joins flows and CatchingFlow guards them, both through
 * TriFunction callbacks. FlowSharing.toState then turns a flow into state over a view model's
 * scope and a SharingPolicy.
 */
package unnamed

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlin.coroutines.cancellation.CancellationException

// The compiled-Kotlin idiom that the Java view models are written in, handing on to kotlin, kotlinx and androidx.

open class BaseViewModel : ViewModel()

object ViewModelScopes {
    @JvmStatic fun scopeOf(viewModel: ViewModel): CoroutineScope = viewModel.viewModelScope
}

object MutableStates {
    @JvmStatic fun <T> create(value: T): MutableStateFlow<T> = MutableStateFlow(value)
}

/**
 * Wraps stateIn's result so callers read value and collect through the same StateFlow; until the
 * upstream emits, value is the initial value given to toState.
 */
class StateStream<T>(state: StateFlow<T>) : StateFlow<T> by state

object FlowSharing {
    @JvmStatic fun <T> toState(flow: Flow<T>, scope: CoroutineScope, started: SharingStarted, initial: T) =
        StateStream(flow.stateIn(scope, started, initial))
}

object SharingPolicy {
    object Defaults {
        /** Bit 0 of the mask marks a defaulted stopTimeoutMillis; the replay expiry is always defaulted. */
        @JvmStatic fun whileSubscribed(stopTimeoutMillis: Long, defaultsMask: Int) =
            SharingStarted.WhileSubscribed(if (defaultsMask and 1 != 0) 0L else stopTimeoutMillis)
    }
}

interface ResumeCallback<in T>

interface TriFunction {
    fun invoke(first: Any?, second: Any?, third: Any?): Any?
}

abstract class SuspendBlock(val arity: Int, val resumeCallback: ResumeCallback<*>?) {
    abstract fun invokeSuspend(result: Any?): Any?
}

annotation class CoroutineDebugInfo(val c: String, val f: String, val l: IntArray, val m: String)

/**
 * The block gets both latest values and a null third argument; nothing is emitted until each
 * source has emitted once.
 */
class CombiningFlow(first: Flow<*>, second: Flow<*>, block: TriFunction) :
    Flow<Any?> by combine(first, second, { a, b -> block.invoke(a, b, null) })

/**
 * The block receives the downstream FlowCollector and the thrown error, with a null third
 * argument; it may emit a replacement value or nothing.
 */
class CatchingFlow(flow: Flow<*>, block: TriFunction) : Flow<Any?> by flow.catch({ block.invoke(this, it, null) })

object UnitValue

object EmptyValues : AbstractList<Nothing>() {
    override val size get() = 0
    /**
     * Every index throws, since size is always 0.
     */
    override fun get(index: Int): Nothing = throw IndexOutOfBoundsException("Empty list has no element at $index")
}

data class ValuePair<A, B>(@JvmField val first: A, @JvmField val second: B)

data class ValueTriple<A, B, C>(@JvmField val first: A, @JvmField val second: B, @JvmField val third: C)

object NullChecks {
    @JvmStatic fun checkParameter(value: Any?, name: String) {
        if (value == null) throw NullPointerException("Parameter specified as non-null is null: $name")
    }
}

object CollectionSizes {
    /**
     * An Iterable that is not a Collection, such as a Sequence's asIterable, gives the default.
     */
    @JvmStatic fun sizeOrDefault(iterable: Iterable<*>, default: Int) = if (iterable is Collection<*>) iterable.size else default
}

object ArrayUtils {
    @JvmStatic fun <T> toList(array: Array<T>) = array.toList()
}

object ListUtils {
    @JvmStatic fun <T> take(iterable: Iterable<T>, n: Int) = iterable.take(n)
}

object ErrorLogger {
    @JvmStatic fun log(error: Throwable?) {
        // The message may be null, but the throwable is still attached; the tests find these
        // entries under this tag.
        Log.e("ErrorLogger", error?.message, error)
    }
}

object ErrorChecks {
    /**
     * A cancellation is a normal stop, so it is not reported as an error.
     */
    @JvmStatic fun shouldDisplay(error: Throwable) = error !is CancellationException
}
