/*
 * Tests the versioning service through Consumer, a component whose declared dependencies each test
 * sets in a static field before calling validateDependencies. The expected results show that names
 * match regardless of case and that versions compare part by part as numbers. A required version
 * above the available 1.0.0, or a dependency of Consumer on itself, raises
 * VersionDependencyException, and an unknown name raises ComponentNotFoundException.
 */
package com.zoho.versioning;

import com.zoho.versioning.exception.ComponentNotFoundException;
import com.zoho.versioning.exception.UnsupportedPatternException;
import com.zoho.versioning.exception.VersionDependencyException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class VersioningServiceTest {

    /** A component of a product, registered through META-INF/services, that depends on Versioning. */
    public static class Consumer extends Versioning {
        /**
         * Each pair is a component name and the lowest version of it that Consumer accepts.
         */
        static String[][] dependencies = null;

        @Override
        public String name() {
            return "Consumer";
        }

        @Override
        public String[][] dependencies() {
            return dependencies;
        }
    }

    @AfterEach
    void reset() {
        // Clears the pairs after every test so they do not carry into the next test, whatever
        // order JUnit runs them in.
        Consumer.dependencies = null;
    }

    @Test
    void findsRegisteredComponentsAndValidatesDependencies() throws Exception {
        Component versioning = VersioningService.getInstance().getComponent("VERSIONING");
        assertEquals("1.0.0", versioning.version());
        // The available 1.0.0 meets both minimums, and both names differ from the component's only
        // in case.
        Consumer.dependencies = new String[][] {{"versioning", "0.9.0"}, {"Versioning", "1.0.0"}};
        VersioningService.getInstance().validateDependencies();
    }

    @Test
    void olderAvailableVersionIsRefused() {
        Consumer.dependencies = new String[][] {{"Versioning", "1.1.0"}};
        assertThrows(VersionDependencyException.class, () -> VersioningService.getInstance().validateDependencies());
    }

    @Test
    void missingComponentIsReported() {
        assertThrows(ComponentNotFoundException.class, () -> VersioningService.getInstance().getComponent("Absent"));
        Consumer.dependencies = new String[][] {{"Absent", "1.0.0"}};
        assertThrows(ComponentNotFoundException.class, () -> VersioningService.getInstance().validateDependencies());
    }

    @Test
    void cyclicDependencyIsReported() {
        // A name that differs only in case still names Consumer itself, so this forms a cycle of
        // one component.
        Consumer.dependencies = new String[][] {{"consumer", "1.0.0"}};
        assertThrows(VersionDependencyException.class, () -> VersioningService.getInstance().validateDependencies());
    }

    @Test
    void versionsCompareByMajorMinorAndMaintenance() {
        Versioning versioning = new Versioning();
        assertEquals(PatchType.MAJOR, versioning.getPatchType("2.0.0"));
        assertEquals(PatchType.MINOR, versioning.getPatchType("1.2.0"));
        // Each part compares as a number: 1.0.10 is a maintenance patch because 10 is greater than
        // 0, 0.10.99 is lower because major 0 is less than 1 whatever follows, and 1.10.0 is
        // greater than 1.9.0 even though the text "1.1" sorts before "1.9".
        assertEquals(PatchType.MAINTENANCE, versioning.getPatchType("1.0.10"));
        assertEquals(PatchType.SAME, versioning.getPatchType("1.0.0"));
        assertEquals(PatchType.LOWER, versioning.getPatchType("0.10.99"));
        assertTrue(versioning.compare("1.10.0", "1.9.0") > 0);
        assertThrows(UnsupportedPatternException.class, () -> versioning.getPatchType("1.x"));
    }
}
