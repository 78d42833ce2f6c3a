package com.ibm.freedom.service.data;

import java.util.Map;

/**
 * Interface for Business Object Mappers
 */
public interface IBusinessObjectMapper {

    /**
     * Keys describing one mapping, used in the pMap and pDefaultType arguments of map().
     */
    public enum MapKey {

        /** Define what type of data is being mapped */
        KEY_TYPE,
        /** Define the source of the data being mapped (called key in the sense of a database key) */
        KEY_SOURCE,
        /** Define predefined values and their sources */
        KEY_VALUE,

    }

    /**
     * Values for the KEY_TYPE entry; TYPE_COMPLEX goes with source values that are themselves maps
     * of name/value pairs.
     */
    public enum MapType {

        /** Type value for sourcing data from ID list */
        TYPE_ID,
        /** Type value for sourcing data from predefined list of values */
        TYPE_PREDEFINED,
        /** Type value for sourcing data from static list of values */
        TYPE_VALUE,
        /** Type value for sourcing data from multi-field complex id */
        TYPE_COMPLEX
    }

    /**
     * Map object data from one form to another
     * 
     * @param pSource The nested map of data items to map from
     *            <ul>
     *            <li>key: name of data item to map from
     *            <li>value: Object value of the data item
     *            <li>NOTE: Nested map may have values of Map of name/value pairs for complex ID types
     *            </ul>
     * @param pMap The nested map of mapping keys
     *            <ul>
     *            <li>key: MapKey enum value
     *            <li>value: variable length string value of the key
     *            </ul>
     * @param pDefaultType The map of default mapping key values
     *            <ul>
     *            <li>key: MapKey enum value
     *            <li>value: variable length string value of the key
     *            </ul>
     * @return The new form of the mapped data
     */
    public Map<String, Object> map(Map<String, Object> pSource, Map<String, String> pMap, Map<String, String> pDefaultType);
}
