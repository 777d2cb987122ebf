/*
 * Suggestion sources, each holding a URL template with %s slots. Google and Bing take a query,
 * then a language or market. Wikipedia takes a language, then a prefix. Yahoo takes only a query.
 */
package app.html;

public enum SuggestionEngine {
    GOOGLE("https://www.google.com/complete/search?q=%s&hl=%s&output=toolbar&ie=utf-8&oe=utf-8"),
    BING("https://api.bing.com/qsonhs.aspx?q=%s&mkt=%s"),
    YAHOO("https://ff.search.yahoo.com/gossip?output=json&command=%s"),
    WIKIPEDIA("https://%s.wikipedia.org/w/api.php?action=query&list=allcategories&acprop=size&acprefix=%s&format=json");
    
    public final String urlTemplate;
    
    private SuggestionEngine(String urlTemplate) {
        this.urlTemplate = urlTemplate;
    }
}
