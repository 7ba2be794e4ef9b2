/*
 * Builds store URLs from an ASIN or from search text by appending to fixed base strings. The image
 * getters place the ASIN between the image domain and a fixed suffix without escaping it.
 * getItemURL and getSearchUrl use Uri.Builder, so their query parameters are encoded, and both add
 * the associate tag.
 */
package mobi.synotor.api.utils;

import android.content.Context;
import android.net.Uri;

/**
 * Class that is used to build amazon uris
 */
public class AmazonUtils {

    private static final String ASSOCIATE_ID = "YOUR_ASSOCIATE_TAG";
    private static final String AMAZON_DOMAIN = "http://www.amazon.com";
    private static final String IMAGE_DOMAIN = "http://rcm-images.amazon.com/images/P/";
    private static final String ITEM_DOMAIN = AMAZON_DOMAIN + "/exec/obidos/ASIN/";
    private static final String SEARCH_DOMAIN = AMAZON_DOMAIN + "/gp/search";
    private static String marketLink = "http://www.amazon.com/gp/mas/dl/android?p=";

    /**
     * The full and thumbnail URLs differ only in the fixed suffix after the ASIN. A null asin
     * becomes the text "null" in the URL.
     */
    public static String getImageURL(String asin) {
        return IMAGE_DOMAIN + asin + ".01.LZZZZZZZ.jpg";
    }

    public static String getImageThumbnailURL(String asin) {
        return IMAGE_DOMAIN + asin + ".01.MZZZZZZZ.jpg";
    }

    public static String getItemURL(String asin) {
        final Uri.Builder uriBuilder = Uri.parse(ITEM_DOMAIN + asin).buildUpon();
        uriBuilder.appendQueryParameter("tag", ASSOCIATE_ID);
        return uriBuilder.build().toString();
    }

    /**
     * appendQueryParameter encodes each value, so search text containing spaces or & stays inside
     * the keywords parameter. Parameters appear in the order they are appended, not the order
     * shown in the sample above.
     */
    public static String getSearchUrl(String search) {

        final Uri.Builder uriBuilder = Uri.parse(SEARCH_DOMAIN).buildUpon();
        // ...&ie=UTF8&camp=1789&creative=9325&keywords=massive&tag=<associate id>&index=music&linkCode=ur2
        uriBuilder.appendQueryParameter("ie", "UTF8");
        uriBuilder.appendQueryParameter("keywords", search);
        uriBuilder.appendQueryParameter("tag", ASSOCIATE_ID);
        uriBuilder.appendQueryParameter("index", "music");
        uriBuilder.appendQueryParameter("linkCode", "ur2");
        uriBuilder.appendQueryParameter("camp", "1789");
        uriBuilder.appendQueryParameter("creative", "9325");
        return uriBuilder.build().toString();
    }

    /**
     * Unlike the other methods, this is an instance method, so callers need an AmazonUtils object.
     * The package name is appended to the market link without encoding.
     */
    public Uri getMarketURI(Context context) {
        return Uri.parse(marketLink + context.getPackageName());
    }

}
