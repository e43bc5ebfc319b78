/*
 * Stand-in for the RenderScript support library: an allocation holds its cells in memory, row
 * after row.
 */
package android.support.v8.renderscript;

public class Allocation {
    private final Type type;
    final int[] cells;

    private Allocation(Type type) {
        this.type = type;
        cells = new int[type.getCount()];
    }

    public static Allocation createTyped(RenderScript rs, Type type) {
        return new Allocation(type);
    }

    public static Allocation createSized(RenderScript rs, Element e, int count) {
        return new Allocation(new Type(e, count, 0));
    }

    public Type getType() {
        return type;
    }

    public void copy1DRangeFrom(int off, int count, int[] d) {
        System.arraycopy(d, 0, cells, off, count);
    }

    /**
     * No bounds check here, unlike the library: xoff + w past X spills into the next row instead
     * of throwing.
     */
    public void copy2DRangeFrom(int xoff, int yoff, int w, int h, int[] data) {
        for (int row = 0; row < h; row++) {
            System.arraycopy(data, row * w, cells, (yoff + row) * type.getX() + xoff, w);
        }
    }

    public void copy2DRangeTo(int xoff, int yoff, int w, int h, int[] data) {
        for (int row = 0; row < h; row++) {
            System.arraycopy(cells, (yoff + row) * type.getX() + xoff, data, row * w, w);
        }
    }
}
