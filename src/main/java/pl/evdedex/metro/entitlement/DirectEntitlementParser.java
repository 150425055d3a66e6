/*
 * Serializes sign-in credentials into an XML body and reads the sign-in reply into a response
 * object. It is used by the direct entitlement service, which posts the payload and passes a
 * successful response stream back here. Parsing relies on createParser, skipTag and
 * readXmlTextNoFail from the base parser.
 */
package pl.evdedex.metro.entitlement;

import com.google.common.escape.Escaper;
import com.google.common.xml.XmlEscapers;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.evdedex.metro.utils.BaseXmlParser;

@Singleton
class DirectEntitlementParser extends BaseXmlParser {
    @Inject
    DirectEntitlementParser() {
    }

    /**
     * Null credentials become empty strings. Both values are XML-escaped, e.g. "a&b" becomes
     * "a&amp;b", so they cannot break the element structure.
     */
    public String createCredentialsPayload(String username, String password) {
    	Escaper escaper = XmlEscapers.xmlContentEscaper();
    	username = escaper.escape(username == null ? "" : username);
    	password = escaper.escape(password == null ? "" : password);
    	// A null Locale makes format apply no localization. The plain %s substitutions are
    	// unaffected.
    	return String.format((Locale) null, "<credentials><emailAddress>%s</emailAddress><password>%s</password></credentials>", username, password);
    }

    /**
     * A null stream yields a default response with code -1 and no token. Otherwise the stream is
     * always closed on exit.
     */
    public DirectEntitlementResponse parseSignInResponse(InputStream inputStream) throws IOException {
        DirectEntitlementResponse response = new DirectEntitlementResponse();
        if (inputStream != null) {
            try {
                XmlPullParser parser = createParser(inputStream);
                // Reads events until the next END_TAG. Unknown elements are skipped whole by
                // skipTag, so their closing tags do not end the loop.
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG)
                        continue;
                    String name = parser.getName();
                    if (name.equals("result")) {
                        // If the attribute is missing or not numeric, parseInt throws
                        // NumberFormatException, which is not caught here.
                        response.httpResponseCode = Integer.parseInt(parser.getAttributeValue(null, "httpResponseCode"));
                        response.errorCode = parser.getAttributeValue(null, "errorCode");
                    } else if (name.equals("authToken")) {
                        response.token = readXmlTextNoFail(parser);
                    } else {
                        skipTag(parser);
                    }
                }
            } catch (XmlPullParserException e) {
                // Parser errors are rethrown as IOException, so callers deal with a single checked
                // exception type.
                throw new IOException(e);
            } finally {
                if (inputStream != null) {
                    try {
                        // Close failures are swallowed so they do not hide the result or an
                        // earlier exception.
                        inputStream.close();
                    } catch (Exception e) { }
                }
            }
        }
        return response;
    }

}
