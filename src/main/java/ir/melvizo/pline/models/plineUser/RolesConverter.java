/*
 * Converts a user's roles string to and from a byte-array column using Java object serialization.
 * Writes always wrap the whole string, commas included, in a one-element String[], so reading it
 * back returns the same string. Reads also accept an older plain String form.
 */
package ir.melvizo.pline.models.plineUser;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The roles column is of byte[] type, so the roles string is stored as a serialized String[].
 * When reading, a String[] is joined with commas and a plain String is returned as is.
 */
@Converter
public class RolesConverter implements AttributeConverter<String, byte[]> {

    @Override
    public byte[] convertToDatabaseColumn(String attribute) {
        // A null attribute becomes a null column, but reading null returns "", so null roles do
        // not survive a round trip.
        if (attribute == null) {
            return null;
        }
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
             ObjectOutputStream oos = new ObjectOutputStream(bos)) {

            oos.writeObject(new String[] {attribute});
            // ObjectOutputStream buffers its data, so it must be flushed before toByteArray or the
            // array may come back incomplete.
            oos.flush();
            return bos.toByteArray();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to serialize roles to bytea", e);
        }
    }

    @Override
    public String convertToEntityAttribute(byte[] dbData) {
        if (dbData == null || dbData.length == 0) {
            return "";
        }
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(dbData))) {
            Object data = ois.readObject();
            if (data instanceof String[]) {
                String[] roles = (String[]) data;

                return String.join(",",roles);
            } else if (data instanceof String) {

                return (String) data;
            }
            // Any other deserialized type gives "", the same as an empty column.
            return "";
        } catch (IOException | ClassNotFoundException e) {
            // not serialized data: treat the raw bytes as the roles string
            return new String(dbData);
        }
    }
}
