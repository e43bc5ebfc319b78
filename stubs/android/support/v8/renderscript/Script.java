/*
 * Stand-in for the RenderScript support library: a script keeps its globals by slot, and forEach
 * runs the script's Java kernel over each cell of the input into the output, on this thread.
 */
package android.support.v8.renderscript;

import java.util.HashMap;
import java.util.Map;

public abstract class Script {
    private final Map<Integer, Object> globals = new HashMap<>();

    public static final class FieldID {
    }

    public static final class KernelID {
    }

    public static final class LaunchOptions {
    }

    public void setVar(int index, Object v) {
        globals.put(index, v);
    }

    public void bindAllocation(Allocation va, int slot) {
        globals.put(slot, va);
    }

    protected FieldID createFieldID(int slot, Element e) {
        return new FieldID();
    }

    protected KernelID createKernelID(int slot, int sig, Element ein, Element eout) {
        return new KernelID();
    }

    protected void forEach(int slot, Allocation ain, Allocation aout, FieldPacker v, LaunchOptions sc) {
        int width = ain.getType().getX();
        for (int i = 0; i < ain.cells.length; i++) {
            aout.cells[i] = kernel(slot, ain.cells[i], i % width, i / width);
        }
    }

    /**
     * The script's kernel of the given forEach slot, applied to one cell.
     * @return the output cell
     */
    protected abstract int kernel(int slot, int in, int x, int y);

    /** The Java form of rsGetElementAt_uint: the cell (x, y) of another allocation. */
    protected static int rsGetElementAt_uint(Allocation a, int x, int y) {
        return a.cells[y * a.getType().getX() + x];
    }
}
