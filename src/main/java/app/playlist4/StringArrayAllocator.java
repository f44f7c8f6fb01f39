package app.playlist4;

import util.function.o_2;

/**
 * Same as StringArrayFactory; either serves as a String array generator.
 */
public final class StringArrayAllocator implements o_2<String[]> {

	public static final StringArrayAllocator INSTANCE = new StringArrayAllocator();

	/*
	 * Allocates an array with the given size.
	 */
	@Override
	public String[] a(int size) {
		return new String[size];
	}

}
