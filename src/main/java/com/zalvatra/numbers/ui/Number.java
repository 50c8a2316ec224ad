/*
 * Lists the board entries. Each carries its displayed number, a tile value and asset key strings
 * for the kid, fruit, bug, dot and bush that match constants in NumberAssetManager. The three
 * EMPTY entries hold numbers 0, 101 and 102 and a tile of 1. Their keys are empty except the bush
 * "garnet", and they fill the blank cells of World's grid.
 */
package com.zalvatra.numbers.ui;

public enum Number {
	/**
	 * The keys are literal copies of the constants (for example "pin_orange" equals ORANGE_DOT),
	 * so renaming an asset constant leaves these unchanged.
	 */
	ONE(6, 1, "ava", "strawberry", "bug_violet", "pin_orange", "garnet"), TWO(2, 2, "ava", "blueberry", "bug_blue", "pin_green", "liana"),
	THREE(8, 3, "dave", "raspberry", "bug_ladybug", "pin_orange", "garnet"), FOUR(3, 4, "ava", "orange", "bug_green", "pin_blue", "clover"),
	FIVE(6, 5, "ava", "raspberry", "bug_orange", "pin_red", "flowers"), SIX(3, 6, "ava", "blueberry", "bug_green", "pin_blue", "garnet"),
	SEVEN(8, 7, "dave", "apple", "bug_blue", "pin_red", "liana"), EIGHT(5, 8, "dave", "strawberry", "bug_violet", "pin_green", "garnet"),
	NINE(7, 9, "ava", "orange", "bug_green", "pin_blue", "liana"), TEN(6, 10, "dave", "raspberry", "bug_orange", "pin_orange", "berry"),
	ELEVEN(2, 11, "ava", "blueberry", "bug_ladybug", "pin_blue", "liana"), TWELVE(5, 12, "dave", "strawberry", "bug_blue", "pin_green", "berry"),
	THIRTEEN(5, 13, "dave", "orange", "bug_orange", "pin_red", "flowers"), FOURTEEN(6, 14, "dave", "blueberry", "bug_green", "pin_blue", "berry"),
	FIFTEEN(2, 15, "ava", "apple", "bug_ladybug", "pin_orange", "liana"), SIXTEEN(3, 16, "ava", "strawberry", "bug_green", "pin_blue", "flowers"),
	SEVENTEEN(8, 17, "dave", "orange", "bug_violet", "pin_green", "garnet"), EIGHTEEN(7, 18, "dave", "raspberry", "bug_blue", "pin_orange", "clover"),
	NINETEEN(8, 19, "ava", "blueberry", "bug_green", "pin_green", "flowers"), TWENTY(8, 20, "dave", "apple", "bug_violet", "pin_red", "clover"),
	EMPTY_TOP(1, 0, "", "", "", "", "garnet"), EMPTY_BTM_LEFT(1, 101, "", "", "", "", "garnet"),
	EMPTY_BTM_RIGHT(1, 102, "", "", "", "", "garnet");

	/**
	 * Ranges from 2 to 8 for the numbered entries and is 1 for the empty ones.
	 */
	public final int tile;
	public final int number;
	public final String kid;
	public final String fruit;
	public final String bug;
	public final String dot;
	public final String bush;

	private Number(int tile, int number, String kid, String fruit, String bug, String dot, String bush) {
		this.tile = tile;
		this.number = number;
		this.kid = kid;
		this.fruit = fruit;
		this.bug = bug;
		this.dot = dot;
		this.bush = bush;
	}

}
