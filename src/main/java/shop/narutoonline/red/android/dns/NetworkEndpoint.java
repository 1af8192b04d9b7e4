package shop.narutoonline.red.android.dns;

public final class NetworkEndpoint {

    public final byte[] endpointLabel;

    public final byte[] remoteAddress;
    public final int localPort;
    public final int flags;
    public final int sequence;
    public final int ackNumber;
    public final long firstTimestamp;
    public final long lastTimestamp;
    public final byte[] payload;

    public NetworkEndpoint(byte[] endpointLabel, byte[] remoteAddress, int localPort,
                  int flags, int sequence, int ackNumber,
                  long firstTimestamp, long lastTimestamp, byte[] payload) {
        this.endpointLabel = endpointLabel;
        this.remoteAddress = remoteAddress;
        this.localPort = localPort;
        this.flags = flags;
        this.sequence = sequence;
        this.ackNumber = ackNumber;
        this.firstTimestamp = firstTimestamp;
        this.lastTimestamp = lastTimestamp;
        this.payload = payload;
    }

    public final String describe() {
        return (endpointLabel[0] & 0xff) + "." + (endpointLabel[1] & 0xff) + "." +
                (endpointLabel[2] & 0xff) + "." + (endpointLabel[3] & 0xff) + ":" + localPort + "@" +
                (remoteAddress[0] & 0xff) + "." + (remoteAddress[1] & 0xff) + "." +
                (remoteAddress[2] & 0xff) + "." + (remoteAddress[3] & 0xff);
    }
}
