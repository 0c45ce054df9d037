// Stand-in for the co.metalab.asyncawait library (not served by any registry): async { } runs its
// block on the main thread at once, await { } runs a block on a background thread and resumes on
// the main thread, async.cancelAll() cancels every block still pending. kotlinx-coroutines does the work.
package co.metalab.asyncawait

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Collections

class AsyncController internal constructor() {
    suspend fun <V> await(block: () -> V): V = withContext(Dispatchers.IO) { block() }
}

fun Any.async(block: suspend AsyncController.() -> Unit): AsyncController {
    val controller = AsyncController()
    GlobalScope.launch(Dispatchers.Main, CoroutineStart.UNDISPATCHED) {
        val job = coroutineContext[Job]!!
        async.jobs.add(job)
        try {
            controller.block()
        } finally {
            async.jobs.remove(job)
        }
    }
    return controller
}

object async {
    internal val jobs: MutableSet<Job> = Collections.synchronizedSet(mutableSetOf())

    fun cancelAll() {
        synchronized(jobs) { jobs.toList() }.forEach { it.cancel() }
        jobs.clear()
    }
}
