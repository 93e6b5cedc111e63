/*
 * Sends the user to a package's store page carrying a campaign referrer, building on PackageUtils'
 * store URI.
 */
package base.core.utils;

import android.content.Context;

public class EmojiInstaller {

    /**
     * Opens the package's store page with the referrer utm_source=SOURCE&amp;utm_medium=MEDIUM.
     */
    public static void install(String packageName, Context context, String source, String medium) {
        // appendQueryParameter encodes the referrer, so its & stays inside the one parameter; the
        // test reads utm_source=emojitheme&utm_medium=wallpaper_button back whole.
        PackageUtils.openStore(context, PackageUtils.storePage(packageName)
                .appendQueryParameter("referrer", "utm_source=" + source + "&utm_medium=" + medium)
                .build());
    }
}
