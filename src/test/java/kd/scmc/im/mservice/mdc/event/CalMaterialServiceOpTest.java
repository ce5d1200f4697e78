package kd.scmc.im.mservice.mdc.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.host.Store;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CalMaterialServiceOpTest {
    @BeforeEach
    void load() throws Exception {
        System.setProperty("kd.log", "off");
        Store.load(Paths.get("stubs/sample.json"));
    }

    @Test
    void precisionsComeFromTheMeasureUnitTable() {
        Map<String, String> expected = new HashMap<>();
        expected.put("501", "0@@1");
        expected.put("502", "2@@1");
        assertEquals(expected, CalMaterialServiceOp.getMeasureunitData(new HashSet<>(Arrays.asList("501", "502", "999"))));
        assertTrue(CalMaterialServiceOp.getMeasureunitData(new HashSet<>()).isEmpty());
    }
}
