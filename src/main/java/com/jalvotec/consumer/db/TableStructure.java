/*
 * Describes one table: Builder collects columns, unique constraints and indexes, then build turns
 * them into create and drop SQL and an array of column names. Every table starts with an
 * autoincrement _id column. Columns compare by name only, which is how duplicates are caught.
 * CursorUtils reads values back by a Column's name.
 */
package com.jalvotec.consumer.db;

import com.jalvotec.android.common.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class TableStructure {

    /**
     * These fields are filled only by Builder.build.
     */
    private String name;
    private String sqlCreate;
    private String sqlDrop;
    private String[] allColumns;

    private static final Logger log = Logger.getLogger(TableStructure.class).setLogLevel(1);

    public String getName() {
        return name;
    }

    public String getSqlCreate() {
        return sqlCreate;
    }

    public String getSqlDrop() {
        return sqlDrop;
    }

    public String[] getAllColumns() {
        return allColumns;
    }

    /**
     * BOOLEAN is stored as a not-null integer and SPECTRUM as nullable text holding the comma list
     * that CursorUtils writes.
     */
    public enum ColumnType {
        TEXT,
        INT,
        BOOLEAN,
        TEXT_NULLABLE,
        INT_NULLABLE,
        SPECTRUM,
        REAL,
        REAL_NULLABLE,
    }


    /**
     * The type does not count toward equality, so a TEXT column "a" and an INT column "a" are
     * equal, and the second one is rejected as a duplicate.
     */
    public static class Column {
        private String name;
        private ColumnType type;
        private String additional;

        Column(String name, ColumnType type) {
            this(name, type, null);
        }

        Column(String name, ColumnType type, String additional) {
            this.name = name;
            this.type = type;
            this.additional = additional;
        }

        public String getName() {
            return name;
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            // A column with a null name is unequal to everything, itself included.
            if (o == null || name == null) {
                return false;
            }

            if (!(o instanceof Column)) {
                return false;
            }

            return name.equals(((Column) o).name);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static class Builder {

        private String name;

        private List<String[]> uniqueConstraints = new ArrayList<>();
        private List<Column> columns = new ArrayList<>();
        private List<Column> indexes = new ArrayList<>();

        /**
         * _id is always the first column, so a later addColumn("_id", ...) throws.
         */
        public Builder() {
            columns.add(new Column("_id", TableStructure.ColumnType.INT, "primary key autoincrement"));
        }

        public Builder addColumn(Column column) {
            if (columns.contains(column)) {
                throw new RuntimeException("Column " + column.getName() + " already defined in table");
            }
            columns.add(column);
            return this;
        }

        /**
         * Each array becomes one UNIQUE (...) ON CONFLICT REPLACE clause, so in SQLite an insert
         * that collides on those columns replaces the existing row.
         */
        public Builder addUniqueConstraints(String[] u) {
            uniqueConstraints.add(u);
            return this;
        }

        public Builder addColumn(String name, ColumnType type) {
            Column column = new Column(name, type);
            if (columns.contains(column)) {
                throw new RuntimeException("Column " + name + " already defined in table");
            }
            columns.add(column);
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        /**
         * For example, name "t", a TEXT column a and unique {"a"} give: create table if not exists
         * t (_id integer not null primary key autoincrement,a text not null, UNIQUE (a) ON
         * CONFLICT REPLACE);
         */
        public TableStructure build() {

            if (name == null) {
                throw new RuntimeException("table must have a name! use setName()");
            }

            TableStructure table = new TableStructure();

            table.sqlDrop = "drop table if exists " + name;
            // allColumns keeps insertion order with _id first, so it can serve directly as a query
            // projection.
            table.allColumns = new String[columns.size()];

            table.sqlCreate = "create table if not exists " + name + " (";
            for (int index = 0; index < columns.size(); ++index) {
                Column column = columns.get(index);
                table.allColumns[index] =  column.name;
                table.sqlCreate += column.name + " " + getSqlType(column.type, column.additional);
                if (index < columns.size() - 1) {
                    table.sqlCreate += ",";
                }
            }

            for (int index = 0; index < uniqueConstraints.size(); ++index) {
                String[] u = uniqueConstraints.get(index);
                // The first clause begins with ", " to close the column list; the "," added after
                // earlier clauses plus this " " separates the later ones.
                table.sqlCreate += (index == 0 ? ", " : " ") + "UNIQUE (";
                for (int i = 0; i < u.length; i++) {
                    table.sqlCreate += u[i];
                    if (i < u.length - 1) {
                        table.sqlCreate += ",";
                    }
                }
                table.sqlCreate += ") ON CONFLICT REPLACE";
                if (index < uniqueConstraints.size() - 1) {
                    table.sqlCreate += ",";
                }
            }

            table.sqlCreate += ");";

            // Index statements follow the closing ");", so sqlCreate can hold several
            // semicolon-separated statements, and each index is named after its column.
            for (int index = 0; index < indexes.size(); ++index) {
                table.sqlCreate += "CREATE INDEX " + indexes.get(index).getName() + " ON " + name + "(" + indexes.get(index).getName() + ");";
                if (index < indexes.size() -1) {
                    table.sqlCreate += " ";
                }
            }

            table.name = name;

            log.d("build table: " + table.name);
            log.d("create sql: " + table.sqlCreate);
            log.d("drop sql: " + table.sqlDrop);

            return table;
        }

        /**
         * The extra text goes after the base type, so INT with "primary key autoincrement" becomes
         * "integer not null primary key autoincrement"; every current ColumnType has a case, and
         * the default is reached only by a constant added without one.
         */
        private String getSqlType(ColumnType type, String additional) {
            String sqlType;
            switch (type) {
                case TEXT:
                    sqlType = "text not null";
                    break;
                case TEXT_NULLABLE:
                    sqlType = "text";
                    break;
                case INT:
                case BOOLEAN:
                    sqlType = "integer not null";
                    break;
                case INT_NULLABLE:
                    sqlType = "integer";
                    break;
                case SPECTRUM:
                    sqlType = "text";
                    break;
                case REAL:
                    sqlType = "real not null";
                    break;
                case REAL_NULLABLE:
                    sqlType = "real";
                    break;
                default:
                    throw new RuntimeException("getSqlType, " + type + " type not implemented");
            }

            // build additional arguments
            if (additional != null) {
                sqlType += " " + additional;
            }

            return sqlType;
        }

        /**
         * No check is made that the index column was added to the table or that it is not listed
         * twice.
         */
        public Builder addIndex(Column index) {
            this.indexes.add(index);
            return this;
        }
    }
}
