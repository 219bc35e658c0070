// Stand-in for androidx.media3.transformer (not served): see Transformer.java.
package androidx.media3.transformer;

/** What was exported; the stand-in passes an empty one to the listener. */
public final class Composition {}
