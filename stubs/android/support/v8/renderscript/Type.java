/*
 * Stand-in for the RenderScript support library: the element and the sizes of an allocation, one
 * or two dimensions (Y is 0 for one).
 */
package android.support.v8.renderscript;

public class Type {
    private final Element element;
    private final int x;
    private final int y;

    Type(Element element, int x, int y) {
        this.element = element;
        this.x = x;
        this.y = y;
    }

    public Element getElement() {
        return element;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return 0;
    }

    public int getCount() {
        return x * Math.max(y, 1);
    }

    public boolean hasFaces() {
        return false;
    }

    public boolean hasMipmaps() {
        return false;
    }

    public static class Builder {
        private final Element element;
        private int x;
        private int y;

        public Builder(RenderScript rs, Element e) {
            element = e;
        }

        /**
         * Unlike the library, which throws RSIllegalArgumentException for a value below 1, this
         * stub accepts any X.
         */
        public Builder setX(int value) {
            x = value;
            return this;
        }

        public Builder setY(int value) {
            y = value;
            return this;
        }

        public Type create() {
            return new Type(element, x, y);
        }
    }
}
