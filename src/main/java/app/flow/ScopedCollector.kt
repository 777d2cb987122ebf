package app.flow

import kotlin.jvm.internal.Ref

class ScopedCollector<T>(
    val valueRef: Ref.IntRef,
    val owner: StateOwner<T>,
    val key: T,
    val notify: Boolean
) {
    suspend fun FlowCollector<T>.collect() {
        // The value is stored before the key is emitted, so downstream collectors that read
        // valueRef see the new value.
        valueRef.element = owner.flow.next()
        emit(key)

        // When notify is set, publish the written value together with its new version.
        if (notify) {
            owner.events.emit(
                EmitEvent(
                    hashCode = key?.hashCode() ?: 0,
                    element = valueRef.element,
                    key = key
                )
            )
        }
    }
}
