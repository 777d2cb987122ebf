/*
 * Eight sort keys: date, title and rating each have an _R counterpart, plus random and recently
 * viewed.
 */
package app.ui;

public enum SortOrder {
    DATE,
    DATE_R,
    TITLE,
    TITLE_R,
    RATING,
    RATING_R,
    RANDOM,
    RECENTLY_VIEWED
}
