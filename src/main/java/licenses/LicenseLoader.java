/*
 * Parses the notices XML with the platform pull parser into a LicenseModel. load checks the root
 * element, hands each notice element to readNotice and skips anything else, and readNotice
 * collects the four text parts. readText and skip each leave the parser on the end tag of the
 * element they were given, which is what lets every loop stop at its own end tag.
 */
package licenses;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

import licensedata.LicenseModel;

/**
 * Reads the notices file, res/raw/notices.xml:
 * {@code <notices><notice><name/><url/><copyright/><license/></notice>...</notices>}.
 */
public abstract class LicenseLoader {

    /**
     * Reads every notice in file order and closes the stream. Unknown elements are skipped, and a
     * missing part of a notice stays null.
     */
    public static LicenseModel load(InputStream in) throws IOException, XmlPullParserException {
        try {
            final XmlPullParser parser = Xml.newPullParser();
            // With namespaces off, element names are compared exactly as written in the file.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser take the encoding from the XML declaration or detect
            // it.
            parser.setInput(in, null);
            parser.nextTag();
            // Throws XmlPullParserException when the first element is not notices; the finally
            // block still closes the stream.
            parser.require(XmlPullParser.START_TAG, null, "notices");
            final LicenseModel model = new LicenseModel();
            // Every child is consumed through its own end tag, so the first END_TAG reached here
            // is the end of notices. Text between the children is passed over.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("notice".equals(parser.getName())) {
                    model.getLicenses().add(readNotice(parser));
                } else {
                    skip(parser);
                }
            }
            return model;
        } finally {
            in.close();
        }
    }

    private static LicenseType readNotice(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "notice");
        String name = null;
        String url = null;
        String copyright = null;
        String license = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            // A part given twice keeps the last value read, and parts never seen stay null.
            switch (parser.getName()) {
                case "name":
                    name = readText(parser);
                    break;
                case "url":
                    url = readText(parser);
                    break;
                case "copyright":
                    copyright = readText(parser);
                    break;
                case "license":
                    license = readText(parser);
                    break;
                default:
                    skip(parser);
                    break;
            }
        }
        return new LicenseType(name, url, copyright, license);
    }

    // Reads the text of a leaf element and moves to its end tag; surrounding white space is dropped.
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String text = "";
        // An empty element such as <name/> gives END_TAG here, so the text stays empty and the
        // parser already sits on the end tag. The result is then "", not null.
        if (parser.next() == XmlPullParser.TEXT) {
            text = parser.getText();
            parser.nextTag();
        }
        return text.trim();
    }

    private static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Starts on a start tag and counts depth: for <x><y/></x> the depth goes 1, 2, 1, 0 and
        // stops on </x>.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
