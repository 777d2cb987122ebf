/*
 * Names three web search engines as constants.
 */
package app.ui;

public enum SearchEngine {
    GOOGLE,
    BING,
    YAHOO
}
