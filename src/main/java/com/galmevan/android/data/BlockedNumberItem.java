package com.galmevan.android.data;

/**
 * A number the account blocks, with its selection in the blocked-numbers list. Two items are
 * equal when their numbers are.
 */
public class BlockedNumberItem {
    private final String number;
    private boolean selected;

    public BlockedNumberItem(final String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(final boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof BlockedNumberItem && number.equals(((BlockedNumberItem) other).number);
    }

    @Override
    public int hashCode() {
        return number.hashCode();
    }
}
