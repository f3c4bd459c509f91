/*
 * Mutable record for one download, shared by the list adapter, the service and its worker threads.
 * Its fields are filled from a database row or from a start intent and are read directly within
 * the package.
 */
package jp.jalnoren.familysmile.downloads;

import java.io.File;

import support.DataUri;

final class DownloadInfo {
	/* package */long id;
	/* package */String url;
	/* package */String originalUrl;
	/* package */String fileName;
	/* package */String dest;
	/* package */String mimeType;
	/* package */long totalSize;
	/* package */long currentSize;
	/* package */long lastModified;
	/* package */int state;
	/* package */String userAgent;
	/* package */String cookies;
	/* package */DataUri dataUrl;
	/* package */String contentUri;
	
	
	/* package */final File getFile() {
		// Resolves the stored file as fileName inside the dest directory; below API 29
		// removeDownload deletes this path.
		return new File(this.dest, this.fileName);
	}
	
	DownloadInfo() {}
	
	@Override
	public final String toString() {
		// Readable dump of the main fields; id, currentSize, state, cookies and lastModified are
		// left out.
		return (new StringBuilder())
            .append("Url[")
			.append(this.url).append("], ")
            .append("Original Url[")
			.append(this.originalUrl).append("], ")
            .append("File[")
			.append(this.fileName).append("], ")
            .append("Dest[")
			.append(this.dest).append("], ")
            .append("UserAgent[")
			.append(this.userAgent).append("], ")
            .append("DataUrl[")
			.append(this.dataUrl).append("], ")
            .append("TotalSize[")
			.append(this.totalSize).append("], ")
            .append("MimeType[")
			.append(this.mimeType).append("]")
            .append("ContentUri[")
			.append(this.contentUri).append("]")
            .toString();
    }
}
