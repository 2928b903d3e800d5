package welroren.secsignerext;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * OCSP responses keyed by the encoded certificate they answer for.
 */
public class OcspResponseStore {

    private final Map<ByteBuffer, byte[]> responses = new LinkedHashMap<>();

    public void put(byte[] certificate, byte[] response) {
        responses.put(ByteBuffer.wrap(certificate.clone()), response);
    }

    @Nullable
    public byte[] get(byte[] certificate) {
        return responses.get(ByteBuffer.wrap(certificate));
    }

    /** @return all stored responses, or null if there are none */
    @Nullable
    public byte[][] getAll() {
        return responses.isEmpty() ? null : responses.values().toArray(new byte[0][]);
    }
}
