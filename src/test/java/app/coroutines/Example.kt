package app.coroutines

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

/** Hands each value to a delegate that suspends, and prints what it returns. */
fun main() {
    val double: suspend (Any?) -> Any? = { value -> delay(10); value as Int * 2 }
    for (value in listOf(1, 21)) {
        val block = DelegatingSuspendLambda(double as Function2<Any?, Any?, Any?>, value, null)
        println("$value -> " + runBlocking(block = block as suspend CoroutineScope.() -> Any?))
    }
}
