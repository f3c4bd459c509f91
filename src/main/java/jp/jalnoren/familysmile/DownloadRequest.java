package jp.jalnoren.familysmile;

final class DownloadRequest
{
	String userAgent;
	String url;
	String contentDisposition;
	String mimeType;
	long contentLength = -1;
}
