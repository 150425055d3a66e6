/*
 * Turns an image link's URI template into a concrete URL. getDefaultHref removes every expression,
 * while getHrefForSize fills width and height into them. Both go through expand, which rewrites
 * each brace expression in turn and keeps the text between them. Equality and hashing go by the
 * raw template string.
 */
package pl.evdedex.metro.model;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.evdedex.metro.model.vo.LinkDescriptor;

/**
 * The href of an image the delivery service scales on request. The href is a URI template whose
 * expressions take the variables width and height: {width}, {;width,height} or {?width,height}.
 * Without a size every expression expands to nothing, which gives the default image.
 */
public class DynamicSizedImageHref implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Group 1 is the operator (empty, ";", "?" or "&"), and group 2 is the comma-separated list of
     * variable names.
     */
    private static final Pattern EXPRESSION = Pattern.compile("\\{([;?&]?)([^}]*)\\}");

    private final String _href;

    public DynamicSizedImageHref(LinkDescriptor link) {
        _href = link.href;
    }

    public String getDefaultHref() {
        return expand(-1, -1);
    }

    public String getHrefForSize(int width, int height) {
        return expand(width, height);
    }

    private String expand(int width, int height) {
        if (_href == null) return null;
        Matcher matcher = EXPRESSION.matcher(_href);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String operator = matcher.group(1);
            StringBuilder expansion = new StringBuilder();
            for (String name : matcher.group(2).split(",")) {
                // Only a negative width selects the default, whatever the height, and names other
                // than width and height expand to nothing.
                String value = width < 0 ? null : "width".equals(name) ? Integer.toString(width) : "height".equals(name) ? Integer.toString(height) : null;
                if (value == null) continue;
                // Example with width 200 and height 100: {width,height} gives 200,100,
                // {;width,height} gives ;width=200;height=100 and {?width,height} gives
                // ?width=200&height=100.
                if (operator.isEmpty())
                    expansion.append(expansion.length() == 0 ? "" : ",").append(value);
                else
                    expansion.append(operator.equals("?") && expansion.length() > 0 ? "&" : operator).append(name).append('=').append(value);
            }
            // quoteReplacement keeps any $ or \ in the expansion from being read as group
            // references.
            matcher.appendReplacement(result, Matcher.quoteReplacement(expansion.toString()));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DynamicSizedImageHref && (_href == null ? ((DynamicSizedImageHref) other)._href == null : _href.equals(((DynamicSizedImageHref) other)._href));
    }

    @Override
    public int hashCode() {
        return _href == null ? 0 : _href.hashCode();
    }
}
