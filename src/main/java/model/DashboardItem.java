/*
 * Plain data for one dashboard entry, filled through the Builder: its static withId starts the
 * chain, and build returns the same object it filled.
 */
package model;

import java.io.Serializable;

/** One dashboard button; type is the switch key of DashboardKissFragment. */
public class DashboardItem implements Serializable {
    /**
     * Fields start empty, so an item built without a withType or withLabel call has no null
     * fields.
     */
    public String id = "", type = "", label = "";

    public static class Builder {
        private final DashboardItem item = new DashboardItem();

        public static Builder withId(String id) {
            Builder builder = new Builder();
            builder.item.id = id;
            return builder;
        }

        public Builder withType(String type) {
            item.type = type;
            return this;
        }

        public Builder withLabel(String label) {
            item.label = label;
            return this;
        }

        public DashboardItem build() {
            return item;
        }
    }
}
