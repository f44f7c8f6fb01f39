package app.playlist4;

import com.annimon.stream.function.IntFunction;

/**
 * Same as StringArrayFactory; either serves as a String array generator.
 */
public final class StringArrayAllocator implements IntFunction<String[]> {

	public static final StringArrayAllocator INSTANCE = new StringArrayAllocator();

	/*
	 * Allocates an array with the given size.
	 */
	@Override
	public String[] apply(int size) {
		return new String[size];
	}

}
