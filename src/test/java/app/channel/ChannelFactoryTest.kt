/*
 * Checks ChannelFactory.create for each pairing of capacity and overflow policy by filling a
 * channel without suspending and then draining it. Separate tests check that awaitClose runs its
 * block when the channel closes or its producer is cancelled, and that it refuses to run outside
 * its own producer.
 */
package app.channel

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.BufferOverflow.DROP_LATEST
import kotlinx.coroutines.channels.BufferOverflow.DROP_OLDEST
import kotlinx.coroutines.channels.BufferOverflow.SUSPEND
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.channels.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class ChannelFactoryTest {
    // (values refused by trySend, i.e. a send would suspend) to (values received)
    private fun fill(capacity: Int, overflow: BufferOverflow, n: Int): Pair<List<Int>, List<Any?>> {
        val channel = ChannelFactory.create(capacity, overflow)
        // trySend fails rather than suspending, so refused lists exactly the values a send would
        // wait on.
        val refused = (1..n).filterNot { channel.trySend(it).isSuccess }
        // generateSequence stops at the first null, which is when the channel is empty.
        return refused to generateSequence { channel.tryReceive().getOrNull() }.toList()
    }

    @Test
    fun eachCapacityAndOverflowBuffersAsItsBranchGives() {
        // Rendezvous with SUSPEND has no buffer and no receiver, so 1 is refused and nothing is
        // received.
        assertEquals(listOf(1) to listOf<Any?>(), fill(Channel.RENDEZVOUS, SUSPEND, 1))
        // With a dropping policy a rendezvous keeps one value. DROP_OLDEST leaves 3, and
        // DROP_LATEST keeps 1.
        assertEquals(listOf<Int>() to listOf(3), fill(Channel.RENDEZVOUS, DROP_OLDEST, 3))
        assertEquals(listOf<Int>() to listOf(1), fill(Channel.RENDEZVOUS, DROP_LATEST, 3))
        assertEquals(listOf<Int>() to listOf(3), fill(Channel.CONFLATED, SUSPEND, 3))
        // BUFFERED holds 64 here, so value 65 is the only one refused.
        assertEquals(listOf(65) to (1..64).toList(), fill(Channel.BUFFERED, SUSPEND, 65))
        assertEquals(listOf<Int>() to listOf(3), fill(Channel.BUFFERED, DROP_OLDEST, 3))
        assertEquals(listOf<Int>() to listOf(1), fill(Channel.BUFFERED, DROP_LATEST, 3))
        for (overflow in BufferOverflow.values())
            // Unlimited refuses nothing under any policy.
            assertEquals(listOf<Int>() to (1..1000).toList(), fill(Channel.UNLIMITED, overflow, 1000))
        // Capacity 2 with three sends: SUSPEND refuses 3, DROP_OLDEST keeps 2 and 3, and
        // DROP_LATEST keeps 1 and 2.
        assertEquals(listOf(3) to listOf(1, 2), fill(2, SUSPEND, 3))
        assertEquals(listOf<Int>() to listOf(2, 3), fill(2, DROP_OLDEST, 3))
        assertEquals(listOf<Int>() to listOf(1, 2), fill(2, DROP_LATEST, 3))
    }

    @Test
    fun conflatedWithADroppingPolicyIsRefused() {
        for (overflow in listOf(DROP_OLDEST, DROP_LATEST))
            assertThrows(IllegalArgumentException::class.java) { ChannelFactory.create(Channel.CONFLATED, overflow) }
    }

    @Test
    fun awaitCloseRunsItsBlockWhenTheChannelCloses() {
        var log = ""
        val got = runBlocking {
            produce {
                // Closing after the send ends toList and wakes awaitClose, which runs its block.
                launch { send(1); channel.close() }
                ChannelFactory.awaitClose(this) { log += "closed" }
            }.toList()
        }
        assertEquals(listOf(1) to "closed", got to log)
    }

    @Test
    fun awaitCloseRunsOnCancelAndRefusesOutsideTheProducer() {
        var log = ""
        runBlocking {
            // A child of runBlocking's Job, so cancelling it ends only the producer.
            val job = Job(coroutineContext[Job])
            var producer: ProducerScope<Int>? = null
            produce<Int>(job) { producer = this; ChannelFactory.awaitClose(this) { log += "producer;" } }
            // Lets the producer start and store its scope before it is used outside.
            yield()
            // Called from runBlocking's coroutine, awaitClose on the producer's scope must throw
            // IllegalStateException, so the outside block is never registered.
            val outside = runCatching { ChannelFactory.awaitClose(producer!!) { log += "outside;" } }
            assertEquals(IllegalStateException::class.java, outside.exceptionOrNull()?.javaClass)
            // Cancelling wakes the producer's awaitClose, so its block is the only one that runs.
            job.cancelAndJoin()
        }
        assertEquals("producer;", log)
    }
}
