/*
 * Holds one packet's addresses, local port, protocol, TCP fields and payload as public final
 * fields, and formats a short label for it.
 */
package shop.narutoonline.red.android.dns;

public final class NetworkEndpoint {

    public final byte[] localAddress;

    public final byte[] remoteAddress;
    public final int localPort;
    public final int protocol;
    public final int tcpFlags;
    public final int window;
    public final long sequenceNumber;
    public final long acknowledgment;
    public final byte[] payload;

    public NetworkEndpoint(byte[] localAddress, byte[] remoteAddress, int localPort,
                  int protocol, int tcpFlags, int window,
                  long sequenceNumber, long acknowledgment, byte[] payload) {
        this.localAddress = localAddress;
        this.remoteAddress = remoteAddress;
        this.localPort = localPort;
        this.protocol = protocol;
        this.tcpFlags = tcpFlags;
        this.window = window;
        this.sequenceNumber = sequenceNumber;
        this.acknowledgment = acknowledgment;
        this.payload = payload;
    }

    /**
     * Uses only the first four bytes of each address and prints them as unsigned dotted quads in
     * the form local:port@remote. Masking with 0xff turns a stored byte such as -64 into 192. An
     * address array shorter than four bytes makes this throw.
     */
    public final String describe() {
        return (localAddress[0] & 0xff) + "." + (localAddress[1] & 0xff) + "." +
                (localAddress[2] & 0xff) + "." + (localAddress[3] & 0xff) + ":" + localPort + "@" +
                (remoteAddress[0] & 0xff) + "." + (remoteAddress[1] & 0xff) + "." +
                (remoteAddress[2] & 0xff) + "." + (remoteAddress[3] & 0xff);
    }
}
