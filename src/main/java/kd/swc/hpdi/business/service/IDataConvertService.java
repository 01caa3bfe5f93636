package kd.swc.hpdi.business.service;

/**
 * Turns a configured or entered string into the typed value of a field.
 */
public interface IDataConvertService {

    Object convert(String value);

    /**
     * Converts a value of a reference field of the base entity baseEntityId; by default the
     * entity plays no part.
     */
    default Object convert(String baseEntityId, String value) {
        return convert(value);
    }
}
