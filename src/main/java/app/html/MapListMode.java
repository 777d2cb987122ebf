/*
 * Fixed set of four constants; their ordinal values follow the order declared here.
 */
package app.html;

public enum MapListMode{
    SIZE, NAME, RANDOM, RECENTLY_VIEWED;
}
