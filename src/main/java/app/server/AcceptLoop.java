/*
 * Accepts connections and serves each one on its own RequestHandler thread until accept throws,
 * which closeServer causes by closing the socket.
 */
package app.server;

import app.vfs.FsNode;

import java.net.ServerSocket;
import java.util.ArrayList;

public class AcceptLoop extends Thread {
	private ServerSocket serverSocket;
	private FsNode media;
	private int blockSize;
	private ArrayList mediaList;
	private boolean sequential;

	public AcceptLoop(ServerSocket serverSocket, FsNode media, int blockSize, ArrayList mediaList, boolean sequential) {
		this.serverSocket = serverSocket;
		this.media = media;
		this.blockSize = blockSize;
		this.mediaList = mediaList;
		this.sequential = sequential;
	}

        public void closeServer() {
                try {
                        serverSocket.close();
                } catch(Exception e) {}
        }

	@Override
	public void run() {
		while (true) {
			try {
				RequestHandler handler = new RequestHandler(serverSocket.accept(), media, blockSize, mediaList, sequential);
				handler.start();
				synchronized(this) {
					// When set, each handler is joined before the next accept, so requests run one
					// at a time; the same flag reaches the handler as multiMedia.
					if (sequential)
						handler.join();
				}
			} catch(Exception e) {
				break;
			}
		}
	}
}
