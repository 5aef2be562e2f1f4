package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * The initializer that makes the view model of one class.
 */
class InitializerEntry(val clazz: Class<*>, val initializer: CreationExtras.() -> ViewModel)
