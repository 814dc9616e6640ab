/*
 * Round-trips a Store holding an Item, and a FriendshipExtra, through Java object serialization.
 * Checks that their fields, nested objects and map come back, so each class reachable from them
 * must be serializable.
 */
package me.gall.sgp.sdk.entity.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class EntitySerializationTest {
    /**
     * Writes the object to memory and reads a new copy back; the output stream is closed, which
     * flushes it, before its bytes are taken.
     */
    private static Object roundTrip(Object o) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(o);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return in.readObject();
        }
    }

    @Test
    void storeWithItemsSurvivesSerializationAndListsItsItems() throws Exception {
        Item sword = new Item();
        sword.setItemId("sword");
        sword.setPrice(30);
        List<Item> items = new ArrayList<>();
        items.add(sword);
        Store store = new Store();
        store.setStoreId("s1");
        store.setItems(items);

        Store copy = (Store) roundTrip(store);
        assertEquals("s1", copy.getStoreId());
        // The item's price comes back through the nested list.
        assertEquals(30, copy.getItems().get(0).getPrice());
        // id was never set, so toString shows null; the string itself is passed as the failure
        // message.
        assertTrue(copy.toString().contains("items=[Item [id=null, itemId=sword"), copy.toString());
    }

    @Test
    void friendshipExtraKeepsItsPlayerFriendshipAndExtra() throws Exception {
        FriendshipExtra extra = new FriendshipExtra();
        // An empty SgpPlayer and an empty Friendship are enough to show that the references
        // survive.
        extra.setSgpPlayer(new SgpPlayer());
        extra.setFriendship(new Friendship());
        Map<String, String> map = new HashMap<>();
        map.put("note", "ally");
        extra.setExtra(map);

        FriendshipExtra copy = (FriendshipExtra) roundTrip(extra);
        assertNotNull(copy.getSgpPlayer());
        assertNotNull(copy.getFriendship());
        assertEquals("ally", copy.getExtra().get("note"));
    }
}
