package com.zalvatra.games.utils;

/**
 * Two values kept together; the fields are read directly.
 */
public class Pair<F, S> {
	public final F first;
	public final S second;

	public Pair(F first, S second) {
		this.first = first;
		this.second = second;
	}
}
