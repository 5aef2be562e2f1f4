/*
 * Collects pairs of a class and an initializer in order, and build hands them as an array to
 * InitializerFactory, which it returns as the ViewModelProvider.Factory.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.reflect.KClass

class ViewModelFactoryBuilder {
    private val initializers = mutableListOf<InitializerEntry>()

    fun addInitializer(clazz: KClass<*>, initializer: CreationExtras.() -> ViewModel) {
        val entry = InitializerEntry(
            clazz.java, initializer
        )
        initializers.add(entry)
    }

    fun build(): ViewModelProvider.Factory {
        // The list is copied into a new array, so later additions miss factories already built.
        return InitializerFactory(*initializers.toTypedArray())
    }
}
