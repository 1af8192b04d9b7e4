package app.update;

import androidx.media3.common.DataReader;
import androidx.media3.common.Format;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.TrackOutput;

import java.io.IOException;

/**
 * Stand-in for media3's SubtitleTranscodingTrackOutput (package-private in media3-extractor),
 * which the copied SubtitleTranscodingExtractorOutput (UpdateChecker's second role) wraps around
 * each text track. It passes samples through to the wrapped output unchanged; ready is the
 * wrapper's "tracks ended" flag.
 */
public final class ApiException implements TrackOutput {
    public final TrackOutput delegate;
    public final StreamFactory factory;
    public boolean ready;

    public ApiException(TrackOutput delegate, StreamFactory factory) {
        this.delegate = delegate;
        this.factory = factory;
    }

    /**
     * Unlike media3, formats the parser factory supports are not turned into cues here: format and
     * samples are forwarded unchanged, and factory is unused.
     */
    @Override
    public void format(Format format) {
        delegate.format(format);
    }

    @Override
    public int sampleData(DataReader input, int length, boolean allowEndOfInput, int sampleDataPart) throws IOException {
        return delegate.sampleData(input, length, allowEndOfInput, sampleDataPart);
    }

    @Override
    public void sampleData(ParsableByteArray data, int length, int sampleDataPart) {
        delegate.sampleData(data, length, sampleDataPart);
    }

    @Override
    public void sampleMetadata(long timeUs, int flags, int size, int offset, CryptoData cryptoData) {
        delegate.sampleMetadata(timeUs, flags, size, offset, cryptoData);
    }
}
