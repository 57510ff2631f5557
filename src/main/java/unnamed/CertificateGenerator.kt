/*
 * Keeps the state of one certificate generation in a ViewModel, so it survives activity
 * recreation. generate sets progress and then runs CertSaveCoroutine on the default dispatcher
 * inside viewModelScope, which ends the work if the view model is cleared. The work reports back
 * through postResult and progress.
 */
package unnamed

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import it.valrevan.easypki.cert.X509Certificate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/**
 * Runs CertSaveCoroutine off the main thread for NewCertificateActivity and keeps what it reports:
 * the PKI it works under (caId 0 makes a new one), progress while it runs, and its result.
 */
class CertificateGenerator : ViewModel() {

    sealed class Result {
        object Success : Result()
        class Error(val message: Int) : Result()
    }

    @JvmField
    var caId: Long = 0
    @JvmField
    var caSecret: String? = null
    // True while a certificate is made, null once the work has ended
    @JvmField
    val progress = MutableStateFlow<Boolean?>(null)
    /**
     * A buffered channel read through receiveAsFlow delivers each result once to one collector, so
     * a recreated activity never sees an old result again.
     */
    private val results = Channel<Result>(Channel.BUFFERED)
    val result: Flow<Result> = results.receiveAsFlow()

    fun postResult(result: Result) {
        results.trySend(result)
    }

    /**
     * Generates a key of bits, signs certificate with digest and stores it; for a new PKI secret is
     * the secret typed for it.
     */
    fun generate(context: Context, bits: Int, certificate: X509Certificate, digest: String, secret: String) {
        progress.value = true
        // Gets the application context, so the work does not hold the activity, which may be
        // destroyed while the work runs.
        val work = CertSaveCoroutine(this, bits, certificate, context.applicationContext, digest, secret, null)
        @Suppress("UNCHECKED_CAST")
        viewModelScope.launch(Dispatchers.Default, block = work as suspend CoroutineScope.() -> Unit)
    }
}
