/*
 * Stand-in for the RenderScript support library: user data handed to a kernel (the app hands none).
 */
package android.support.v8.renderscript;

public class FieldPacker {
}
