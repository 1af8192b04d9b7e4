/*
 * Runs one of three background jobs chosen by mode. Mode 0 shuts a session down, stopping playback
 * first if it is active. Mode 1 queues a status poll on the command executor. Any other mode runs
 * the relay's accept loop and hands each connection from the receiver to the relay's executor.
 */
package shop.narutoonline.red.android.cast;

import app.proxy.CallbackRunner;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.RejectedExecutionException;

public final class ServerAcceptTask implements Runnable {
    public final int mode;
    public final AutoCloseable target;

    public ServerAcceptTask(AutoCloseable target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void run() {
        CastSession2 session;
        switch (mode) {
            case 0:
                session = (CastSession2) target;
                if (!session.closed) {
                    if (session.active) {
                        // The state is read again after the main-thread check, so stop runs only if
                        // the session is still open and active.
                        CastSession2.checkMainThread();
                        if (!session.closed && session.active) {
                            session.stop(false);
                        }
                    }
                    ((CastSession2) target).close();
                }
                break;
            case 1: {
                session = (CastSession2) target;
                // Polling needs an active, confirmed DLNA session that is not already stopping.
                if (!session.closed && "dlna".equals(session.type)
                        && session.active && session.confirmed && !session.stopping) {
                    PlaybackSession itemSnapshot = session.playback;
                    // Playback and generation are captured here, so the poll result can be matched
                    // against the session later.
                    int generationSnapshot = session.sessionId;
                    session.commandExecutor.execute(new CastStateTask(session, itemSnapshot, generationSnapshot, 2));
                }
                break;
            }
            default: {
                LocalHlsRelay relaySnapshot = (LocalHlsRelay) target;
                while (!relaySnapshot.closed) {
                    try {
                        Socket clientSocket = relaySnapshot.serverSocket.accept();
                        // Blocking reads on this socket time out after 15000 ms.
                        clientSocket.setSoTimeout(15000);
                        // The socket is tracked before the address check, so rejected sockets also
                        // go through closeSocket.
                        relaySnapshot.clientSockets.add(clientSocket);
                        // Only the chosen receiver may fetch from the relay
                        if (!relaySnapshot.receiverAddress.equals(clientSocket.getInetAddress())) {
                            relaySnapshot.closeSocket(clientSocket);
                            continue;
                        }
                        try {
                            relaySnapshot.executor.execute(new CallbackRunner(relaySnapshot, clientSocket, 24));
                            continue;
                        } catch (RejectedExecutionException e) {
                            // When the executor refuses the task, the client gets a plain 503
                            // answer and its socket is closed.
                            LocalHlsRelay.sendPlainError(clientSocket, 503);
                            relaySnapshot.closeSocket(clientSocket);
                            continue;
                        }
                    } catch (IOException e) {
                        // Accept errors while the relay is open are skipped; once closed is set,
                        // the loop ends.
                        if (!relaySnapshot.closed) continue;
                    }
                    break;
                }
                break;
            }
        }
    }
}
