/*
 * JPA converter that stores a String array as Java-serialized bytes in a binary column and reads
 * it back. Writing keeps a null array as a null column, but reading turns a null or zero-length
 * column into an empty array, so a stored null comes back non-null.
 */
package ir.melvizo.pline.models.fax;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

@Converter
public class SerializedStringArrayConverter implements AttributeConverter<String[], byte[]> {
    @Override
    public byte[] convertToDatabaseColumn(String[] attribute) {
        if (attribute == null) {
            return null;
        }
        // serialize the String[] to bytes
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
             ObjectOutputStream oos = new ObjectOutputStream(bos)) {
            oos.writeObject(attribute);
            // Pushes buffered object data into bos before its bytes are copied, since the streams
            // are closed only after the return value is built.
            oos.flush();
            return bos.toByteArray();
        } catch (IOException e) {
            // AttributeConverter methods cannot throw checked exceptions, so IOException is
            // wrapped in an unchecked one.
            throw new IllegalArgumentException("Failed to serialize String[] to bytea", e);
        }
    }

    @Override
    public String[] convertToEntityAttribute(byte[] dbData) {
        if (dbData == null || dbData.length == 0) {
            return new String[0];
        }
        // deserialize the bytes to String[]
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(dbData))) {
            // If the bytes hold some other serialized type, this cast throws ClassCastException,
            // which the catch below does not wrap.
            return (String[]) ois.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("Failed to deserialize bytea to String[]", e);
        }
    }
}
