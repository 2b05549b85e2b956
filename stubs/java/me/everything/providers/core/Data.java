/*
 * Stand-in for me.everything providers (providers-core, not served): the entities a provider read
 * from a content table.
 */
package me.everything.providers.core;

import java.util.List;

public class Data<T extends Entity> {

    private final List<T> list;

    public Data(List<T> list) {
        this.list = list;
    }

    /**
     * The entities, in the order of the table's rows. The list can be changed.
     */
    public List<T> getList() {
        return list;
    }
}
