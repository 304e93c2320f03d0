/*
 * JPA converter that stores a fax's trunk list as JSON text, e.g. [{"id":3,"name":"t1"}], and
 * reads it back. A null or blank column reads as an empty list.
 */
package ir.melvizo.pline.models.fax;

import ir.melvizo.pline.plineServer.tools.GlobalTools;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Converter
public class TrunkFieldListConverter implements AttributeConverter<List<TrunkField>, String> {
    @Override
    public String convertToDatabaseColumn(List<TrunkField> attribute) {
        if (attribute == null) return null;
        try {
            return GlobalTools.objectToString(attribute);
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to write trunk list", e);
        }
    }

    @Override
    public List<TrunkField> convertToEntityAttribute(String dbData) {
        if (dbData == null || dbData.isBlank()) return new ArrayList<>();
        try {
            return new ArrayList<>(Arrays.asList(GlobalTools.stringToObject(dbData, TrunkField[].class)));
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to read trunk list", e);
        }
    }
}
