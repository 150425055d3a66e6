package pl.evdedex.metro.utils;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.model.joins.ArticleSharedResource;
import pl.evdedex.metro.model.vo.ManifestJsonDescriptor;

/**
 * Finds the local files of the shared resources an article's pages refer to.
 */
@Singleton
public class SharedResourceUtils {

    @Inject
    public SharedResourceUtils() { }

    /**
     * A page's file Uri that has no file behind it is looked up in the folders of the article's
     * shared resources (manifest.json): the longest trailing part of its path that exists in one
     * of them gives the file Uri returned. Any other Uri comes back as the same object.
     */
    public Uri convertArticleSharedResourceUri(Article article, Uri uri) {
        ManifestJsonDescriptor manifest = article.getManifestJson();
        if (manifest == null || !UriUtils.isFileUri(uri) || uri.getPath() == null || new File(uri.getPath()).exists()) {
            return uri;
        }
        List<String> segments = uri.getPathSegments();
        for (int i = 0; i < segments.size(); i++) {
            String tail = TextUtils.join(File.separator, segments.subList(i, segments.size()));
            for (ArticleSharedResource articleSharedResource : manifest.articleSharedResources.values()) {
                File file = new File(articleSharedResource.getSharedResource().getRoot(), tail);
                if (file.isFile()) {
                    return Uri.fromFile(file);
                }
            }
        }
        return uri;
    }

    /**
     * The media type for the extension of the url's last part, or null when it is unknown.
     */
    public String getMimeType(String url) {
        String name = url.substring(url.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
    }
}
