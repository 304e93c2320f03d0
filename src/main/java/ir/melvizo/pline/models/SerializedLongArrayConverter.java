/*
 * Stores a Long[] entity attribute in one binary column through Java object serialization, and
 * reads it back on load. Both directions use streams over an in-memory buffer, and an I/O failure
 * is rethrown as IllegalArgumentException with its cause kept.
 */
package ir.melvizo.pline.models;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

@Converter
public class SerializedLongArrayConverter implements AttributeConverter<Long[], byte[]> {
    @Override
    public byte[] convertToDatabaseColumn(Long[] attribute) {
        // A null array is written as a null column, but reading null gives an empty array, so null
        // does not survive a round trip.
        if (attribute == null) return null;
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
             ObjectOutputStream oos = new ObjectOutputStream(bos)) {
            oos.writeObject(attribute);
            // Pushes any buffered block data into bos so that the copied bytes hold the whole
            // stream.
            oos.flush();
            return bos.toByteArray();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to serialize Long[] to bytea", e);
        }
    }

    @Override
    public Long[] convertToEntityAttribute(byte[] dbData) {
        if (dbData == null || dbData.length == 0) return new Long[0];
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(dbData))) {
            // Stored bytes that hold a different type fail here with ClassCastException instead of
            // the wrapped exception.
            return (Long[]) ois.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("Failed to deserialize bytea to Long[]", e);
        }
    }
}
