/*
 * Checks that an eventual configuration reads its params with defaults and takes baseDataDir when
 * dataDir is blank. It also checks that it names dataDir in its error when neither is set.
 */
package org.jalrenor.storage.binstore.providers.eventual.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.jalrenor.storage.binstore.config.model.Param;
import org.junit.jupiter.api.Test;

class EventualConfigTest {

    @Test
    void dataDirFallsBackAndDefaultsApply() {
        // A blank dataDir counts as missing, so baseDataDir is used.
        EventualConfig config = new EventualConfig(Set.of(new Param("dataDir", " "), new Param("baseDataDir", "/base")));
        assertEquals("/base", config.getDataDir());
        assertEquals(300000, config.getAddStalePeriod());
        assertEquals(5, config.getMaxWorkers());
        assertEquals(1000, config.getDispatcherInterval());
        assertEquals(15000, config.getActiveCheckPeriod());
        assertFalse(config.isPassThrough());

        config = new EventualConfig(Set.of(new Param("dataDir", "/data"), new Param("maxWorkers", "9"),
                new Param("passThrough", "TRUE")));
        assertEquals("/data", config.getDataDir());
        assertEquals(9, config.getMaxWorkers());
        assertTrue(config.isPassThrough());
    }

    @Test
    void missingDataDirNamesDataDir() {
        EventualConfig config = new EventualConfig(Set.of(new Param("maxWorkers", "2")));
        // The missing param is found only when getDataDir is called; building the config with no
        // data dir does not throw.
        IllegalStateException e = assertThrows(IllegalStateException.class, config::getDataDir);
        assertEquals("Missing mandatory param: dataDir", e.getMessage());
    }
}
