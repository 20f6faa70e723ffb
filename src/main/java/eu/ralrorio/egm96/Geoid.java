package eu.ralrorio.egm96;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Height of the EGM96 geoid above the WGS84 ellipsoid, interpolated from the 15-minute grid in
 * egm96_15.gtx beside this class. The grid is read once, on first use.
 */
public class Geoid {

    private static final String GRID = "egm96_15.gtx";

    private static double south, west, latStep, lonStep;
    private static int rows, columns;
    // Rows run south to north, columns west to east.
    private static float[] heights;

    /**
     * Returns the geoid offset in metres at the given point; GPS height less this offset is height
     * above mean sea level.
     */
    public static synchronized double getOffset(Location location) {
        if (heights == null)
            Load();

        double row = (location.latitude - south) / latStep;
        double column = (location.longitude - west) / lonStep;
        // Longitude wraps around; latitude stops at the poles.
        column = ((column % columns) + columns) % columns;
        row = Math.max(0, Math.min(rows - 1, row));

        int r0 = (int) Math.floor(row);
        int r1 = Math.min(r0 + 1, rows - 1);
        int c0 = (int) Math.floor(column);
        int c1 = (c0 + 1) % columns;
        double dr = row - r0;
        double dc = column - c0;

        double southEdge = Height(r0, c0) * (1 - dc) + Height(r0, c1) * dc;
        double northEdge = Height(r1, c0) * (1 - dc) + Height(r1, c1) * dc;
        return southEdge * (1 - dr) + northEdge * dr;
    }

    private static float Height(int row, int column) {
        return heights[row * columns + column];
    }

    private static void Load() {
        InputStream stream = Geoid.class.getResourceAsStream(GRID);
        if (stream == null)
            throw new IllegalStateException(GRID + " not found");
        // The header and the heights are big-endian, as DataInputStream reads them.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(stream))) {
            south = in.readDouble();
            west = in.readDouble();
            latStep = in.readDouble();
            lonStep = in.readDouble();
            rows = in.readInt();
            columns = in.readInt();
            float[] grid = new float[rows * columns];
            for (int i = 0; i < grid.length; i++)
                grid[i] = in.readFloat();
            heights = grid;
        } catch (IOException e) {
            throw new IllegalStateException(GRID + ": " + e);
        }
    }
}
