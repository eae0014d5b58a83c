/*
 * Builds URLs for embedded web pages from URL_BASE. Each URL adds the device type, a page name
 * such as one of the public constants, and the locale id. The Context overload takes the locale
 * from the resource configuration and passes it to the Locale overload.
 */
package de.veldalin.bosch.measuringcamera.helper;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class PageDelegate {
    public static String TOOLS = "tools";
    public static String DEALERS = "dealers";
    public static String CONTACT = "contact";
    public static String SERVICE = "service";
    public static String IMPRINT = "imprint";
    
    private static String URL_BASE ="http://m.toolsite.example/embedded.html";
    private static String URL_DEVICE = "android";

    public static String getUrl(Context context, String page) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        return getUrl(configuration.locale, page);
    }
    
    /**
     * E.g. page TOOLS and Locale("de","DE") give URL_BASE + "?d=android&p=tools&l=de_DE"; page is
     * appended exactly as given.
     */
    public static String getUrl(Locale locale, String page) {
        StringBuffer resultBuffer = new StringBuffer();
        resultBuffer.append(URL_BASE).append('?');
        resultBuffer.append("d=").append(URL_DEVICE).append('&');
        resultBuffer.append("p=").append(page).append('&');
        String localeId = LocaleDelegate.createIdFromLocale(locale);
        resultBuffer.append("l=").append(localeId);
        return resultBuffer.toString();
    }
}
