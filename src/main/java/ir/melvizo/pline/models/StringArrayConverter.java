/*
 * Persists a String[] entity attribute as serialized bytes in a binary column and restores it when
 * the entity loads. Any stream failure becomes an IllegalArgumentException that carries the cause.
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
public class StringArrayConverter implements AttributeConverter<String[], byte[]> {
    @Override
    public byte[] convertToDatabaseColumn(String[] attribute) {
        // Null arrays map to a null column, while the reverse direction turns null into an empty
        // array.
        if (attribute == null) return null;
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
             ObjectOutputStream oos = new ObjectOutputStream(bos)) {
            oos.writeObject(attribute);
            oos.flush();
            return bos.toByteArray();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to serialize String[] to bytea", e);
        }
    }

    @Override
    public String[] convertToEntityAttribute(byte[] dbData) {
        // Empty column data counts as null and yields a fresh empty array, so the stream header is
        // never read from zero bytes.
        if (dbData == null || dbData.length == 0) return new String[0];
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(dbData))) {
            // readObject rebuilds the array, and the cast checks its type, so bytes holding
            // another class raise ClassCastException.
            return (String[]) ois.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("Failed to deserialize bytea to String[]", e);
        }
    }
}
