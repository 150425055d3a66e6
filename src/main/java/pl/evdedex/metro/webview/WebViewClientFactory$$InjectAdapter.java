package pl.evdedex.metro.webview;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@link WebViewClientFactory WebViewClientFactory} constructor. This binding uses {@link javax.inject.Inject @Inject} annotation.
 */
public final class WebViewClientFactory$$InjectAdapter extends Binding<WebViewClientFactory>
    implements Provider<WebViewClientFactory> {

  public WebViewClientFactory$$InjectAdapter() {
    // The true flag marks this binding singleton, matching the @Singleton annotation; both keys
    // use the fully qualified class name.
    super("pl.evdedex.metro.webview.WebViewClientFactory", "members/pl.evdedex.metro.webview.WebViewClientFactory", true, WebViewClientFactory.class);
  }

  @Override
  public WebViewClientFactory get() {
    WebViewClientFactory result = new WebViewClientFactory();
    return result;
  }

}
