package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * Runs the initializer added for the requested class (the last one, if it was added twice).
 */
class InitializerFactory(private vararg val entries: InitializerEntry) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        val entry = entries.lastOrNull { it.clazz == modelClass }
            ?: throw IllegalArgumentException("No initializer set for class ${modelClass.name}")
        @Suppress("UNCHECKED_CAST")
        return entry.initializer(extras) as T
    }
}
