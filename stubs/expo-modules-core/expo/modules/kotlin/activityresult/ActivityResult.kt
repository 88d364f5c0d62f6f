// Stand-in for expo-modules-core's activity result API: the launcher starts the contract's
// activity for a result and suspends until the host hands that result to AppContext.
package expo.modules.kotlin.activityresult

import android.content.Context
import android.content.Intent
import expo.modules.kotlin.AppContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

interface AppContextActivityResultContract<I, O> {
    fun createIntent(context: Context, input: I): Intent

    fun parseResult(input: I, resultCode: Int, intent: Intent?): O
}

class AppContextActivityResultLauncher<I, O>(
    private val appContext: AppContext,
    private val contract: AppContextActivityResultContract<I, O>,
) {
    suspend fun launch(input: I): O {
        val activity = appContext.currentActivity ?: throw IllegalStateException("Current activity is unavailable")
        val intent = contract.createIntent(activity, input)
        return suspendCoroutine { continuation ->
            appContext.pendingResult = { resultCode, data -> continuation.resume(contract.parseResult(input, resultCode, data)) }
            activity.startActivityForResult(intent, 0)
        }
    }
}
