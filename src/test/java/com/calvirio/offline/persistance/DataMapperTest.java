/*
 * Tests ItemMapper's insert and update rules on the Robolectric database, each test starting from
 * an unsaved item with a URL and title.
 */
package com.calvirio.offline.persistance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvirio.offline.domain.Item;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Rules of the mappers that the item jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DataMapperTest {
    private ItemMapper mMapper;
    private Item mItem;

    @Before
    public void setUp() {
        mMapper = new ItemMapper(RuntimeEnvironment.getApplication());
        mItem = new Item();
        mItem.setUrl("http://site.test/");
        mItem.setTitle("Site");
    }

    @Test
    public void insertRefusesAStoredObject() {
        assertTrue(mMapper.insert(mItem));
        long id = mItem.getID();

        // A second insert of a stored item returns false, keeps its id and leaves one row.
        assertFalse(mMapper.insert(mItem));
        assertEquals(id, mItem.getID());
        assertEquals(1, mMapper.findAll(null, null, null, null).size());
    }

    @Test
    public void failedInsertRestoresCreatedAt() {
        // A null URL makes the insert fail. The creation time is put back to 7, and the item stays
        // unpersisted.
        mItem.setUrl(null);
        mItem.setCreatedAt(7);

        assertFalse(mMapper.insert(mItem));
        assertEquals(7, mItem.getCreatedAt());
        assertFalse(mItem.isPersisted());
    }

    @Test
    public void updateOfColumnsWritesOnlyThoseColumns() {
        mMapper.insert(mItem);
        mItem.setTitle("Changed");
        mItem.setStatus(2);
        mItem.setDonePagesCount(4);

        // Only status and done_pages_count are written, so the stored title stays "Site";
        // "unknown" names no column, yet update still returns true.
        assertTrue(mMapper.update(mItem, new String[]{"status", "done_pages_count", "unknown"}));
        Item stored = mMapper.find(mItem.getID());
        assertEquals("Site", stored.getTitle());
        assertEquals(2, stored.getStatus());
        assertEquals(4, stored.getDonePagesCount());
    }
}
