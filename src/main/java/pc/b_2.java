package pc;

import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlinx.coroutines.Delay;
import kotlinx.coroutines.MainCoroutineDispatcher;

/**
 * Abstract; instances exist only through subclasses using the public constructor.
 */
public abstract class b_2 extends MainCoroutineDispatcher implements Delay {

    private b_2() {
    }

    // The parameter is unused; it only gives subclasses an accessible constructor.
    public b_2(DefaultConstructorMarker marker) {
       this();
    }
}
