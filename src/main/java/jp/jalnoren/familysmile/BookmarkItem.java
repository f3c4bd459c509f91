package jp.jalnoren.familysmile;

/**
 * ブックマーク・履歴の1行
 */
final class BookmarkItem {
	final String title;
	final String url;
	final byte[] favicon;
	final int type;
	final int parentId;
	final int id;

	BookmarkItem(String title, String url, byte[] favicon, int type, int parentId, int id) {
		this.title = title;
		this.url = url;
		this.favicon = favicon;
		this.type = type;
		this.parentId = parentId;
		this.id = id;
	}
}
