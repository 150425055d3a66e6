package pl.evdedex.metro.webview;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.metro.model.Article;

@Singleton
public class WebViewClientFactory {

    @Inject public WebViewClientFactory() {}

    /**
     * Returns web view client for in app browser
     */
    public InAppBrowserClient createInAppBrowserClient(Article article) {
        // Each call builds a new client bound to the given article.
        return new InAppBrowserClient(article);
    }
}
