package pl.evdedex.metro.browseview.utils;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.evdedex.metro.model.ContentElement;

/**
 * Fills the replacement tokens of a card template's text with the card's content: {{title}},
 * {{shortTitle}}, {{abstract}}, {{shortAbstract}}, {{category}}, {{department}}, {{author}} and
 * {{published}} (the date in the device's date format). A token whose value is missing becomes
 * empty; an unknown token stays as written.
 */
public class ReplacementTokenParser {

    private static final Pattern TOKEN = Pattern.compile("\\{\\{(\\w+)\\}\\}");

    public static String parseTokenString(String text, ContentElement<?> content, Context context) {
        if (text == null) {
            return null;
        }
        final Matcher matcher = TOKEN.matcher(text);
        final StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String value = matcher.group();
            if (content != null) {
                switch (matcher.group(1)) {
                    case "title": value = content.getTitle(); break;
                    case "shortTitle": value = content.getShortTitle(); break;
                    case "abstract": value = content.getAbstract(); break;
                    case "shortAbstract": value = content.getShortAbstract(); break;
                    case "category": value = content.getCategory(); break;
                    case "department": value = content.getDepartment(); break;
                    case "author": value = content.getAuthor(); break;
                    case "published": value = DateFormat.getDateFormat(context).format(content.getPublished()); break;
                    default: break;
                }
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? "" : value));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
