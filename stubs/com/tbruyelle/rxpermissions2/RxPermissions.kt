// Stand-in for the permission library's RxPermissions: runtime permissions as Observables, over the
// platform. Each subscription checks the permissions (ContextCompat.checkSelfPermission); those not
// granted are asked for with the activity's result registry (RequestMultiplePermissions, that is
// ActivityCompat.requestPermissions), and the answer arrives through the activity's
// onRequestPermissionsResult. Then one value is emitted and the stream completes. Subscribe on the
// main thread.
package com.tbruyelle.rxpermissions2

import android.app.Activity
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import io.reactivex.Observable
import java.util.concurrent.atomic.AtomicInteger

class RxPermissions private constructor(private val host: () -> Activity) {

    constructor(activity: Activity) : this({ activity })

    constructor(fragment: Fragment) : this({ fragment.requireActivity() })

    /** True when all of [permissions] are granted. */
    fun request(vararg permissions: String): Observable<Boolean> =
        requestEach(*permissions).toList().map { list -> list.all { it.granted } }.toObservable()

    /** One Permission for each of [permissions], in order. */
    fun requestEach(vararg permissions: String): Observable<Permission> = Observable.create { emitter ->
        val activity = host()
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        val answer = { granted: Map<String, Boolean> ->
            permissions.forEach { emitter.onNext(Permission(it, granted[it] ?: (it !in missing))) }
            emitter.onComplete()
        }
        if (missing.isEmpty() || activity !is ComponentActivity) {
            answer(emptyMap())
        } else {
            lateinit var launcher: ActivityResultLauncher<Array<String>>
            launcher = activity.activityResultRegistry.register(
                "permissions#" + requests.incrementAndGet(),
                ActivityResultContracts.RequestMultiplePermissions()
            ) { result ->
                launcher.unregister()
                answer(result)
            }
            launcher.launch(missing.toTypedArray())
        }
    }

    private companion object {
        val requests = AtomicInteger()
    }
}
