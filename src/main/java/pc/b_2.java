package pc;

import gc.g_2;

import oc.h0_2;
import oc.j1_2;

/**
 * Abstract; instances exist only through subclasses using the public constructor.
 */
public abstract class b_2 extends j1_2 implements h0_2 {

    private b_2() {
    }

    // The parameter is unused; it only gives subclasses an accessible constructor.
    public b_2(g_2 marker) {
       this();
    }
}
