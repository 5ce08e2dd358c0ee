/*
 * Serves one HTTP connection: run reads the request bytes, splits out the request line and
 * headers, and for GET or HEAD calls sendMedia, which writes the status line and headers and, for
 * GET, streams bytes from the FsNode. The path must be "/" plus a node name, either the single
 * media node or, in multi-media mode, one from mediaList. responseHeaders, totalLength and
 * contentLength are instance state filled in by sendMedia, so each handler serves a single
 * request, and run ends by closing the socket.
 */
package app.server;

import app.vfs.FsNode;

import app.storage.MediaUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

public class RequestHandler extends Thread {

	public FsNode media;
	public int blockSize;
	public ArrayList mediaList;
	public boolean multiMedia;

	public String responseHeaders = "";
	public String httpVersion = "HTTP/1.1";

	public String requestHeaders = null;
	public String requestText = null;
	public long totalLength = 0;
	public long contentLength = 0;
        public Socket socket;

	public RequestHandler(Socket socket, FsNode media, int blockSize, ArrayList mediaList, boolean multiMedia) {
		this.socket = socket;
		this.media = media;
		this.blockSize = blockSize;
		this.mediaList = mediaList;
		this.multiMedia = multiMedia;
	}

	/**
	 * A null socket is skipped and close errors are ignored, so any exit path can call this.
	 */
	public void closeSocket() {
		if (socket == null) return;
		try {
			socket.getOutputStream().close();
			socket.close();
		} catch(IOException e) {}
	}

	public void sendMedia(HashMap headers, String method) throws IOException {
		String extension = "";
		// The extension is taken only when the last dot follows the last slash or backslash, and
		// it is lowercased: "Clip.MP4" gives "mp4", while "dir.v/file" gives none and falls to
		// text/plain.
		int dotPos = media.getName().lastIndexOf('.');
		if (dotPos > Math.max(media.getName().lastIndexOf('/'), media.getName().lastIndexOf('\\')))
			extension = media.getName().substring(dotPos + 1).toLowerCase();
		String contentType = switch (extension) {
			case "3gp" -> "Content-Type: video/3gpp\r\n";
			case "bmp" -> "Content-Type: image/bmp\r\n";
			case "flv" -> "Content-Type: video/x-flv\r\n";
			case "gif" -> "Content-Type: image/gif\r\n";
			case "htm", "html" -> "Content-Type: text/html\r\n";
			case "iso" -> "Content-Type: application/x-iso9660-image\r\n";
			case "jpeg", "jpg" -> "Content-Type: image/jpeg\r\n";
			case "m4a" -> "Content-Type: audio/m4a\r\n";
			case "m4v" -> "Content-Type: video/x-m4v\r\n";
			case "mid" -> "Content-Type: audio/midi\r\n";
			case "mkv" -> "Content-Type: video/x-matroska\r\n";
			case "mp3" -> "Content-Type: audio/mpeg\r\n";
			case "mp4" -> "Content-Type: video/mp4\r\n";
			case "mpg", "mpeg" -> "Content-Type: video/mpeg\r\n";
			case "ogg" -> "Content-Type: audio/ogg\r\n";
			case "png" -> "Content-Type: image/png\r\n";
			case "tiff" -> "Content-Type: image/tiff\r\n";
			case "wav" -> "Content-Type: audio/x-wav\r\n";
			case "wmv" -> "Content-Type: video/x-ms-wmv\r\n";

			case "avi" -> "Content-Type: video/x-msvideo\r\n";
			case "mov" -> "Content-Type: video/quicktime\r\n";
			case "webm" -> "Content-Type: video/webm\r\n";
			case "flac" -> "Content-Type: audio/flac\r\n";
			case "mts", "ts", "m2ts" -> "Content-Type: video/mp2t\r\n";
			default -> "Content-Type: text/plain\r\n";
		};

		// The trailing true makes this always true, so any satisfiable range request gets a 206.
		boolean support206 = extension.equals("avi") ||
				     extension.equals("mkv") ||
				     extension.equals("mov") ||
				     extension.equals("mpg") ||
				     extension.equals("mpeg") ||
				     extension.equals("flv") ||
				     extension.equals("wmv") ||
				     extension.equals("mp4") ||
				     extension.equals("m4v") ||
				     extension.equals("webm") ||
				     extension.equals("3gp") ||
				     extension.equals("ts") ||
				     true;

		long range_start = 0;
		long range_end = -1;

		// Parse "Range: bytes=start-end"; the end is only read when the start parsed
		String byte_range = (String)headers.get("Range");
		if ((byte_range != null) && byte_range.startsWith("bytes=")) {
			byte_range = byte_range.substring(6);
			int dashPos = byte_range.indexOf('-');
			if (dashPos > 0) {
				try {
					range_start = Long.parseLong(byte_range.substring(0, dashPos));

					try {
						range_end = Long.parseLong(byte_range.substring(dashPos + 1));
					} catch (NumberFormatException ex) {}
				} catch (NumberFormatException ex) {}
			}
		}

		totalLength = media.getSize();
		// Any Range header takes this branch, even one without "bytes=", since a parsed start is
		// never negative. On a 1000-byte file, "bytes=200-499" gives Content-Length 300 and
		// "Content-Range: bytes 200-499/1000".
		if (support206 && (byte_range != null) && (range_start >= 0)) {
			responseHeaders += httpVersion + " 206 Partial Content\r\n";
			responseHeaders += "Accept-Ranges: bytes\r\n";
			// A start at or past the end gives 416 with "bytes */total" and no Content-Length.
			// contentLength stays 0, so no body follows.
			if (range_start >= totalLength) {
				responseHeaders = httpVersion + " 416 Range Not Satisfiable\r\n";
				responseHeaders += "Content-Range: bytes */";
			} else {
				// An open or too-large end is clamped to the last byte, so "bytes=100-" on 1000
				// bytes serves 100-999.
				if (range_end < 0 || range_end >= totalLength)
					range_end = totalLength - 1;
				contentLength = (range_end - range_start) + 1;
				if (contentLength < 0)
					contentLength = 0;
				responseHeaders += "Content-Length: " + contentLength + "\r\n";
				responseHeaders += "Content-Range: bytes " + range_start + "-" + range_end + "/";
			}
		} else {
			contentLength = totalLength;
			responseHeaders += httpVersion + " 200 OK\r\n";
			responseHeaders += "Accept-Ranges: bytes\r\n";
			responseHeaders += "Content-Length: ";
		}
		responseHeaders += totalLength + "\r\n";
		responseHeaders += contentType;
		responseHeaders += "Connection: close\r\n";
		responseHeaders += "\r\n";
		try {
			socket.getOutputStream().write(responseHeaders.getBytes());
		} catch (IOException e) {
			socket.getOutputStream().close();
			return;
		}

		// The chunk size is ten blocks, for example 5120 bytes when blockSize is 512.
		int output_buffer = blockSize * 10;

		// HEAD gets headers only, and a zero contentLength (the 416 case or an empty file) sends
		// no body.
		if (method.equals("GET") && contentLength != 0) {
			ByteBuffer byteBuffer = ByteBuffer.allocate(output_buffer);
			if (contentLength > output_buffer) {
				// Stream the file in chunks until the end or until the client goes away
				long currentPos = range_start;
				long endPos = Math.min(totalLength, range_start + contentLength);
				// Each pass caps the limit at the bytes still owed, and clear restores it to
				// capacity; serving 10000 bytes through a 5120-byte buffer writes 5120 and then
				// 4880.
				while (currentPos < endPos) {
					((Buffer) byteBuffer).limit((int)Math.min(byteBuffer.limit(), endPos - currentPos));
					if (socket.isClosed()) {
						socket.getOutputStream().close();
						return;
					}
					media.readAt(currentPos, byteBuffer);
					try {
						socket.getOutputStream().write(byteBuffer.array(), 0, byteBuffer.limit());
					} catch (IOException | java.lang.IndexOutOfBoundsException e) {
						socket.getOutputStream().close();
						return;
					}
					currentPos += byteBuffer.limit();
					((Buffer) byteBuffer).clear();
				}
			} else {
				((Buffer) byteBuffer).limit((int)Math.min(byteBuffer.limit(), contentLength));
				// The whole range fits in one buffer, so a single read from range_start and one
				// write serve it.
				if (!socket.isClosed()) {
					media.readAt(range_start, byteBuffer);
					try {
						socket.getOutputStream().write(byteBuffer.array(), 0, byteBuffer.limit());
					} catch (IOException e) {
						closeSocket();
					} catch (java.lang.IndexOutOfBoundsException e) {
						socket.getOutputStream().close();
						closeSocket();
					}
					return;
				}
				socket.getOutputStream().close();
			}
		}
	}

	@Override
	public void run() {
		// A blocking read takes the first chunk, then the loop drains what is already available,
		// sleeping 10 ms when none is left so that late bytes are picked up on the next check.
		byte[] buffer;
		try {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			buffer = new byte[1024];
			int len = socket.getInputStream().read(buffer);
			try {
				// A read of -1 at end of stream makes this write throw, which closes the
				// connection without a reply.
				byteArrayOutputStream.write(buffer, 0, len);
			} catch(IndexOutOfBoundsException e) {
				closeSocket();
				return;
			} catch(NullPointerException e) {
				closeSocket();
				return;
			}
			while(socket.getInputStream().available() > 0) {
				byteArrayOutputStream.write(buffer, 0, socket.getInputStream().read(buffer));
				if (socket.getInputStream().available() == 0) try {
					Thread.sleep(10);
				} catch (InterruptedException ex) {}
			}
			buffer = byteArrayOutputStream.toByteArray();
		} catch (IOException e) {
			closeSocket();
			return;
		}
		try {
			// Keeps everything up to and including the blank line that ends the headers; any
			// failure leaves requestText null, and the next step then closes the socket.
			byte[] headerBuffer = new byte[MediaUtils.indexOfBytes(buffer, ("\r\n\r\n").getBytes()) + 4];
			System.arraycopy(buffer, 0, headerBuffer, 0, headerBuffer.length);
			requestText = new String(headerBuffer, "UTF-8");
		} catch (Exception ex) {}

		String request = "";
		try {
			request = requestText.substring(0, requestText.indexOf("\r\n"));
		} catch (Exception e) {
			closeSocket();
			return;
		}

		try {
			// For "GET /a%20b.mp4 HTTP/1.1" the method is "GET" and the decoded path is "/a
			// b.mp4", taken between the first and last space.
			int space = request.indexOf(' ');
			int lastSpace = request.lastIndexOf(' ');

			String method = request.substring(0, space);
			String filename = URLDecoder.decode(request.substring(space+1, lastSpace), "UTF-8");
			requestHeaders = requestText.substring(request.length()+2);
			HashMap headers = new HashMap();
			// split drops trailing empty pieces; any other line without ": " throws
			// StringIndexOutOfBoundsException, which is caught below, so no reply is sent. A
			// repeated key keeps its last value.
			String[] reqHeaders = requestHeaders.split("\r\n");
			for (String line : reqHeaders)
				headers.put(line.substring(0, line.indexOf(": ")),line.substring(line.indexOf(": ")+2));

			// Methods outside this list close the connection without a reply; of those inside it,
			// only GET and HEAD produce one.
			if (!method.equals("GET") &&
				!method.equals("PROPFIND") &&
				!method.equals("MKCOL") &&
				!method.equals("DELETE") &&
				!method.equals("MOVE") &&
				!method.equals("COPY") &&
				!method.equals("PUT") &&
				!method.equals("HEAD")) {
					closeSocket();
					return;
				}

			if (method.equals("PROPFIND")) {
			} else if (method.equals("GET") || method.equals("HEAD")) {
				if (multiMedia) {
					if (multiMedia == true) {
						// Look up the requested file by name in the served list
						media = null;
						// The first node named like the path replaces media; otherwise media stays
						// null and no reply is sent. prepareRuns runs only on a non-empty match.
						for (int i = 0; i < mediaList.size(); i++) {
							if (filename.equals("/" + ((FsNode)mediaList.get(i)).getName())) {
								media = (FsNode)mediaList.get(i);
								break;
							}
						}
						if ((media != null) && (media.getSize() > 0))
							media.prepareRuns();
						if (media != null)
							sendMedia(headers, method);
					}
				}
				else if (filename.equals("/" + media.getName())) {
					sendMedia(headers, method);
				}
			}
		}
		catch (IOException | StringIndexOutOfBoundsException e) {}
		// Reached after every handled or failed request, so the connection closes even when
		// nothing was written.
		closeSocket();
	}
}
