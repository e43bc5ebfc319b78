/*
 * Stand-in for the RenderScript support library: the error that a script's checks throw.
 */
package android.support.v8.renderscript;

public class RSRuntimeException extends RuntimeException {
    public RSRuntimeException(String string) {
        super(string);
    }
}
