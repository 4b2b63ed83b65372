/*
 * Tests that stored keys survive storage: a BlockKey equals the parse of its own text, and a
 * LocationData floored to ints with zero yaw and pitch keeps the live keyBlock.
 */
package br.com.bravotia.p_ilhas.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StoredKeysTest {

    @Test
    void blockKeyParsesItsOwnText() {
        for (BlockKey key : new BlockKey[] {new BlockKey("ilhas", 17, 64, -1), new BlockKey("mundo:nether", -300, -64, 29_999_984)}) {
            assertEquals(key, BlockKey.parse(key.toString()));
        }
    }

    @Test
    void marketChestStoredAsFlooredIntsKeepsItsBlockKey() {
        // MarketRepository stores floor(x, y, z) as ints and reloads them with yaw and pitch 0.
        LocationData live = new LocationData("ilhas", -0.5, 64.9, 3.2, 90f, 10f);
        // Here -0.5, 64.9 and 3.2 become -1, 64 and 3.
        LocationData stored = new LocationData(live.world(), (int) Math.floor(live.x()), (int) Math.floor(live.y()), (int) Math.floor(live.z()), 0f, 0f);
        assertEquals(live.keyBlock(), stored.keyBlock());
    }
}
