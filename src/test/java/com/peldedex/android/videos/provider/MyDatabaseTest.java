/*
 * Tests MyDatabase, a table of Content rows opened by name, through one lifecycle under
 * Robolectric's application context: it inserts rows, looks them up by title and by column value,
 * fetches them sorted, retitles a row, deletes a row, renames the table and drops it. Each step
 * works on the rows the steps before it left, so the assertions must stay in this order.
 */
package com.peldedex.android.videos.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.peldedex.android.videos.AppTestRunner;
import com.peldedex.android.videos.model.Content;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(AppTestRunner.class)
public class MyDatabaseTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a row whose other column is always "local", so only code, title and link vary between
     * calls.
     */
    private static Content item(String code, String title, String link) {
        Content c = new Content();
        c.setCode(code);
        c.setTitle(title);
        c.setLink(link);
        c.setOther("local");
        return c;
    }

    @Test
    public void createFetchUpdateRenameAndDrop() {
        MyDatabase db = new MyDatabase(context, "My list").open();
        // createItem returns the new row id, which is positive on success; the row with a null
        // title on the line after next is rejected with -1.
        assertTrue(db.createItem(item("youtube", "Cats", "abc")) > 0);
        db.createItem(item("vine", "Dogs", "http://v.example/1.mp4"));
        assertEquals(-1, db.createItem(item("vine", null, "x")));

        assertTrue(db.hasItem("Cats"));
        List<Content> items = db.fetchAllItemsArray();
        assertEquals(2, items.size());
        // The test relies on the first inserted row, Cats, coming back first from the unsorted
        // fetch.
        assertEquals("youtube", items.get(0).getCode());
        // fetchItem takes a column name and a value. getItem reads the cursor's current row, and
        // the cursor is closed by hand afterwards.
        Cursor c = db.fetchItem("link", "http://v.example/1.mp4");
        assertEquals("Dogs", MyDatabase.getItem(c).getTitle());
        c.close();
        // The argument is used as the ordering clause, so sorting titles descending without regard
        // to case puts Dogs before Cats, and position 0 is Dogs.
        Cursor sorted = db.fetchAllItems("title COLLATE NOCASE desc");
        assertEquals("Dogs", MyDatabase.getItem(sorted, 0, true).getTitle());

        // Renaming a row keeps its code and link.
        assertTrue(db.updateItem("Kittens", items.get(0)));
        Content renamed = MyDatabase.getItem(db.fetchItem("title", "Kittens"));
        assertEquals("youtube", renamed.getCode());
        assertEquals("abc", renamed.getLink());
        // No row matches this item, so updateItem reports false rather than adding one.
        assertFalse(db.updateItem("Nobody", item("x", "Missing", "y")));

        db.deleteItem("Dogs");
        assertFalse(db.hasItem("Dogs"));

        // rename renames the table itself. Reopening under the new name still finds Kittens, so
        // the rows move with the table.
        db.rename("Our list");
        db.close();
        MyDatabase renamedTable = new MyDatabase(context, "Our list").open();
        assertTrue(renamedTable.hasItem("Kittens"));
        renamedTable.drop();
        renamedTable.close();
        // After drop, opening the same name gives an empty table, so open creates a table when
        // none exists.
        MyDatabase recreated = new MyDatabase(context, "Our list").open();
        assertEquals(0, recreated.fetchAllItems().getCount());
        recreated.close();
    }
}
