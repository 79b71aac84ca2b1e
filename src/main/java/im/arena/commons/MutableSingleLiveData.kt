/*
 * One flag is shared by all observers: setValue raises it and the first wrapped observer to see
 * the value lowers it, so with several observers only one of them receives each value.
 */
package im.arena.commons

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A [MutableLiveData] that hands each value on once: an observer that comes later, or comes back
 * after a configuration change, does not receive it again.
 */
class MutableSingleLiveData<T> : MutableLiveData<T>() {

    private val pending = AtomicBoolean(false)

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        // LiveData hands its current value to a newly added observer. The flag is already down by
        // then, so that replay is swallowed.
        super.observe(owner) { value ->
            if (pending.compareAndSet(true, false)) {
                observer.onChanged(value)
            }
        }
    }

    override fun setValue(value: T?) {
        // Raised before super.setValue, because that call dispatches to active observers at once
        // and they must find the flag already set.
        pending.set(true)
        super.setValue(value)
    }
}
