/*
 * Stores terminal grid sizes for the phone screen and for an external display and answers with
 * whichever one is selected. ready is true only when the selected size is positive in both
 * dimensions.
 */
package com.brivero.next.coreterminal;

final class TerminalOutputGeometry {
    private boolean external;
    private int phoneRows;
    private int phoneColumns;
    private int externalRows;
    private int externalColumns;

    void phone(int rows, int columns) {
        phoneRows = rows;
        phoneColumns = columns;
    }

    void external(int rows, int columns) {
        externalRows = rows;
        externalColumns = columns;
    }

    void useExternal(boolean active) {
        external = active;
        // Switching away from external clears its size, so the next switch back is not ready until
        // external() is called again.
        if (!active) {
            externalRows = 0;
            externalColumns = 0;
        }
    }

    int rows() { return external ? externalRows : phoneRows; }

    int columns() { return external ? externalColumns : phoneColumns; }

    boolean ready() { return rows() > 0 && columns() > 0; }
}
