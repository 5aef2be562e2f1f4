package app.viewmodel

import androidx.lifecycle.h0_2
import j4.l_2
import kotlin.reflect.KClass

/**
 * Each build copies the current list into an array, so initializers added afterwards aren't in
 * that factory.
 */
class ViewModelFactoryBuilder {
    private val initializers = mutableListOf<InitializerEntry>()

    fun addInitializer(clazz: KClass<*>, initializer: l_2) {
        val entry = InitializerEntry(
            i4.a_2.a(clazz), initializer
        )
        initializers.add(entry)
    }

    fun build(): h0_2.b_2 {
        return InitializerFactory(*initializers.toTypedArray())
    }
}
