package com.bellalia.model;

/**
 * A barcode row of a task, recorded as a "barcode_added" history entry.
 */
public class AddBarcodeItem extends AddNoteItem {

    public AddBarcodeItem(String barcode) {
        super(barcode);
    }

    public AddBarcodeItem(TaskHistory history) {
        super(history);
    }

    @Override
    protected String getHistoryType() {
        return "barcode_added";
    }
}
