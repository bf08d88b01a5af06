/*
 * Builds kotlinx channels from a capacity constant and an overflow policy, and lets a producer
 * coroutine suspend until its channel closes. create maps each special capacity, or a plain size,
 * to a BufferedChannel when the policy is SUSPEND and otherwise to a ConflatedBufferedChannel.
 * awaitClose must run inside the producer's own coroutine; it waits on a close handler and then
 * runs the cleanup callback.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.channel

import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.BufferedChannel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ConflatedBufferedChannel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.suspendCancellableCoroutine

// A factory to build channels with various buffer strategies and close cleanup.
abstract class ChannelFactory {
    companion object {
        @JvmField
        val DEFAULT: ChannelDefaults = ChannelDefaults()

        // Create a Channel given a requested capacity and overflow policy
        @JvmStatic
        fun create(capacity: Int, onBufferOverflow: BufferOverflow = BufferOverflow.SUSPEND): Channel<Any?> {
            // Only SUSPEND gives a plain buffered channel; any other policy needs a
            // ConflatedBufferedChannel, which drops values instead of waiting.
            return when (capacity) {
                Channel.CONFLATED -> {
                    if (onBufferOverflow == BufferOverflow.SUSPEND) {
                        // CONFLATED means one slot that always keeps the newest value, hence
                        // DROP_OLDEST.
                        return ConflatedBufferedChannel(1, BufferOverflow.DROP_OLDEST)
                    } else {
                        throw IllegalArgumentException("CONFLATED capacity cannot be used with non-default onBufferOverflow")
                    }
                }
                Channel.BUFFERED -> {
                    if (onBufferOverflow == BufferOverflow.SUSPEND) {
                        BufferedChannel(Channel.CHANNEL_DEFAULT_CAPACITY)
                    } else {
                        // With a dropping policy the buffer shrinks to one slot, so BUFFERED with
                        // DROP_LATEST holds a single value.
                        ConflatedBufferedChannel(1, onBufferOverflow)
                    }
                }
                Channel.RENDEZVOUS -> {
                    if (onBufferOverflow == BufferOverflow.SUSPEND) {
                        BufferedChannel(0)
                    } else {
                        ConflatedBufferedChannel(1, onBufferOverflow)
                    }
                }
                // The capacity is Int.MAX_VALUE here, and onBufferOverflow is ignored.
                Channel.UNLIMITED -> BufferedChannel(Int.MAX_VALUE)
                else -> {
                    if (onBufferOverflow == BufferOverflow.SUSPEND) {
                        BufferedChannel(capacity)
                    } else {
                        // For example, capacity 5 with DROP_OLDEST keeps the five newest values.
                        ConflatedBufferedChannel(capacity, onBufferOverflow)
                    }
                }
            }
        }

        // Suspend until the channel of the producer is closed, then run onClosed; onClosed also runs when the wait fails or is cancelled
        @JvmStatic
        suspend fun awaitClose(receiver: ProducerScope<*>, onClosed: () -> Unit) {
            // The producer scope is compared by identity with the current Job, so a call from any
            // other coroutine is rejected.
            if (coroutineContext[Job] !== receiver) {
                throw IllegalStateException("awaitClose() can only be invoked from the producer context")
            }

            try {
                // The close handler resumes this continuation, which ends the wait once the
                // channel is closed.
                return suspendCancellableCoroutine { cont ->
                    receiver.invokeOnClose { cont.resume(Unit) }
                }
            } finally {
                // finally runs onClosed whether the wait ends by close, cancellation or failure.
                onClosed()
            }
        }
    }
}
