/*
 * Takes a context and a model through a fluent builder and writes one HTML document. The head's
 * CSS takes its colours from AppSettings.Palette at build time, and appendNotice then adds one
 * list item per notice. Text direction follows the context's layout direction, and showDetails
 * decides how each licence text is wrapped. build can be called again after the model or the flag
 * changes, and the colours are read afresh each time.
 */
package licenses;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import java.util.Locale;

import app.account.AppSettings;
import licensedata.LicenseModel;

/**
 * Builds the HTML page of the licences list from a LicenseModel, in the palette's colours so it
 * reads on the dialog's background in the light and the dark theme.
 */
public class LicenseBuilder {

    /**
     * May be null, in which case build writes the page left to right.
     */
    private final Context context;
    private LicenseModel model;
    /**
     * True unless set otherwise, so licences are shown as blocks by default.
     */
    private boolean showDetails = true;

    private LicenseBuilder(Context context) {
        this.context = context;
    }

    public static LicenseBuilder from(Context context) {
        return new LicenseBuilder(context);
    }

    public LicenseBuilder setModel(LicenseModel model) {
        this.model = model;
        return this;
    }

    /**
     * With details, each licence is shown as its own block under the notice; without, as a short
     * line after the copyright.
     */
    public LicenseBuilder setShowDetails(boolean showDetails) {
        this.showDetails = showDetails;
        return this;
    }

    /**
     * Without a model the page lists nothing.
     */
    public String build() {
        final StringBuilder html = new StringBuilder(1024);
        final boolean rtl = context != null
                && context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        html.append("<!DOCTYPE html><html dir=\"").append(rtl ? "rtl" : "ltr").append("\"><head>")
                .append("<meta charset=\"utf-8\"/>")
                .append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/>")
                .append("<style>")
                .append("body{font-family:sans-serif;font-size:14px;margin:0;padding:0 8px;word-wrap:break-word;color:")
                .append(toCss(AppSettings.Palette.onSurface)).append(";}")
                .append("ul{list-style:none;margin:0;padding:0;}")
                .append("li{margin:0 0 16px 0;}")
                .append(".name{font-weight:bold;}")
                .append("a{color:").append(toCss(AppSettings.Palette.primary)).append(";}")
                .append(".copyright,.license{color:").append(toCss(AppSettings.Palette.onSurfaceVariant)).append(";}")
                .append("pre{white-space:pre-wrap;font-size:12px;margin:8px 0 0 0;padding:8px;border-radius:8px;background:")
                .append(toCss(AppSettings.Palette.surfaceContainerHigh)).append(";}")
                .append("</style></head><body><ul>");
        if (model != null) {
            for (LicenseType notice : model.getLicenses()) {
                appendNotice(html, notice);
            }
        }
        html.append("</ul></body></html>");
        return html.toString();
    }

    private void appendNotice(StringBuilder html, LicenseType notice) {
        html.append("<li>");
        // Parts that are null or empty are left out, so a notice with only a name shows just its
        // bold line. Every part is HTML-escaped before it is written.
        if (!TextUtils.isEmpty(notice.getName())) {
            html.append("<div class=\"name\">").append(TextUtils.htmlEncode(notice.getName())).append("</div>");
        }
        if (!TextUtils.isEmpty(notice.getUrl())) {
            // Escaped once, then written both as the link target and as its visible text.
            final String url = TextUtils.htmlEncode(notice.getUrl());
            html.append("<div><a href=\"").append(url).append("\">").append(url).append("</a></div>");
        }
        if (!TextUtils.isEmpty(notice.getCopyright())) {
            html.append("<div class=\"copyright\">").append(TextUtils.htmlEncode(notice.getCopyright())).append("</div>");
        }
        if (!TextUtils.isEmpty(notice.getLicense())) {
            final String license = TextUtils.htmlEncode(notice.getLicense());
            if (showDetails) {
                // The pre block keeps the licence's own line breaks, while pre-wrap in the style
                // still wraps long lines.
                html.append("<pre class=\"license\">").append(license).append("</pre>");
            } else {
                html.append("<div class=\"license\">").append(license).append("</div>");
            }
        }
        html.append("</li>");
    }

    // CSS colours are written as #rrggbb; the palette's alpha is dropped.
    private static String toCss(int color) {
        // For example, 0x80123456 gives "#123456", and %06x pads small values, so 0xFF0000FF gives
        // "#0000ff".
        return String.format(Locale.US, "#%06x", color & 0xFFFFFF);
    }
}
