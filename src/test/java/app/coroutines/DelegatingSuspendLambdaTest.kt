/*
 * Tests wrap a suspend delegate and a value in DelegatingSuspendLambda, cast it to a
 * CoroutineScope receiver block, and run it under runBlocking. The block is either passed to
 * runBlocking or invoked with the scope as receiver, and the tests check the returned text or the
 * thrown exception.
 */
package app.coroutines

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

class DelegatingSuspendLambdaTest {
    /**
     * The cast relies on a one-parameter suspend lambda also implementing Function2, with the
     * continuation as its second argument.
     */
    private fun block(value: Any?, delegate: suspend (Any?) -> Any?) =
        DelegatingSuspendLambda(delegate as Function2<Any?, Any?, Any?>, value, null)
            as suspend CoroutineScope.() -> Any?

    @Test
    fun handsValueToDelegate() {
        val block = block(7) { value -> "got $value" }
        assertEquals("got 7", runBlocking(block = block))
        assertEquals("got 7", runBlocking { block(this) })
    }

    @Test
    fun returnsResultAfterDelegateSuspends() {
        // The delay makes the delegate truly suspend before it returns "got 7".
        assertEquals("got 7", runBlocking(block = block(7) { value -> delay(10); "got $value" }))
    }

    @Test
    fun runsAgainOnEachDirectCall() {
        val block = block(7) { value -> "got $value" }
        // Each direct call reruns the delegate, so both entries are "got 7".
        assertEquals(listOf("got 7", "got 7"), runBlocking { listOf(block(this), block(this)) })
    }

    @Test
    fun failures() {
        assertFailsWith<ClassCastException> {
            // A plain two-argument lambda is expected to fail with ClassCastException as soon as
            // it is constructed.
            DelegatingSuspendLambda({ _: Any?, _: Any? -> null }, 7, null)
        }
        val block = block(7) { value -> delay(10); error("failed $value") }
        assertEquals("failed 7", assertFailsWith<IllegalStateException> { runBlocking(block = block) }.message)
    }
}
