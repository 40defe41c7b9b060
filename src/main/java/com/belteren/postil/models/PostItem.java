package com.belteren.postil.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

/**
 * A saved postal item: its name, tracking number, last status and when it was last checked
 */
@Table(name = "PostItems")
public class PostItem extends Model {

    @Column(name = "Name")
    public String name;

    @Column(name = "Number")
    public String number;

    /** Never null: a new item starts with an empty status */
    @Column(name = "Status")
    public String status = "";

    @Column(name = "DateChecked")
    public long dateChecked;

    /**
     * ActiveAndroid builds the rows it reads back from the table through this no-argument
     * constructor.
     */
    public PostItem() {
        super();
    }

    /**
     * @return all items in the order they were added
     */
    public static List<PostItem> getAllItems() {
        return new Select().from(PostItem.class).orderBy("Id ASC").execute();
    }

    public static List<PostItem> getAllItemsSortedByName() {
        // Plain SQLite string order, so by default upper case sorts before lower case.
        return new Select().from(PostItem.class).orderBy("Name ASC").execute();
    }

    public static List<PostItem> getAllItemsSortedByNumber() {
        return new Select().from(PostItem.class).orderBy("Number ASC").execute();
    }

    /**
     * @return the item with that tracking number, or null when there is none
     */
    public static PostItem getItemWithNumber(String number) {
        // The match is exact, so callers must pass the number in the same case it was saved in.
        return new Select().from(PostItem.class).where("Number = ?", number).executeSingle();
    }
}
