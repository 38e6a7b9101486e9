/*
 * Wraps InitializerViewModelFactoryBuilder so callers register one creation lambda per ViewModel
 * class and then build a ViewModelProvider.Factory. The factory creates a ViewModel by running the
 * lambda registered for its class with the given CreationExtras.
 */
package viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder
import kotlin.reflect.KClass

class ViewModelInitializers {

    private val initializers = InitializerViewModelFactoryBuilder()

    fun <T : ViewModel> addInitializer(clazz: KClass<T>, initializer: (extras: CreationExtras) -> T) {
        initializers.addInitializer(clazz, initializer)
    }

    fun build(): ViewModelProvider.Factory {
        return initializers.build()
    }
}
