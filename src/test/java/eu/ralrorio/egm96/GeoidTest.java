package eu.ralrorio.egm96;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GeoidTest {

    @Test
    public void offsetAtZeroZeroMatchesGrid() {
        assertEquals(17.16, Geoid.getOffset(new Location(0, 0)), 0.01);
    }

    @Test
    public void longitudeWrapsAcrossDateLine() {
        // Halfway between the grid's last column (179.75 E, -6.5375 m at 45 N) and its first
        // (180 W, -6.4321 m).
        assertEquals(-6.4848, Geoid.getOffset(new Location(45, 179.875)), 0.001);
        assertEquals(Geoid.getOffset(new Location(45, -180)), Geoid.getOffset(new Location(45, 180)), 1e-9);
    }
}
