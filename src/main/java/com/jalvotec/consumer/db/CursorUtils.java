/*
 * Static helpers read typed values from an Android Cursor by column name, Column or index, convert
 * float arrays to and from comma-separated text, and build WHERE fragments that compare a column
 * with a quoted string.
 */
package com.jalvotec.consumer.db;

import android.database.Cursor;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

public class CursorUtils {

    /**
     * getColumnIndex returns -1 for an unknown column, so a misspelled name fails inside the
     * Cursor read and does not come back as null.
     */
    public static String getString(Cursor cursor, String columnName) {
        return cursor.getString(cursor.getColumnIndex(columnName));
    }

    /**
     * Only a stored 1 counts as true, so 0, 2 and -1 all give false.
     */
    public static Boolean getBoolean(Cursor cursor, String columnName) {
        return cursor.getInt(cursor.getColumnIndex(columnName)) == 1;
    }

    public static Integer getInt(Cursor cursor, String columnName) {
        return cursor.getInt(cursor.getColumnIndex(columnName));
    }

    public static Double getDouble(Cursor cursor, String columnName) {
        return cursor.getDouble(cursor.getColumnIndex(columnName));
    }

    public static Long getLong(Cursor cursor, String columnName) {
        return cursor.getLong(cursor.getColumnIndex(columnName));
    }

    public static Double getDouble(Cursor cursor, TableStructure.Column column) {
        return cursor.getDouble(cursor.getColumnIndex(column.getName()));
    }

    public static Long getLong(Cursor cursor, TableStructure.Column column) {
        return cursor.getLong(cursor.getColumnIndex(column.getName()));
    }

    /**
     * Unlike the other Column overloads, this one turns an SQL NULL into a Java null.
     */
    public static String getString(Cursor cursor, TableStructure.Column column) {
        // first get the column index
        int columnIndex = cursor.getColumnIndex(column.getName());

        // check if the value is null
        if (cursor.isNull(columnIndex)) {
            return null;
        } else {
            String value = cursor.getString(columnIndex);
            return value;
        }
    }

    public static Boolean getBoolean(Cursor cursor, TableStructure.Column column) {
        return cursor.getInt(cursor.getColumnIndex(column.getName())) == 1;
    }

    public static Integer getInt(Cursor cursor, TableStructure.Column column) {
        return cursor.getInt(cursor.getColumnIndex(column.getName()));
    }


    public static String getString(Cursor cursor, int indx) {
        return cursor.getString(indx);
    }

    public static Boolean getBoolean(Cursor cursor, int index) {
        return cursor.getInt(index) == 1;
    }

    public static Integer getInt(Cursor cursor, int index) {
        return cursor.getInt(index);
    }

    /**
     * Text "1.5, 2" splits on commas with any spaces around them into [1.5, 2.0]; a NULL cell, an
     * empty string or any unparsable item raises an exception that is caught, so the result is
     * null.
     */
    public static Float[] getSpectrum(Cursor cursor, TableStructure.Column column) {
        try {
            String value = getString(cursor, column);
            List<String> items = Arrays.asList(value.split("\\s*,\\s*"));
            Float[] floats = new Float[items.size()];

            int i = 0;
            for (String item : items) {
                floats[i++] = Float.parseFloat(item);
            }
            return floats;
        } catch (Exception e){
            return null;
        }
    }

    /**
     * Joins with a bare comma, for example [1.5, 2.0] becomes "1.5,2.0", which getSpectrum splits
     * back into the same values.
     */
    public static String fromSpectrum(Float[] spectrum) {
        if (spectrum == null)
            return null;

        return TextUtils.join(",", spectrum);
    }

    /**
     * A null value gives "name is null", because "= null" never matches in SQL; a value such as
     * it's is written as 'it''s', since SQL doubles an embedded quote.
     */
    public static String swhereEQ(String name, String value) {
        if (value == null) {
            return name + " is null";
        } else {
            return name + "='" + value.replaceAll("'", "''") + "'";
        }
    }

    /**
     * Mirrors swhereEQ, with "is not null" for a null value.
     */
    public static String swhereNEQ(String name, String value) {
        if (value == null) {
            return name + " is not null";
        } else {
            return name + "!='" + value.replaceAll("'", "''") + "'";
        }
    }
}
