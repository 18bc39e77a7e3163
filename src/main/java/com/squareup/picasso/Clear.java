package com.squareup.picasso;

/**
 * Empties Picasso's memory cache. Picasso 2.5.2 keeps it in a package-private field, so this
 * class sits in Picasso's package to reach it.
 */
public class Clear {

	public static void ClearCache(Picasso picasso) {
		picasso.cache.clear();
	}
}
