/*
 * Stand-in for the RenderScript support library: the kinds of cell an allocation or a global holds.
 */
package android.support.v8.renderscript;

public class Element {
    private static final Element U32 = new Element();
    private static final Element I32 = new Element();
    private static final Element ALLOCATION = new Element();

    private Element() {
    }

    public static Element U32(RenderScript rs) {
        return U32;
    }

    public static Element I32(RenderScript rs) {
        return I32;
    }

    public static Element ALLOCATION(RenderScript rs) {
        return ALLOCATION;
    }

    public boolean isCompatible(Element e) {
        return this == e;
    }
}
