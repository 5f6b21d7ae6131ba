/*
 * Rethrows the exception of a failed kotlin.Result passed as a plain object; any other value
 * returns without effect.
 */
package unnamed;

/** Compiled Kotlin's check of a resumed result: throws the exception that a failed Result carries. */
public final class ResultChecks {
    public static void throwOnFailure(Object result) {
        kotlin.ResultKt.throwOnFailure(result);
    }
}
