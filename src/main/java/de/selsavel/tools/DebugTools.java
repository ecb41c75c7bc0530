/*
 * Builds log prefixes naming the calling method by walking the current thread's stack.
 */
package de.selsavel.tools;

/**
 * Texts for debug logs that name the calling method, e.g. "entry: SomeClass.method".
 */
public final class DebugTools {

	private static final StackWalker WALKER = StackWalker.getInstance();

	private DebugTools() {
	}

	public static String entry() {
		return "entry: " + caller();
	}

	public static String exit() {
		return "exit: " + caller();
	}

	/** The method that called entry() or exit(): two frames above this one. */
	private static String caller() {
		// skip(2) drops caller() itself and entry() or exit(); e.g. a call from de.x.Foo.run gives
		// Foo.run.
		return WALKER.walk(frames -> frames.skip(2).findFirst()
			.map(f -> f.getClassName().substring(f.getClassName().lastIndexOf('.') + 1) + "." + f.getMethodName())
			.orElse("?"));
	}
}
