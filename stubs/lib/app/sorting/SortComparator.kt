// Stand-in for the comparator kotlin.sequences.sortedWith takes (kotlin.Comparator), as the
// minified code names it.
package app.sorting

interface SortComparator : Comparator<Any?>
