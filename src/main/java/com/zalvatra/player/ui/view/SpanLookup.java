/*
 * Span queries for a grid: span index and span size per adapter position, and the total span
 * count.
 */
package com.zalvatra.player.ui.view;

public interface SpanLookup {

    int getSpanIndex(int position);

    int getSpanSize(int position);

    int getSpanCount();

}
