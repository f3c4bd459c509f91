package jp.jalnoren.familysmile;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.Date;

/**
 * Row types: 0 history, 1 bookmark, 2 folder, 3 history entry turned bookmark. Cursors are read by
 * column index (0 id, 1 type, 2 parent_id, 3 position, 4 title, 5 url, 6 visits), so the
 * provider's column order must stay fixed.
 */
public final class BookmarkDao {

  /**
   * 指定された項目を追加または更新する。
   * @return true:成功。false:失敗。
   *
   */
  static boolean saveOrUpdate(Context context, String url, int parent, int type, String title) {
    // Rules for non-folders: a new URL is inserted as type 1. A history row with that URL becomes
    // type 3 in place. A URL already held by a type 1, 2 or 3 row leaves the table unchanged and
    // returns false. A null URL skips the lookup and inserts.
    boolean ret = false;
    // フォルダの場合
    if(2 == type){
      // 常に追加する
      ret = addBookmark(context.getContentResolver(), type, parent, title, url);
    } else {
      // -1 means no row has this URL; only the first matching row counts.
      int srcType = -1;
      int srcId = 0;

      { // ブックマークのデータを変更の前の状態で取得する。
        // 同じURLが無いか検索する
        Cursor mCur = (url == null) ? null : context.getContentResolver().query(NSDBProvider.CONTENT_URI, null,
            "url=?", new String[]{url}, null);
        // 戻り値の検査とカーソルの妥当性を確認
        if( mCur != null ){
          if( mCur.moveToFirst() ){
            // 最初の行のURLが一致している場合。
            if( url.equals(mCur.getString(5)) ){
              srcType = mCur.getInt(1);
            }
          }
          mCur.close();
        }
      }

      { // ブックマークのデータを変更の前の状態で取得する。
        // 同じURLが無いか検索する
        Cursor mCur = (url == null) ? null : context.getContentResolver().query(NSDBProvider.CONTENT_URI, null,
            "url=?", new String[]{url}, null);
        // 戻り値の検査とカーソルの妥当性を確認
        if( mCur != null ){
          if( mCur.moveToFirst() ){
            // 最初の行のURLが一致している場合。
            if( url.equals(mCur.getString(5)) ){
              srcId = mCur.getInt(0);
            }
          }
          mCur.close();
        }
      }

      // 重複は存在しないので新規追加
      if(-1 == srcType){
        ret = addBookmark(context.getContentResolver(), 1, parent, title, url);
      }
      // 履歴の場合は、ブックマークへ変換する。
      else if(0 == srcType){
        // 履歴からブックマークに変更する場合、履歴日時は変更しない。
        ContentResolver content = context.getContentResolver();
        ContentValues values = new ContentValues();

        // デフォルト以外の値を設定
        values.put("type", 3);
        values.put("parent_id", parent);
        values.put("title", title);
        // The history row is type 0, so nextPosition does not count it; the row lands after the
        // folder's last item.
        values.put("position", nextPosition(content, parent));

        // True only when a row changed. created_date, modified_date and visits keep their old
        // values.
        if (content.update(NSDBProvider.CONTENT_URI, values, "id=" + srcId, null) > 0) {
          ret = true;
        }
      }
    }
    return ret;
  }


  /**
   * BOOKMARKSテーブルのレコードを追加する。
   *
   * type=[ブックマーク|フォルダ]のみで使用する。
   *
   * @param content ContentResolver
   * @param type 1=>ブックマーク, 2=>フォルダ, 3=>ブックマークに変更された履歴
   * @param parent 追加フォルダ
   * @param title タイトル
   * @param url URL
   * @return true=成功、false=失敗
   */
  public static boolean addBookmark(ContentResolver content, int type, int parent, String title, String url) {
    // One timestamp serves as both the created and modified date. New rows start with 0 visits, an
    // empty favicon and the next free position in the parent.
    Date date = new Date();
    return insertRow(
        content,
        type,
        parent,
        nextPosition(content, parent),
        title,
        url,
        0,
        date.getTime(),
        date.getTime(),
        new byte[0]);
  }

  /**
   * 引数で指定された値でBOOKMARKSテーブルにレコードを挿入する。
   * @return true=成功、false=失敗
   */
  private static boolean insertRow(
      ContentResolver content,
      int type,
      int parent,
      int position,
      String title,
      String url,
      int visits,
      long created,
      long modified,
      byte[] favicon) {
    ContentValues values = new ContentValues();

    values.put("type", type);
    values.put("parent_id", parent);
    values.put("position", position);
    values.put("title", title);
    values.put("url", url);
    values.put("visits", visits);
    values.put("created_date", created);
    values.put("modified_date", modified);
    values.put("favicon", favicon);

    // insert returns null when the provider rejects the row, which maps to false.
    return content.insert(NSDBProvider.CONTENT_URI, values) != null;
  }

  /**
   * Resets the browser's entries
   *
   * This resets the visited history, bookmark changes and most visited sites.
   */
  public static void resetEntries(ContentResolver content) {
    // 履歴を削除し、ブックマークの閲覧回数とアイコンを初期化する。
    content.delete(NSDBProvider.CONTENT_URI, "type=0", null);

    // Type 3 rows revert to plain bookmarks, and every bookmark loses its visit count and favicon.
    // Folders are not touched.
    ContentValues values = new ContentValues();

    values.put("type", 1);
    values.put("visits", 0);
    values.put("favicon", new byte[0]);

    content.update(NSDBProvider.CONTENT_URI, values, "type=3 OR type=1", null);
  }

  /**
   * Clears an entry from the database
   *
   * This resets the type, parent and position of the row.
   *
   * @param content ContentResolver to modify the database with
   * @param nodeId  The id of the node to clear
   * @return True if we were successfully able to clear the node
   */
  private static boolean clearEntry(ContentResolver content, int nodeId) {
    // The row becomes a history entry at parent 0, position 0. Its URL, title and visit count are
    // kept, so it leaves folder listings but stays in history.
    ContentValues values = new ContentValues();

    values.put("type", 0);
    values.put("parent_id", 0);
    values.put("position", 0);

    return content.update(NSDBProvider.CONTENT_URI, values, "id=" + nodeId, null) > 0;
  }


  /**
   * Clears an entry from the database
   *
   * This clears the row and closes the gap in its folder's positions.
   *
   * @param context Context to query the database with
   * @param nodeId  The id of the node to delete
   * @return True if we were successfully able to delete the node
   */
  public static boolean deleteEntry(Context context, int nodeId) {
    // True only if the lookup returned a cursor and clearEntry changed a row. If no row has this
    // id, parent stays -1 and no positions shift.
    boolean ret = false;
    int parent = -1;
    int position = 0;
    Cursor c = context.getContentResolver().query(NSDBProvider.CONTENT_URI, null, "id=" + nodeId, null, null);
    if (c != null) {
      if(c.moveToFirst()){
        parent = c.getInt(2);
        position = c.getInt(3);
      }
      c.close();
      ret = true;
    }

    if (!clearEntry(context.getContentResolver(), nodeId)) {
      ret = false;
    }

    // Uses the position read before clearEntry reset it to 0.
    if (-1 != parent) {
      decrementPositions(context, parent, position);
    }

    return ret;
  }

  /**
   * Deletes a node and its children from the database
   *
   * Bookmarks and folders are deleted, visited bookmarks are cleared.
   *
   * @param content ContentResolver to modify the database with
   * @param nodeId  The id of the node to delete
   * @return True if we were successfully able to delete the node
   */
  private static boolean deleteChildren(ContentResolver content, int nodeId) {
    // Scans every bookmark and folder row; the node's own type comes from its row in the scan.
    // Children are handled first: folders recurse, bookmarks are deleted, and type 3 rows are
    // cleared back to history. A failure makes the result false, but the remaining rows are still
    // processed.
    boolean ret = true;
    Cursor c = content.query(NSDBProvider.CONTENT_URI, null, "type=1 OR type=3 OR type=2", null, "parent_id ASC,position ASC");
    int type = -1;

    if (null != c) {
      if (c.moveToFirst()) {
        do {
          if (nodeId == c.getInt(0)) {
            type = c.getInt(1);
          } else if (nodeId == c.getInt(2)) {
            int id = c.getInt(0);
            int nodeType = c.getInt(1);
            boolean deleteEntryResult = true;
            if (2 == nodeType) {
              deleteEntryResult = deleteChildren(content, id);
            } else if (1 == nodeType) {
              deleteEntryResult = content.delete(NSDBProvider.CONTENT_URI,
                  "id=" + id, null) > 0;
            } else if (3 == nodeType) {
              deleteEntryResult = clearEntry(content, id);
            }
            ret &= deleteEntryResult;
          }
        } while (c.moveToNext());
      }
      c.close();
    }

    // A folder or bookmark node is deleted and a type 3 node is cleared. A node of any other type,
    // or not found in the scan, is left alone.
    if (2 == type
        || 1 == type) {
      ret &= content.delete(NSDBProvider.CONTENT_URI, "id=" + nodeId, null) > 0;
    } else if (3 == type) {
      ret &= clearEntry(content, nodeId);
    }

    return ret;
  }

  /**
   * Deletes a node and its children from the database
   *
   * Bookmarks and folders are deleted, visited bookmarks are cleared.
   *
   * @param context Context to query the database with
   * @param nodeId  The id of the node to delete
   * @return True if we were successfully able to delete the node
   */
  public static boolean deleteEntryAndChildren(Context context, int nodeId) {
    ContentResolver content = context.getContentResolver();
    boolean ret = false;
    Cursor c = null;

    try {
      c = content.query(NSDBProvider.CONTENT_URI, null, "id=" + nodeId, null, null);
      // Read before deleteChildren, which removes or clears the row.
      int parent = -1;
      int position = 0;
      if (c != null) {
        if(c.moveToFirst()){
          parent = c.getInt(2);
          position = c.getInt(3);
        }
        ret = true;

        if (!deleteChildren(context.getContentResolver(), nodeId)) {
          ret = false;
        }

        // Closes the gap left in the parent folder; skipped when the node had no row.
        if (-1 != parent) {
          decrementPositions(context, parent, position);
        }
      }
    } finally {
      if (null != c) {
        c.close();
      }
    }

    return ret;
  }

  /**
   * Finds the next insertion position from a parent folder
   *
   * This is the next insertion position 'x' when there are 'x' items in a
   * folder.
   *
   * @param content ContentResolver to search the database with
   * @param parent  parent The id of the folder
   * @return The next free insert position.
   */
  public static int nextPosition(ContentResolver content, int parent) {
    // History rows (type 0) are excluded, so they never push bookmark positions up. A failed query
    // yields 0.
    Cursor c = content.query(NSDBProvider.CONTENT_URI, new String[] {"MAX(position)"}, "(type=1 OR type=3 OR type=2) AND parent_id=" + parent, null, null);
    if (c != null) {
      int position = 0;
      if( c.moveToFirst() ){
        // 最大値 + 1 を取得
        position = c.getInt(0) + 1;
      }
      c.close();
      return position;
    }

    return 0;
  }

  /**
   * Returns true if a node in the database is a folder
   *
   * @param content ContentResolver to search the database with
   * @param nodeId  The id of the node
   * @return True it the node is a folder
   */
  public static boolean isFolder(ContentResolver content, int nodeId) {
    // False when the query fails or no row has this id.
    Cursor c = content.query(NSDBProvider.CONTENT_URI, null, "id=" + nodeId, null, null);
    if (c != null) {
      boolean result = false;
      if( c.moveToFirst() ){
        if(2 == c.getInt(1)){
          result = true;
        }
      }
      c.close();
      return result;
    }

    return false;
  }

  /**
   * Callers reject null URLs before calling.
   */
  public static boolean isInternalUrl(String url) {
    return FamilySmile.isManagedUrl(url)
        || FamilySmile.isPolicyUrl(url)
        || url.startsWith("file:///android_asset/" + "block");
  }

  /**
   * Returns the deepest folder level below the given folder
   *
   * @param content ContentResolver to search the database with
   * @param nodeId  The id of the node
   * @return most deep level folder, 0 if the node is not a folder
   */
  public static int getFolderDepth(ContentResolver content, int nodeId) {
    // A folder with no sub-folders has depth 1; for example, folder A holding B holding C gives 3.
    // Non-folders give 0, and a failed query still gives 1.
    if(isFolder(content, nodeId)) {
      Cursor c = content.query(NSDBProvider.CONTENT_URI, null, "type=2", null, null);
      if(c != null) {
        int depth = depthOf(c, nodeId, 1);
        c.close();
        return depth;
      } else {
        return 1;
      }
    }

    return 0;
  }

  // 再帰呼び出しでフォルダの階層の最大値を求める。
  private static int depthOf(Cursor folders, int nodeId, int depth){

    // All calls share one cursor, so each call rescans from the first row and the caller restores
    // its position afterwards. Depth rises once per level, not once per child: A with children B
    // and C, where B holds D, gives 3.
    if(folders.moveToFirst()) {
      int num = 0;
      do {
        int parent = folders.getInt(2);
        if (nodeId == parent) {
          if (num == 0) {     // 子供により増やすのは１回だけ
            depth++;
            num = num + 1;
          }
          int position = folders.getPosition();
          int nextDepth = depthOf(folders, folders.getInt(0), depth);
          depth = (nextDepth > depth) ? nextDepth : depth;

          folders.moveToPosition(position);      // move to original position
        }
      } while (folders.moveToNext()) ;
    }

    return depth;
  }

  /**
   * Moves the entries behind a given position one place forward
   *
   * This decrements the position of every entry in the parent folder whose
   * position is greater than the given one.
   *
   * @param context  Context to modify the database with
   * @param parent   parent The parent folder that contains the entry
   * @param position The current position value within the parent folder
   */
  public static void decrementPositions(Context context, int parent, int position) {
    // Writes straight to the database through a new helper instead of the ContentResolver. A
    // failed statement is only logged.
    NSDBProvider provider = new NSDBProvider();
    provider.dbHelper = new BookmarkDbHelper(context);
    SQLiteDatabase db = provider.dbHelper.getWritableDatabase();

    try {
      // For example, with position=1, siblings at 2 and 3 move to 1 and 2; the row at the given
      // position itself is unchanged.
      db.execSQL("UPDATE bookmarks SET position=position-1 WHERE parent_id=" + parent + " AND position>" + position);
    } catch (SQLException e) {
      Log.e("NS_DBProvider", e.toString());
    }

    db.close();
  }

  /**
   * Update the parameters of the database row given by a nodeId
   *
   * @param nodeId   id of the row within the database
   * @param parent   parent The parent folder that contains the entry
   * @param position The current position value within the parent folder
   * @param type     type of the row
   * @param title    title of the row
   * @param url      url of the row
   * @return boolean value of success or failure
   */
  private static boolean updateEntry(
      ContentResolver content,
      int nodeId,
      int parent,
      int position,
      int type,
      String title,
      String url) {
    ContentValues values = new ContentValues();

    values.put("parent_id", parent);
    values.put("type", type);
    values.put("title", title);
    values.put("url", url);
    values.put("position", position);

    return content.update(NSDBProvider.CONTENT_URI, values, "id=" + nodeId, null) > 0;
  }

  /**
   * Update the parameters of the database row given by a nodeId
   *
   * @param context Context to query the database with
   * @param nodeId  id of the row within the database
   * @param parent  parent The parent folder that contains the entry
   * @param type    type of the row
   * @param title   title of the row
   * @param url     url of the row
   * @return boolean value of success or failure
   */
  public static boolean updateBookmark(
      Context context,
      int nodeId,
      int parent,
      int type,
      String title,
      String url) {
    // A URL change goes through saveOrUpdate, which saves the entry as type 1 whatever the type
    // argument is, and then removes the old row: type 3 is cleared back to history, type 1 is
    // deleted. Other old types keep the old row. If the new URL is already held, the old row
    // stays.
    boolean ret = false;
    ContentResolver content = context.getContentResolver();
    int oldParent = -1;
    int position = 0;
    int oldType = -1;
    // Defaults to the new URL, so a missing row takes the same-URL path, where the update changes
    // no row and the result is false.
    String oldUrl = url;
    Cursor c = content.query(NSDBProvider.CONTENT_URI, null, "id=" + nodeId, null, null);
    if (c != null) {
      if(c.moveToFirst()){
        oldParent = c.getInt(2);
        position = c.getInt(3);
        oldType = c.getInt(1);
        oldUrl = c.getString(5);
      }
      c.close();
      ret = true;
    }

    if (!oldUrl.equals(url)) {
      if (!saveOrUpdate(context, url, parent, 1, title)) {
        ret = false;
      }

      if (true == ret) {
        boolean deleteEntryResult = true;

        if (3 == oldType) {
          deleteEntryResult = deleteEntry(context, nodeId);
        } else if (1 == oldType) {
          deleteEntryResult = deleteEntryAndChildren(context, nodeId);
        } else {
          return ret;
        }
        ret = ret && deleteEntryResult;
      }
   } else {
      // Staying in the same folder keeps the old position. A move appends the entry to the new
      // folder and closes the gap in the old one.
      if (oldParent == parent) {
        if (!updateEntry(content, nodeId, parent, position, type, title, url)) {
          ret = false;
        }
      } else {
        int newPosition = nextPosition(content, parent);
        if (!updateEntry(content, nodeId, parent, newPosition, type, title, url)) {
          ret = false;
        }
        if (-1 != oldParent) {
          decrementPositions(context, oldParent, position);
        }
      }
    }

    return ret;
  }

  /**
   * Saves the FavIcon and address to the database
   *
   * This uses the given values and Saves it the database only if an entry
   * needs it.
   *
   * @param content ContentResolver to update the database with
   * @param url     url of the favIcon that needs to be changed
   * @param originalUrl The url that initiated a page load that resulted in url
   * @param bm      Bitmap of the image that needs to be given
   */
  public static void saveFavicon(ContentResolver content, String url, String originalUrl, Bitmap bm) {
    if (null == url) {
      return;
    }

    if (isInternalUrl(url)) {
      return;
    }

    Cursor c = null;
    String selection = null;
    String[] selectionArg = null;

    // Strip the favicon from any new url parameters for updating.
    String strippedUrl = url;
    int pos = strippedUrl.indexOf('?');

    if (pos != -1) {
      strippedUrl = strippedUrl.substring(0, pos);
    }

    // If the original request was redirected, update favicons for both the
    // redirected and the requested url.
    if ((null == originalUrl) || url.equals(originalUrl)) {
      selection = "url=? OR url LIKE ? || '%'";
      selectionArg = new String[]{strippedUrl, strippedUrl + "?"};
    } else { // 元と転送されたページを指定する。
      String originStrippedUrl = originalUrl;
      pos = originStrippedUrl.indexOf('?');
      if (-1 != pos) {
        originStrippedUrl = originStrippedUrl.substring(0, pos);
      }
      selection = "url=? OR url=? OR url LIKE ? || '%' OR url LIKE ? || '%'";
      selectionArg = new String[]{strippedUrl,
          originStrippedUrl, strippedUrl + "?", originStrippedUrl + "?"};
    }

    c = content.query(NSDBProvider.CONTENT_URI, null, selection, selectionArg, null);

    if( c != null) {
      try {
        // With no matching row, the bitmap is never compressed.
        if(!c.moveToFirst()) {
          return;
        }

        ContentValues values = new ContentValues();

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // One PNG encoding goes to every matching row. Any exception stops the loop and is
        // dropped, so earlier rows may already hold the new icon.
        bm.compress(Bitmap.CompressFormat.PNG, 100, os);
        byte[] data = os.toByteArray();
        values.put("favicon", data);

        do {
          content.update(NSDBProvider.CONTENT_URI, values, "id=" + c.getInt(0), null);
        }while (c.moveToNext());
      } catch (Exception e) {
        // ignore
      } finally {
        c.close();
      }
    }
  }

  /**
   * Updates a visitation to the database
   *
   * This sets the title, type, visit count and modified date of the row.
   *
   * @param content ContentResolver to modify the database with
   * @param id      id of the row within the table that needs updating
   * @param title   title of the row that needs updating
   * @param type    type of the row that needs updating
   * @param visits  visits of the row that needs updating
   */
  private static boolean updateVisit(
      ContentResolver content, int id, String title, int type, int visits) {
    // modified_date is always set to now. visits is stored as given, so the caller decides whether
    // to increment it.
    boolean ret = false;
    Date date = new Date();

    ContentValues values = new ContentValues();

    values.put("title", title);
    values.put("type", type);
    values.put("modified_date", date.getTime());
    values.put("visits", visits);

    ret = content.update(NSDBProvider.CONTENT_URI, values, "id=" + id, null) > 0;
    return ret;
  }

  /**
   * Records a user visitation to the database
   *
   * This updates an existing history row or inserts a new row if no sites
   * exist.
   *
   * @param content ContentResolver to search the database with
   * @param title   title of the page needing changes
   * @param url     url of the page needing changes
   */
  public static void recordVisit(ContentResolver content, String title, String url) {
    if (null == url) {
      return;
    }

    if (isInternalUrl(url)) {
      return;
    }

    String[] selectionArgs = new String[1];
    // The backslash is escaped first so the backslashes added for % and _ are not doubled.
    selectionArgs[0] = url.replace("\\", "\\\\") // "\" -> "\\" にエスケープ
        .replace("%", "\\%") // "%" -> "\%" にエスケープ
        .replace("_", "\\_"); // "_" -> "\_" にエスケープ

    // The leading '%' makes this a suffix match: any stored URL ending in url qualifies, and only
    // the first row is used.
    Cursor c = content.query(NSDBProvider.CONTENT_URI, null,
        "url LIKE '%' || ? ESCAPE '\\' AND (type=0 OR type=3 OR type=1)", selectionArgs, null);
    if (c != null) {
      try {
        if(c.moveToFirst()) {
          // A history row gets the new title but keeps its count. A plain bookmark becomes type 3
          // with its own title and one more visit. A type 3 match changes nothing.
          if (0 == c.getInt(1)) {
            updateVisit(content, c.getInt(0),
                title, 0, c.getInt(6));
          } else if (1 == c.getInt(1)) {
            updateVisit(content, c.getInt(0),
                c.getString(4), 3,
                c.getInt(6) + 1);
          }
        } else {
          addHistoryEntry(content, title, url);
        }
      }
      finally {
        c.close();
      }
    }
  }

  /**
   * Adds a row to the history table
   *
   * This adds a row to the user's history table.
   *
   * @param content ContentResolver to update the database with
   * @param title   title of the page to be added
   * @param url     url of the page to be added
   */
  public static void addHistoryEntry(ContentResolver content, String title, String url) {
    if (null == url) {
      return;
    }

    if (isInternalUrl(url)) {
      return;
    }

    // This is an exact match, unlike in recordVisit. Types 1 and 3 become type 3, keep their title
    // and gain a visit. Any other row keeps its type, takes the new title (or the URL when the
    // title is null or empty) and gains a visit.
    Cursor c = content.query(
        NSDBProvider.CONTENT_URI, null, "url=?", new String[]{url}, null);
    if (c != null) {
      if(c.moveToFirst()) {
        // history -> bookmark side
      if ((1 == c.getInt(1)) ||
          (3 == c.getInt(1))) {
          updateVisit(content, c.getInt(0),
          c.getString(4), 3,
          c.getInt(6) + 1);
        }
        // history -> history side
        else {
          String entryTitle = title;
          if ((null == title) || title.equals("")) {
            entryTitle = url;
          }
          updateVisit(content, c.getInt(0),
              entryTitle, c.getInt(1),
              c.getInt(6) + 1);
        }
      } else {
        Date date = new Date();
        // about:blank is never inserted. New history rows start at parent 0, position 0 with one
        // visit.
        if (!url.equals("about:blank")) {
          String entryTitle = title;
          if ((null == title) || title.equals("")) {
            entryTitle = url;
          }
          insertRow(content,
              0, 0, 0, entryTitle, url, 1,
              date.getTime(), date.getTime(), new byte[0]);
        }
      }
      c.close();
    }
  }

  /**
   * @param content ContentResolver to search the database with
   * @param nodeId  node id to obtain the ancestor count
   * @return ancestor count of the given node
   */
  public static int getAncestorCount(ContentResolver content, int nodeId) {
    // Counting starts at 1 and adds one for each row reached by following parent_id, stopping at
    // an id with no row. For example, a bookmark in a top-level folder, with no row 0, gives 3; an
    // unknown nodeId gives 1.
    return countAncestors(content, nodeId, 1);
  }

  private static int countAncestors(ContentResolver content, int nodeId, int count) {
    Cursor c = content.query(NSDBProvider.CONTENT_URI, null, "id=" + nodeId, null, null);
    if (c != null) {
      if(c.moveToFirst()) {
        count = countAncestors(content, c.getInt(2),count+1);
      }
      c.close();
    }

    return count;
  }
}
