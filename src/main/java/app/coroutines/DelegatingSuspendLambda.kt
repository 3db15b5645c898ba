/*
 * Runs a stored suspend function as a coroutine body, passing it a captured value and ignoring the
 * scope it is given. `invoke` builds a fresh copy through `create` and starts it. `invokeSuspend`
 * then calls the delegate once, with this lambda as the delegate's continuation. If the delegate
 * suspends, its result comes back later through a resume.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

/**
 * Suspend lambda that ignores its scope and forwards the captured [value]
 * to [delegate], returning whatever the delegate produces.
 */
internal class DelegatingSuspendLambda(
    delegate: Function2<Any?, Any?, Any?>,
    private val value: Any?,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion)
    , Function2<CoroutineScope, Continuation<Any?>, Any?> {

    /**
     * State of the body: 0 means the delegate has not run yet, 1 means it has been called, and any
     * other value reaches the throw.
     */
    var label: Int = 0

    private val delegate = delegate as SuspendLambda

    /**
     * Each call gets a new instance with label 0 that shares `delegate` and `value` but resumes
     * the new completion.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return DelegatingSuspendLambda(
            delegate as Function2<Any?, Any?, Any?>,
            this.value,
            completion as Continuation<Any?>
        )
    }

    override fun invoke(p1: CoroutineScope, p2: Continuation<Any?>): Any? {
        return (create(p1, p2) as DelegatingSuspendLambda).invokeSuspend(Result.success(Unit))
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        return when (label) {
            0 -> {
                result.getOrThrow()
                // The label is set before the call so that a resume after suspension takes branch
                // 1 instead of running the delegate again.
                label = 1
                val outcome = (delegate as Function2<Any?, Any?, Any?>).invoke(value, this)
                if (outcome === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
                outcome
            }
            1 -> {
                // Resumed after suspension: the delegate's result arrives here.
                result.getOrThrow()
            }
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
    }
}
