/*
 * Runs the block in the given scope. Any Throwable, cancellation included, goes to the session
 * under the key and is not rethrown.
 */
package app.norreto.signaling

import kotlinx.coroutines.CoroutineScope

suspend fun FailureReporter(
    coroutineScope: CoroutineScope,
    block: suspend CoroutineScope.() -> Unit,
    store: ClientSession,
    key: String,
) {
    try {
        block(coroutineScope)
    } catch (e: Throwable) {
        store.reportFailure(key, e)
    }
}
