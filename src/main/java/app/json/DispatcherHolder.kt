package app.json

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * A wrapper for dispatcher instances; other dispatchers can be passed through the constructor.
 */
internal class DispatcherHolder(
    mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
    val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
)
