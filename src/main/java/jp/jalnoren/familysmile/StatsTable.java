/*
 * Describes two stats tables. Each has a content URI, cursor MIME types and a fixed column list,
 * all derived from the constant's name and ordinal.
 */
package jp.jalnoren.familysmile;

import android.net.Uri;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

enum StatsTable {

    APP("id", "date", "package_name", "app_name", "time_in_foreground_in_millis"),
    WEB("id", "date", "category", "hit_count");

    final String prefix;
    final int baseId;
    final int altId;
    public final Uri contentUri;
    public final String dirMimeType;
    public final String itemMimeType;
    public final List<String> columns;
 
    StatsTable(String ...  columns) {
        this.prefix = "dv_" + name().toLowerCase();
        // Ids step by ten per constant: APP gets 0 and 1, and WEB gets 10 and 11. The prefix is
        // "dv_app" or "dv_web".
        this.baseId = ordinal() * 10;
        this.altId  = ordinal() * 10 + 1;
	this.contentUri = Uri.parse("content://jp.jalnoren.familysmile.statsdbprovider/" + prefix);
	this.dirMimeType = "vnd.android.cursor.dir/vnd.familysmile." + prefix;
	this.itemMimeType = "vnd.android.cursor.item/vnd.familysmile." + prefix;
	this.columns = Collections.unmodifiableList(Arrays.asList(columns));
    }

}
