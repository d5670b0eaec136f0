/*
 * Abstract base for main-thread coroutine dispatchers that also provide Delay; subclasses can
 * reach only the public constructor.
 */
package pc;

import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlinx.coroutines.Delay;
import kotlinx.coroutines.MainCoroutineDispatcher;

/**
 * Abstract; instances exist only through subclasses using the public constructor.
 */
public abstract class HandlerDispatcher extends MainCoroutineDispatcher implements Delay {

    private HandlerDispatcher() {
    }

    // The parameter is unused; it only gives subclasses an accessible constructor.
    public HandlerDispatcher(DefaultConstructorMarker marker) {
       this();
    }
}
